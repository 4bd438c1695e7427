/*
 * Grants and revokes survival flight for players near their stored base, and unlocks flight levels
 * from the elytra they carry. Each run walks the online players. For survival players it first
 * counts elytra and saves any unlocked level, then checks game mode, toggle, level, base, world,
 * vertical range and horizontal distance to decide flight. The grantedFlight set records flight
 * this class turned on, so only that flight is ever turned off again. The warned set stops the
 * leaving-base title from repeating, and both sets drop offline players after each run.
 */
package games.dmg.spigotbase;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

final class BaseFlightController implements Runnable {
    private final Server server;
    private final BaseStateManager stateManager;
    private final SecondaryProgressionService progressionService;
    private final BaseBoundsService boundsService;
    private final PluginSettingsProvider settings;
    /**
     * IDs of players whose allow-flight flag was switched on here; flight allowed by any other
     * source is never added, so it is never stripped.
     */
    private final Set<UUID> grantedFlight = new HashSet<>();
    /**
     * Players already shown the leaving-base title since they last entered the buffer ring. It is
     * cleared when they return inside the radius or lose granted flight, so each exit warns once.
     */
    private final Set<UUID> warned = new HashSet<>();

    BaseFlightController(
        Server server,
        BaseStateManager stateManager,
        SecondaryProgressionService progressionService,
        BaseBoundsService boundsService,
        PluginSettingsProvider settings
    ) {
        this.server = server;
        this.stateManager = stateManager;
        this.progressionService = progressionService;
        this.boundsService = boundsService;
        this.settings = settings;
    }

    @Override
    public void run() {
        for (Player player : server.getOnlinePlayers()) {
            PlayerState state = stateManager.player(player.getUniqueId(), player.getName());
            if (player.getGameMode() == GameMode.SURVIVAL) {
                // Elytra unlocks are observed only in survival; a newly unlocked level in the
                // returned state takes effect in applyFlight on this same pass.
                state = observeElytra(player, state);
            }
            applyFlight(player, state);
        }
        // Entries for players who went offline are dropped here, so neither set carries IDs over
        // to a later session.
        grantedFlight.removeIf(id -> server.getPlayer(id) == null);
        warned.removeIf(id -> server.getPlayer(id) == null);
    }

    void removeGrantedFlight(Player player) {
        UUID playerId = player.getUniqueId();
        warned.remove(playerId);
        // The warning mark is always cleared, but flight is touched only when this controller
        // granted it.
        if (!grantedFlight.remove(playerId)) {
            return;
        }
        // Creative and spectator modes allow flight by themselves, so their flags are left as they
        // are.
        if (player.getGameMode() != GameMode.CREATIVE && player.getGameMode() != GameMode.SPECTATOR) {
            player.setFlying(false);
            player.setAllowFlight(false);
        }
    }

    void removeAllGrantedFlight() {
        // Loops over a copy because removeGrantedFlight removes from grantedFlight mid-loop;
        // offline players are skipped, and clear() drops their entries afterwards.
        for (UUID playerId : Set.copyOf(grantedFlight)) {
            Player player = server.getPlayer(playerId);
            if (player != null) {
                removeGrantedFlight(player);
            }
        }
        grantedFlight.clear();
        warned.clear();
    }

    private PlayerState observeElytra(Player player, PlayerState state) {
        int count = countElytra(player);
        ProgressionUpdate update = progressionService.observeElytraCount(state, count);
        if (!update.unlockedFlightLevel()) {
            return state;
        }
        // The update function ignores the stored value and writes the progression result whole,
        // then saves at once so the unlock persists.
        PlayerState updated = stateManager.update(player.getUniqueId(), player.getName(), ignored -> update.player());
        stateManager.saveIfDirty();
        player.sendTitle(
            ChatColor.GOLD + "Base Flight " + roman(updated.flightLevel()) + " Unlocked",
            ChatColor.YELLOW + "Use /baseflight to toggle flight",
            settings.current().titleFadeInTicks(),
            settings.current().titleStayTicks(),
            settings.current().titleFadeOutTicks()
        );
        return updated;
    }

