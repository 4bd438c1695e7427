/*
 * Lets a player run /basevisit with one player name and hands it to BaseTeleportManager.visit,
 * which does every check and sends every message.
 */
package games.dmg.spigotbase;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Handles /basevisit <player>, a teleport to another player's Base IV base. */
final class BaseVisitCommand implements CommandExecutor {
    private final BaseTeleportManager teleportManager;

    BaseVisitCommand(BaseTeleportManager teleportManager) {
        this.teleportManager = teleportManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only a Player has a location to teleport.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can visit a base.");
            // Returning true stops Bukkit from printing the usage text from plugin.yml.
            return true;
        }
        // Names with spaces cannot be given, since any extra argument is refused.
        if (args.length != 1) {
            player.sendMessage(ChatColor.RED + "Usage: /basevisit <player>");
            return true;
        }
        teleportManager.visit(player, args[0]);
        return true;
    }
}
