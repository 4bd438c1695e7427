/*
 * Handles the set-base command for a player. It refuses non-players, players whose base level is
 * below 1 and players still under relocation cooldown. Otherwise it records the player's current
 * position as the new base, saves and confirms. Every branch returns true, so Bukkit never falls
 * back to printing the command's usage text.
 */
package games.dmg.spigotbase;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

final class SetBaseCommand implements CommandExecutor {
    private final BaseStateManager stateManager;
    private final BaseService baseService;
    private final Clock clock;

    SetBaseCommand(BaseStateManager stateManager, BaseService baseService, Clock clock) {
        this.stateManager = stateManager;
        this.baseService = baseService;
        this.clock = clock;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] arguments) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can set a base.");
            return true;
        }

        PlayerState state = stateManager.player(player.getUniqueId(), player.getName());
        if (state.baseLevel() < 1) {
            player.sendMessage(ChatColor.RED + "Base I is locked. "
                    + "Break grass blocks or dirt to unlock it.");
            return true;
        }

        // One instant is read and reused for both the cooldown check and setBase, so both see the
        // same time; a fixed Clock can be injected here.
        Instant now = clock.instant();
        Optional<Duration> remaining = baseService.relocationRemaining(state, now);
        if (remaining.isPresent()) {
            player.sendMessage(ChatColor.RED + "You can move your base again in "
                    + DurationFormatter.friendly(remaining.orElseThrow()) + ".");
            return true;
        }

        Location location = player.getLocation();
        World world = location.getWorld();
        if (world == null) {
            player.sendMessage(ChatColor.RED + "Your current world is unavailable.");
            return true;
        }
        // Coordinates are block-aligned integers, while yaw and pitch keep the player's exact
        // facing.
        BaseLocation base = new BaseLocation(world.getUID(), world.getName(),
                location.getBlockX(), location.getBlockY(), location.getBlockZ(),
                location.getYaw(), location.getPitch());
        // State is changed through the manager's update callback rather than by editing the
        // earlier snapshot, and saving is then requested before the confirmation is sent.
        stateManager.update(player.getUniqueId(), player.getName(),
                current -> baseService.setBase(current, base, now));
        stateManager.saveIfDirty();
        player.sendMessage(ChatColor.GREEN + "Base set at " + base.x() + ", "
                + base.y() + ", " + base.z() + ".");
        return true;
    }
}
