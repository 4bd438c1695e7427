/*
 * Handles /baseadmin. It checks the admin permission, sends "config" to a settings edit and sends
 * every other subcommand to a target player named in args[1]. Commands that change a player pass a
 * function to stateManager.update so it runs on the state the manager supplies, then persist with
 * saveIfDirty. The config subcommand validates a whole new settings object before writing the
 * config file and publishing it to the shared provider. Commands and the progression service then
 * see the change without a restart. Parse and validation errors become red chat messages, and
 * every path returns true.
 */
package games.dmg.spigotbase;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

final class BaseAdminCommand implements CommandExecutor {
    private final JavaPlugin plugin;
    private final BaseStateManager stateManager;
    private final AdminProgressionService progressionService;
    private final PluginSettingsProvider settingsProvider;

    BaseAdminCommand(
            JavaPlugin plugin,
            BaseStateManager stateManager,
            AdminProgressionService progressionService,
            PluginSettingsProvider settingsProvider) {
        this.plugin = plugin;
        this.stateManager = stateManager;
        this.progressionService = progressionService;
        this.settingsProvider = settingsProvider;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("spigotbase.admin")) {
            sender.sendMessage(ChatColor.RED + "You do not have permission to administer Spigot Base.");
            return true;
        }
        // Config is handled before any player lookup because args[1] is a setting key there, not a
        // player name.
        if (args.length > 0 && args[0].equalsIgnoreCase("config")) return updateConfig(sender, args);

        if (args.length < 2) {
            sendUsage(sender);
            return true;
        }

        // The player is resolved before the subcommand is checked, so an unknown subcommand with
        // an unknown player reports the player error rather than the usage text.
        Optional<PlayerState> target = resolve(args[1]);
        if (target.isEmpty()) {
            sender.sendMessage(ChatColor.RED + "That player is not online or previously known.");
            return true;
        }

