/*
 * Draws a short trail of END_ROD particles from each navigating player toward their base's centre,
 * seen only by that player. Players with navigation off, no base, or in another world than the
 * base are skipped.
 */
package games.dmg.spigotbase;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

final class BaseNavigationController implements Runnable {
    private final Server server;
    private final BaseStateManager stateManager;
    private final PluginSettingsProvider settings;

    BaseNavigationController(Server server, BaseStateManager stateManager, PluginSettingsProvider settings) {
        this.server = server;
        this.stateManager = stateManager;
        this.settings = settings;
    }

    @Override
    public void run() {
        for (Player player : server.getOnlinePlayers()) {
            PlayerState state = stateManager.player(player.getUniqueId(), player.getName());
            if (!state.navigationEnabled() || state.base().isEmpty()) {
                continue;
            }
            BaseLocation base = state.base().orElseThrow();
            if (!player.getWorld().getUID().equals(base.worldId())) {
                continue;
            }
            // The origin is lifted slightly off the feet, and the direction is flattened to
            // horizontal, so the trail stays at the player's height whatever the base's y.
            Location origin = player.getLocation().clone().add(0D, 0.15D, 0D);
            Vector direction = new Vector(
                base.x() + 0.5D - origin.getX(),
                0D,
                base.z() + 0.5D - origin.getZ()
            );
            // No trail is drawn within one block of the base centre; this also avoids normalizing
            // a zero-length vector.
            if (direction.lengthSquared() < 1D) {
                continue;
            }
            direction.normalize();
            // After normalizing, particles sit one block apart; a count of 5 places them 1 to 5
            // blocks out.
            for (int step = 1; step <= settings.current().navigationParticleCount(); step++) {
                Location particle = origin.clone().add(direction.clone().multiply(step));
                player.spawnParticle(Particle.END_ROD, particle, 1, 0D, 0D, 0D, 0D);
            }
        }
    }
}