    private void applyFlight(Player player, PlayerState state) {
        // Failing any prerequisite revokes granted flight: not survival, toggle off, level 0, or
        // no base set.
        if (player.getGameMode() != GameMode.SURVIVAL
                || !state.flightEnabled()
                || state.flightLevel() < 1
                || state.base().isEmpty()) {
            removeGrantedFlight(player);
            return;
        }
        BaseLocation base = state.base().orElseThrow();
        if (!player.getWorld().getUID().equals(base.worldId()) || !withinVerticalRange(player, state, base)) {
            removeGrantedFlight(player);
            return;
        }
        // Distance is horizontal, from the centre of the base block. For example, with the base at
        // x=10, z=20 and the player at 10.5, 23.5, the deltas are 0 and 3, so distanceSquared is
        // 9.
        double deltaX = player.getLocation().getX() - (base.x() + 0.5D);
        double deltaZ = player.getLocation().getZ() - (base.z() + 0.5D);
        double distanceSquared = (deltaX * deltaX) + (deltaZ * deltaZ);
        int radius = boundsService.radius(state);
        int bufferedRadius = radius + settings.current().flightWarningBuffer();
        // Squares are compared to avoid a square root, and the cast keeps the product out of int
        // overflow. With radius 50 and buffer 10, flight lasts to 60 blocks, and the 50–60 ring
        // only warns.
        if (distanceSquared > (double) bufferedRadius * bufferedRadius) {
            removeGrantedFlight(player);
            return;
        }
        // Marked as granted only when this call actually turned flight on.
        if (!player.getAllowFlight()) {
            player.setAllowFlight(true);
            grantedFlight.add(player.getUniqueId());
        }
        if (distanceSquared > (double) radius * radius) {
            // add returns false for a player already warned, so the title shows once per exit; it
            // has no fade-in and stays at most 30 ticks.
            if (warned.add(player.getUniqueId())) {
                player.sendTitle(
                    ChatColor.RED + "Leaving Your Base",
                    ChatColor.YELLOW + "Turn back before base flight ends",
                    0,
                    Math.min(30, settings.current().titleStayTicks()),
                    settings.current().titleFadeOutTicks()
                );
            }
            return;
        }
        // Back inside the radius, the mark is reset so the next exit warns again.
        warned.remove(player.getUniqueId());
    }

    private boolean withinVerticalRange(Player player, PlayerState state, BaseLocation base) {
        int y = player.getLocation().getBlockY();
        // Level 3 allows any block height inside the world limits, with the minimum inclusive and
        // the maximum exclusive.
        if (state.flightLevel() == 3) {
            return y >= player.getWorld().getMinHeight() && y < player.getWorld().getMaxHeight();
        }
        // Lower levels limit the distance from the base's y to the bounds service's range; the
        // long cast keeps the subtraction from overflowing.
        return Math.abs((long) y - base.y()) <= boundsService.verticalRange(state);
    }

    private static int countElytra(Player player) {
        int count = 0;
        // Elytra amounts in storage slots and the chestplate slot are summed; for example, two
        // stored plus one worn gives 3, and any total above 3 is capped at 3.
        for (ItemStack item : player.getInventory().getStorageContents()) {
            if (item != null && item.getType() == Material.ELYTRA) {
                count += item.getAmount();
            }
        }
        ItemStack chest = player.getInventory().getChestplate();
        if (chest != null && chest.getType() == Material.ELYTRA) {
            count += chest.getAmount();
        }
        return Math.min(3, count);
    }

    private static String roman(int level) {
        return switch (level) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            // Levels outside 1–3 fall back to plain digits.
            default -> Integer.toString(level);
        };
    }
}
