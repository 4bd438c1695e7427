package games.dmg.spigotbase;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.block.Block;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Counts the blocks that survival players break and place, shows a title for each unlock and a
 * boss bar with the progress toward the next level.
 */
final class BlockProgressionListener implements Listener {
    private final JavaPlugin plugin;
    private final BaseStateManager stateManager;
    private final SecondaryProgressionService progressionService;
    private final BaseBoundsService boundsService;
    private final PluginSettingsProvider settings;
    private final Map<UUID, BossBar> bossBars = new HashMap<>();
    private final Map<UUID, BukkitTask> bossBarTimers = new HashMap<>();

    BlockProgressionListener(
            JavaPlugin plugin,
            BaseStateManager stateManager,
            SecondaryProgressionService progressionService,
            BaseBoundsService boundsService,
            PluginSettingsProvider settings) {
        this.plugin = plugin;
        this.stateManager = stateManager;
        this.progressionService = progressionService;
        this.boundsService = boundsService;
        this.settings = settings;
    }

    // MONITOR sees the outcome after other plugins; a cancelled break or placement did not happen.
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        // As with elytra, only survival play counts.
        if (player.getGameMode() != GameMode.SURVIVAL) return;
        PlayerState state = stateManager.player(player.getUniqueId(), player.getName());
        apply(player, state, progressionService.observeBreak(
                state, event.getBlock().getType().name(), insideBase(state, event.getBlock())));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        if (player.getGameMode() != GameMode.SURVIVAL) return;
        PlayerState state = stateManager.player(player.getUniqueId(), player.getName());
        apply(player, state, progressionService.observePlacement(state, insideBase(state, event.getBlock())));
    }

    /** In the base's world, within its radius of the base block and within its vertical range. */
    private boolean insideBase(PlayerState state, Block block) {
        return state.base().filter(base -> {
            long deltaX = block.getX() - base.x();
            long deltaZ = block.getZ() - base.z();
            long radius = boundsService.radius(state);
            return block.getWorld().getUID().equals(base.worldId())
                    && deltaX * deltaX + deltaZ * deltaZ <= radius * radius
                    && Math.abs((long) block.getY() - base.y()) <= boundsService.verticalRange(state);
        }).isPresent();
    }

    private void apply(Player player, PlayerState before, ProgressionUpdate update) {
        if (update.player().equals(before)) return;
        stateManager.update(player.getUniqueId(), player.getName(), ignored -> update.player());
        // Counters alone wait for the next save, so a break does not write the file; unlocks are
        // written at once.
        if (!update.unlocked().isEmpty()) stateManager.saveIfDirty();
        for (String unlocked : update.unlocked()) {
            player.sendTitle(ChatColor.GOLD + unlocked + " Unlocked",
                    ChatColor.YELLOW + "See /baseprogress for the next step",
                    settings.current().titleFadeInTicks(),
                    settings.current().titleStayTicks(),
                    settings.current().titleFadeOutTicks());
        }
        if (update.player().bossBarEnabled()) update.progress().ifPresent(progress -> showBossBar(player, progress));
    }

    /** One bar per player: a later change refreshes it and restarts the time it stays. */
    private void showBossBar(Player player, ProgressionUpdate.Progress progress) {
        UUID playerId = player.getUniqueId();
        BossBar bar = bossBars.computeIfAbsent(playerId,
                ignored -> Bukkit.createBossBar("", BarColor.GREEN, BarStyle.SOLID));
        bar.setTitle(progress.path() + ": " + progress.count() + "/" + progress.threshold());
        // Counts made before a path opened can pass its threshold, so the fill is capped.
        bar.setProgress(Math.min(1D, (double) progress.count() / progress.threshold()));
        bar.addPlayer(player);
        BukkitTask previous = bossBarTimers.put(playerId, plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            bossBars.remove(playerId).removeAll();
            bossBarTimers.remove(playerId);
        }, settings.current().bossBarDurationTicks()));
        if (previous != null) previous.cancel();
    }
}
