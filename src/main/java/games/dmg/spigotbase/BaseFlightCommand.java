/*
 * Handles /baseflight with an optional on/off argument and completes that argument. Players need
 * flight level 1 or more. The new value comes from TogglePreference.resolve, which takes the
 * current flag and the arguments, and is stored through update. When flight ends up off, the
 * controller removes any flight it granted before the state is saved.
 */
package games.dmg.spigotbase;

import java.util.List;
import java.util.Locale;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

final class BaseFlightCommand implements CommandExecutor, TabCompleter {
    /**
     * The only completion candidates.
     */
    private static final List<String> MODES = List.of("on", "off");

    private final BaseStateManager stateManager;
    private final BaseFlightController controller;

    BaseFlightCommand(BaseStateManager stateManager, BaseFlightController controller) {
        this.stateManager = stateManager;
        this.controller = controller;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can use base flight.");
            return true;
        }
        PlayerState state = stateManager.player(player.getUniqueId(), player.getName());
        if (state.flightLevel() < 1) {
            player.sendMessage(ChatColor.RED + "Base flight is still locked.");
            return true;
        }

        boolean enabled;
        try {
            // A bad argument throws IllegalArgumentException and only prints the usage message.
            enabled = TogglePreference.resolve(state.flightEnabled(), args);
        } catch (IllegalArgumentException exception) {
            player.sendMessage(ChatColor.RED + "Usage: /baseflight [on|off]");
            return true;
        }
        state = stateManager.update(player.getUniqueId(), player.getName(),
                current -> current.withFlightEnabled(enabled));
        // Checks the state returned by update, so it acts on the value that was actually stored.
        if (!state.flightEnabled()) controller.removeGrantedFlight(player);
        stateManager.saveIfDirty();
        player.sendMessage(ChatColor.YELLOW + "Base flight is now "
                + (state.flightEnabled() ? ChatColor.GREEN + "on" : ChatColor.RED + "off")
                + ChatColor.YELLOW + ".");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed, matching case-insensitively by prefix; for example
        // "o" offers both on and off.
        if (args.length != 1) return List.of();
        String prefix = args[0].toLowerCase(Locale.ROOT);
        return MODES.stream().filter(mode -> mode.startsWith(prefix)).toList();
    }
}
