package games.dmg.spigotbase;

import java.util.UUID;

/** The block a base stands on, with the facing that /base restores. */
record BaseLocation(UUID worldId, String worldName, int x, int y, int z, float yaw, float pitch) {
}