        // Subcommand names match case-insensitively; the root locale avoids locale-specific case
        // rules.
        return switch (args[0].toLowerCase(Locale.ROOT)) {
            // Cannot throw, because the empty case returned above.
            case "progress" -> showProgress(sender, target.orElseThrow());
            case "setlevel" -> setLevel(sender, target.orElseThrow(), args);
            case "setprogress" -> setProgress(sender, target.orElseThrow(), args);
            case "clearcooldown" -> clearCooldown(sender, target.orElseThrow(), args);
            case "reset" -> reset(sender, target.orElseThrow(), args);
            default -> {
                sendUsage(sender);
                yield true;
            }
        };
    }

    /**
     * Read-only: shows the state resolved at lookup and saves nothing.
     */
    private boolean showProgress(CommandSender sender, PlayerState state) {
        sender.sendMessage(ChatColor.GOLD + "=== " + state.latestName() + " Base Progress ===");
        sender.sendMessage(ChatColor.YELLOW + "Levels: base=" + state.baseLevel()
                + " size=" + state.sizeLevel()
                + " flight=" + state.flightLevel()
                + " warmup=" + state.warmupLevel()
                + " cooldown=" + state.cooldownLevel());
        sender.sendMessage(ChatColor.GRAY + "Grass/dirt=" + state.grassAndDirtBroken()
                + " stone=" + state.stoneBroken()
                + " deepslate=" + state.deepslateBroken()
                + " obsidian=" + state.obsidianBroken());
        sender.sendMessage(ChatColor.GRAY + "In-base placements=" + state.blocksPlacedInBase()
                + " breaks=" + state.blocksBrokenInBase());
        sender.sendMessage(ChatColor.GRAY + "Toggles: navigation=" + state.navigationEnabled()
                + " flight=" + state.flightEnabled()
                + " bossbar=" + state.bossBarEnabled()
                + " visitors=" + state.visitorsEnabled());
        // Prints the world name and block coordinates, or "not set" when the player has no base.
        sender.sendMessage(ChatColor.GRAY + "Base: " + state.base()
                .map(base -> base.worldName() + " " + base.x() + "," + base.y() + "," + base.z())
                .orElse("not set"));
        // Only the number of visitor cooldown entries is shown, not their times.
        sender.sendMessage(ChatColor.GRAY + "Visitor cooldowns=" + state.visitorCooldownUntil().size());
        return true;
    }

    private boolean setLevel(CommandSender sender, PlayerState state, String[] args) {
        if (args.length != 4) {
            sender.sendMessage(ChatColor.RED + "Usage: /baseadmin setlevel <player> <path> <level>");
            return true;
        }
        try {
            // Path names match enum constants case-insensitively. An unknown name from valueOf, a
            // non-integer level from parseInt (NumberFormatException is a subclass) and a range
            // error from the service all reach the single catch below.
            ProgressionPath path = ProgressionPath.valueOf(args[2].toUpperCase(Locale.ROOT));
            int level = Integer.parseInt(args[3]);
            // The lambda works on the state that update passes in rather than the snapshot from
            // resolve.
            PlayerState updated = stateManager.update(state.playerId(), state.latestName(),
                    current -> progressionService.setLevel(current, path, level));
            stateManager.saveIfDirty();
            sender.sendMessage(ChatColor.GREEN + "Set " + updated.latestName() + "'s "
                    + path.name().toLowerCase(Locale.ROOT) + " level to " + level + ".");
        } catch (IllegalArgumentException exception) {
            sender.sendMessage(ChatColor.RED + exception.getMessage());
        }
        return true;
    }

    private boolean setProgress(CommandSender sender, PlayerState state, String[] args) {
        if (args.length != 4) {
            sender.sendMessage(ChatColor.RED + "Usage: /baseadmin setprogress <player> <counter> <amount>");
            return true;
        }
        try {
            // Counter names accept hyphens and any case. For example "grass-dirt" becomes
            // GRASS_DIRT.
            ProgressCounter counter = ProgressCounter.valueOf(
                    args[2].toUpperCase(Locale.ROOT).replace('-', '_'));
            long amount = Long.parseLong(args[3]);
            PlayerState updated = stateManager.update(state.playerId(), state.latestName(),
                    current -> progressionService.setProgress(current, counter, amount));
            stateManager.saveIfDirty();
            sender.sendMessage(ChatColor.GREEN + "Set " + updated.latestName() + "'s "
                    + counter.name().toLowerCase(Locale.ROOT) + " progress to " + amount + ".");
        } catch (NumberFormatException exception) {
            sender.sendMessage(ChatColor.RED + "The progress amount must be an integer.");
        } catch (IllegalArgumentException exception) {
            sender.sendMessage(ChatColor.RED + exception.getMessage());
        }
        return true;
    }

    private boolean clearCooldown(CommandSender sender, PlayerState state, String[] args) {
        // With no mode given, all cooldowns are cleared. Arguments after the mode are ignored.
        String mode = args.length >= 3 ? args[2].toLowerCase(Locale.ROOT) : "all";
        if (!Arrays.asList("personal", "visitor", "all").contains(mode)) {
            sender.sendMessage(ChatColor.RED + "Usage: /baseadmin clearcooldown <player> [personal|visitor|all]");
            return true;
        }
        // For "all", both clears happen inside one update.
        stateManager.update(state.playerId(), state.latestName(), current -> {
            PlayerState updated = current;
            if (mode.equals("personal") || mode.equals("all")) updated = updated.withoutPersonalCooldown();
            if (mode.equals("visitor") || mode.equals("all")) updated = updated.withoutVisitorCooldowns();
            return updated;
        });
        stateManager.saveIfDirty();
        sender.sendMessage(ChatColor.GREEN + "Cleared " + mode + " cooldowns for " + state.latestName() + ".");
        return true;
    }

    /**
     * Needs at least the path or "all"; a bare path reset needs no confirmation.
     */
    private boolean reset(CommandSender sender, PlayerState state, String[] args) {
        if (args.length < 3) {
            sender.sendMessage(ChatColor.RED + "Usage: /baseadmin reset <player> <path|all> [confirm]");
            return true;
        }
        if (args[2].equalsIgnoreCase("all")) {
            // A full reset needs "confirm" as exactly the fourth argument; anything else only
            // prints the prompt to repeat the command.
            if (args.length != 4 || !args[3].equalsIgnoreCase("confirm")) {
                sender.sendMessage(ChatColor.RED + "Repeat with: /baseadmin reset " + state.latestName() + " all confirm");
                return true;
            }
            // Builds a fresh player directly, which gives the same result as resetPath with BASE.
            stateManager.update(state.playerId(), state.latestName(),
                    current -> PlayerState.newPlayer(state.playerId(), state.latestName()));
            stateManager.saveIfDirty();
            sender.sendMessage(ChatColor.GREEN + "Reset all progression for " + state.latestName() + ".");
            return true;
        }
        try {
            // An unknown path name reaches the catch with valueOf's message.
            ProgressionPath path = ProgressionPath.valueOf(args[2].toUpperCase(Locale.ROOT));
            stateManager.update(state.playerId(), state.latestName(),
                    current -> progressionService.resetPath(current, path));
            stateManager.saveIfDirty();
            sender.sendMessage(ChatColor.GREEN + "Reset " + path.name().toLowerCase(Locale.ROOT)
                    + " progression for " + state.latestName() + ".");
        } catch (IllegalArgumentException exception) {
            sender.sendMessage(ChatColor.RED + exception.getMessage());
        }
        return true;
    }

    /**
     * Only keys that already hold a number can be changed, so this cannot create new settings.
     */
    private boolean updateConfig(CommandSender sender, String[] args) {
        if (args.length != 3) {
            sender.sendMessage(ChatColor.RED + "Usage: /baseadmin config <key> <integer>");
            return true;
        }
        String key = args[1];
        Object current = plugin.getConfig().get(key);
        if (!(current instanceof Number)) {
            sender.sendMessage(ChatColor.RED + "Unknown numeric setting: " + key);
            return true;
        }
        try {
            // Parsed as a long. The messages call it an integer, and non-numeric input reaches the
            // NumberFormatException catch.
            long value = Long.parseLong(args[2]);
            // A copy of the top-level values with the new entry, so the whole candidate is
            // validated before anything live changes.
            Map<String, Object> values = new HashMap<>(plugin.getConfig().getValues(false));
            values.put(key, value);
            // Validation runs before the config is touched. A rejected value throws
            // IllegalArgumentException and leaves both the config and the provider as they were.
            PluginSettings updated = PluginSettingsValidator.validateMaterials(PluginSettings.from(values));
            plugin.getConfig().set(key, value);
            try {
                plugin.saveConfig();
            } catch (RuntimeException exception) {
                // Restore the previous value so the in-memory config matches the file.
                plugin.getConfig().set(key, current);
                // The provider is updated only after the save succeeds, so a failed save leaves
                // the running settings unchanged.
                throw exception;
            }
            settingsProvider.update(updated);
            sender.sendMessage(ChatColor.GREEN + "Updated " + key + " to " + value
                    + "; the change is active immediately.");
        } catch (NumberFormatException exception) {
            sender.sendMessage(ChatColor.RED + "The setting value must be an integer.");
        } catch (IllegalArgumentException exception) {
            sender.sendMessage(ChatColor.RED + exception.getMessage());
        }
        return true;
    }

    /**
     * Online players are matched by exact name and use their live UUID and current name. Otherwise
     * the lookup falls back to stored state by name.
     */
    private Optional<PlayerState> resolve(String name) {
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) return Optional.of(stateManager.player(online.getUniqueId(), online.getName()));
        return stateManager.findByName(name);
    }

    private static void sendUsage(CommandSender sender) {
        sender.sendMessage(ChatColor.YELLOW
                + "Usage: /baseadmin <progress|setlevel|setprogress|clearcooldown|reset> <player> ...");
        sender.sendMessage(ChatColor.YELLOW + "       /baseadmin config <key> <integer>");
    }
}
