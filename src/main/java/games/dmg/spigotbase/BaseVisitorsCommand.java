/*
 * Lets a player switch visitor teleports to their base on or off, and offers "on"/"off" as tab
 * completions. The command only acts for players at base level 4. It works out the new value from
 * the current one and the arguments, stores the change through the state manager and saves right
 * away.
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

final class BaseVisitorsCommand implements CommandExecutor, TabCompleter {

    /**
     * Candidates for the single argument, also used when tab completing.
     */
    private static final List<String> MODES = List.of("on", "off");

    private final BaseStateManager stateManager;

    BaseVisitorsCommand(BaseStateManager stateManager) {
        this.stateManager = stateManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] arguments) {
        // Senders that are not players, such as the console, get a message. The method still
        // returns true, so Bukkit does not print its usage text.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can manage base visitors.");
            return true;
        }

        PlayerState current = stateManager.player(player.getUniqueId(), player.getName());
        // The level is checked first because PlayerState throws when visitorsEnabled is true and
        // baseLevel is below 4. For example, a level 3 player stops here, before any update is
        // attempted.
        if (current.baseLevel() < 4) {
            player.sendMessage(ChatColor.RED + "Base IV visitor access is still locked.");
            return true;
        }

        boolean enabled;
        try {
            // Bad arguments make resolve throw an IllegalArgumentException. That exception is
            // turned into the usage message below, and no state is changed.
            enabled = TogglePreference.resolve(current.visitorsEnabled(), arguments);
        } catch (IllegalArgumentException exception) {
            player.sendMessage(ChatColor.RED + "Usage: /basevisitors [on|off]");
            return true;
        }

        // The reply reads the state that update returned, so it reports the value that was
        // actually stored.
        current = stateManager.update(
                player.getUniqueId(),
                player.getName(),
                state -> state.withVisitorsEnabled(enabled));
        // The change is saved at once rather than waiting for a later save.
        stateManager.saveIfDirty();
        player.sendMessage(ChatColor.YELLOW + "Visitor teleports are now "
                + (current.visitorsEnabled() ? ChatColor.GREEN + "on" : ChatColor.RED + "off")
                + ChatColor.YELLOW + ".");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] arguments) {
        // Only the first argument is completed. A second argument, or none at all, gets no
        // suggestions.
        if (arguments.length != 1) {
            return List.of();
        }

        // The match ignores case. For example, "O" becomes "o" and matches both modes, "of"
        // matches only "off", and an empty prefix lists both.
        String prefix = arguments[0].toLowerCase(Locale.ROOT);
        return MODES.stream()
                .filter(mode -> mode.startsWith(prefix))
                .toList();
    }
}
