/*
 * Maps a player's warm-up and cooldown upgrade levels to teleport durations, reading each tier's
 * seconds from the settings provider on every call, so a config change applies at once.
 */
package games.dmg.spigotbase;

import java.time.Duration;

/** Warm-up and cooldown of base teleports by the player's upgrade levels. */
final class TeleportPolicy {
    private final PluginSettingsProvider settings;

    TeleportPolicy(PluginSettingsProvider settings) {
        this.settings = settings;
    }

    /** Level 3 is the instant warm-up. */
    Duration warmup(PlayerState state) {
        PluginSettings current = settings.current();
        // Levels 0 to 2 take their configured seconds. Any other level, such as 3, falls to the
        // default branch and gives zero.
        return Duration.ofSeconds(switch (state.warmupLevel()) {
            case 0 -> current.initialWarmupSeconds();
            case 1 -> current.secondWarmupSeconds();
            case 2 -> current.thirdWarmupSeconds();
            default -> 0;
        });
    }

    /** Level 4 is the instant cooldown. */
    Duration cooldown(PlayerState state) {
        PluginSettings current = settings.current();
        // Same shape as warmup with one more paid tier: levels 0 to 3 read settings, and any other
        // level, such as 4, gives zero.
        return Duration.ofSeconds(switch (state.cooldownLevel()) {
            case 0 -> current.initialTeleportCooldownSeconds();
            case 1 -> current.secondTeleportCooldownSeconds();
            case 2 -> current.thirdTeleportCooldownSeconds();
            case 3 -> current.fourthTeleportCooldownSeconds();
            default -> 0L;
        });
    }
}
