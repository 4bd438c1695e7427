/*
 * Handles the player command that turns base navigation on or off, plus tab completion for its one
 * argument. The player needs base level 2 or higher and a set base. The new value is resolved from
 * the stored value and the arguments, written through the state manager and saved at once.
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

final class BaseNavigationCommand implements CommandExecutor, TabCompleter {
    private static final List<String> MODES = List.of("on", "off");

    private final BaseStateManager stateManager;

    BaseNavigationCommand(BaseStateManager stateManager) {
        this.stateManager = stateManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] arguments) {
        // Non-player senders only get a message; returning true stops Bukkit from printing the
        // command's usage.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can use base navigation.");
            return true;
        }

        PlayerState state = stateManager.player(player.getUniqueId(), player.getName());
        if (state.baseLevel() < 2) {
            player.sendMessage(ChatColor.RED + "Base II navigation is still locked.");
            return true;
        }
        if (state.base().isEmpty()) {
            player.sendMessage(ChatColor.RED + "Set your base before enabling navigation.");
            return true;
        }

        boolean enabled;
        try {
            // An argument that cannot be resolved throws IllegalArgumentException; it becomes the
            // usage message and leaves the stored state unchanged.
            enabled = TogglePreference.resolve(state.navigationEnabled(), arguments);
        } catch (IllegalArgumentException exception) {
            player.sendMessage(ChatColor.RED + "Usage: /basenavigation [on|off]");
            return true;
        }

        state = stateManager.update(player.getUniqueId(), player.getName(), current -> current.withNavigationEnabled(enabled));
        stateManager.saveIfDirty();
        // The reply reads the state returned by update, so it shows what was actually stored.
        player.sendMessage(ChatColor.YELLOW + "Base navigation is now "
            + (state.navigationEnabled() ? ChatColor.GREEN + "on" : ChatColor.RED + "off")
            + ChatColor.YELLOW + ".");
        // The base was checked present above. Navigation stays on when the base is in another
        // world; the player is only told which world.
        if (state.navigationEnabled()
                && !player.getWorld().getUID().equals(state.base().orElseThrow().worldId())) {
            player.sendMessage(ChatColor.RED + "Your base is in another world: "
                + state.base().orElseThrow().worldName() + ".");
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(
        CommandSender sender,
        Command command,
        String alias,
        String[] arguments
    ) {
        // Only the first argument completes. Matching lowercases the input, so "O" offers both
        // modes and "of" offers only "off".
        if (arguments.length != 1) {
            return List.of();
        }
        String prefix = arguments[0].toLowerCase(Locale.ROOT);
        return MODES.stream().filter(mode -> mode.startsWith(prefix)).toList();
    }
}
