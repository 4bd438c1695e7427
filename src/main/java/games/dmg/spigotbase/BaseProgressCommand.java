/*
 * Player command that reports progress along five paths (base, size, flight, warm-up and
 * cooldown), or toggles the boss-bar preference when given "bossbar". Each path method picks a
 * detail from its current level with a switch and shows counters against thresholds read from the
 * current settings. Levels outside the handled cases print "invalid". Header colour shows whether
 * the base level a path depends on is reached. Warm-up and cooldown lines also give current
 * durations from a TeleportPolicy built on the same settings.
 */
package games.dmg.spigotbase;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

final class BaseProgressCommand implements CommandExecutor {
    private final BaseStateManager stateManager;
    private final PluginSettingsProvider settings;
    private final TeleportPolicy teleportPolicy;

    BaseProgressCommand(BaseStateManager stateManager, PluginSettingsProvider settings) {
        this.stateManager = stateManager;
        this.settings = settings;
        teleportPolicy = new TeleportPolicy(settings);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] arguments) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players have base progression.");
            return true;
        }

        PlayerState state = stateManager.player(player.getUniqueId(), player.getName());
        // "bossbar" is matched ignoring case; any other arguments fall through to the full report.
        if (arguments.length == 1 && arguments[0].equalsIgnoreCase("bossbar")) {
            // The flip reads the stored value inside the update, and the result is saved at once.
            state = stateManager.update(
                player.getUniqueId(),
                player.getName(),
                current -> current.withBossBarEnabled(!current.bossBarEnabled())
            );
            stateManager.saveIfDirty();
            player.sendMessage(ChatColor.YELLOW + "Automatic progress boss bars are now "
                + (state.bossBarEnabled() ? ChatColor.GREEN + "on" : ChatColor.RED + "off")
                + ChatColor.YELLOW + ".");
            return true;
        }

        player.sendMessage(ChatColor.GOLD + "=== Base Progress ===");
        showBasePath(player, state);
        showSizePath(player, state);
        showFlightPath(player, state);
        showWarmupPath(player, state);
        showCooldownPath(player, state);
        player.sendMessage(ChatColor.GRAY + "Boss bars: " + (state.bossBarEnabled() ? "on" : "off"));
        state.base().ifPresentOrElse(
            base -> player.sendMessage(ChatColor.GRAY + "Base: " + base.worldName()
                + " " + base.x() + ", " + base.y() + ", " + base.z()),
            () -> player.sendMessage(ChatColor.GRAY + "Base: not set")
        );
        return true;
    }

    private void showBasePath(Player player, PlayerState state) {
        // Each level shows the next goal. For example, at level 0 with 40 broken and a threshold
        // of 100, it prints "40/100 grass or dirt → /setbase". Level 1 reuses the same counter
        // against the navigation threshold, and level 3 shows only the diamond cost.
        String detail = switch (state.baseLevel()) {
            case 0 -> state.grassAndDirtBroken() + "/" + settings.current().baseUnlockBlocks()
                + " grass or dirt → /setbase";
            case 1 -> state.grassAndDirtBroken() + "/" + settings.current().navigationUnlockBlocks()
                + " grass or dirt → navigation";
            case 2 -> state.blocksPlacedInBase() + "/" + settings.current().teleportUnlockPlacements()
                + " placements → /base";
            case 3 -> settings.current().visitorUnlockDiamondCost() + " diamonds → visitor access";
            case 4 -> "complete; visitor access unlocked";
            default -> "invalid";
        };
        player.sendMessage(ChatColor.YELLOW + "Base " + state.baseLevel() + "/4: " + ChatColor.GRAY + detail);
    }

    private void showSizePath(Player player, PlayerState state) {
        // Each size stage counts a different block type; the level 3 text is fixed and not read
        // from settings.
        String detail = switch (state.sizeLevel()) {
            case 0 -> state.stoneBroken() + "/" + settings.current().stoneExpansionBlocks() + " stone";
            case 1 -> state.deepslateBroken() + "/" + settings.current().deepslateExpansionBlocks() + " deepslate";
            case 2 -> state.obsidianBroken() + "/" + settings.current().obsidianExpansionBlocks() + " obsidian";
            case 3 -> "complete; 150-block radius by default";
            default -> "invalid";
        };
        // Size and flight headers turn yellow once base level 1 is reached.
        player.sendMessage(colorForPrerequisite(state.baseLevel() >= 1) + "Base Size " + state.sizeLevel()
            + "/3: " + ChatColor.GRAY + detail);
    }

    private void showFlightPath(Player player, PlayerState state) {
        // The next level needs one more simultaneous elytra than the current one; at level 1 the
        // line reads "2 simultaneous elytra required".
        String detail = state.flightLevel() >= 3
            ? "complete; world build height"
            : (state.flightLevel() + 1) + " simultaneous elytra required";
        player.sendMessage(colorForPrerequisite(state.baseLevel() >= 1) + "Base Flight " + state.flightLevel()
            + "/3: " + ChatColor.GRAY + detail + "; toggle=" + (state.flightEnabled() ? "on" : "off"));
    }

    private void showWarmupPath(Player player, PlayerState state) {
        // All warm-up stages compare the same blocksPlacedInBase counter against rising
        // thresholds, so the counter does not reset between stages.
        String detail = switch (state.warmupLevel()) {
            case 0 -> state.blocksPlacedInBase() + "/" + settings.current().secondWarmupPlacements();
            case 1 -> state.blocksPlacedInBase() + "/" + settings.current().thirdWarmupPlacements();
            case 2 -> state.blocksPlacedInBase() + "/" + settings.current().instantWarmupPlacements();
            case 3 -> "complete";
            default -> "invalid";
        };
        // Warm-up and cooldown headers need base level 3, and the shown duration is the policy's
        // current value for this state.
        player.sendMessage(colorForPrerequisite(state.baseLevel() >= 3) + "Teleport Warm-up "
            + state.warmupLevel() + "/3: " + ChatColor.GRAY
            + DurationFormatter.friendly(teleportPolicy.warmup(state)) + "; " + detail);
    }

    private void showCooldownPath(Player player, PlayerState state) {
        // Cooldown has four counted stages over blocksBrokenInBase, so its header is out of 4
        // rather than 3.
        String detail = switch (state.cooldownLevel()) {
            case 0 -> state.blocksBrokenInBase() + "/" + settings.current().firstCooldownBreaks();
            case 1 -> state.blocksBrokenInBase() + "/" + settings.current().secondCooldownBreaks();
            case 2 -> state.blocksBrokenInBase() + "/" + settings.current().thirdCooldownBreaks();
            case 3 -> state.blocksBrokenInBase() + "/" + settings.current().instantCooldownBreaks();
            case 4 -> "complete";
            default -> "invalid";
        };
        player.sendMessage(colorForPrerequisite(state.baseLevel() >= 3) + "Teleport Cooldown "
            + state.cooldownLevel() + "/4: " + ChatColor.GRAY
            + DurationFormatter.friendly(teleportPolicy.cooldown(state)) + "; " + detail);
    }

    private static ChatColor colorForPrerequisite(boolean met) {
        return met ? ChatColor.YELLOW : ChatColor.RED;
    }
}
