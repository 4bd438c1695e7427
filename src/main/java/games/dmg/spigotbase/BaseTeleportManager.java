/*
 * Runs teleports to a player's own base and visits to another player's base. start and visit check
 * the player's level, base and cooldown, then pass a target and an arrival function to begin.
 * begin arrives at once when the warm-up is zero; otherwise it stores a per-tick timer in pending
 * under the player's id, and the timer cancels on movement or logout or arrives when its ticks run
 * out. arrive teleports, applies the arrival function to the stored state with the arrival time
 * and saves.
 */
package games.dmg.spigotbase;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Carries out /base and /basevisit: checks the cooldown, waits out the warm-up while the player
 * stands still, then teleports to the centre of the base block.
 */
final class BaseTeleportManager {
    private final JavaPlugin plugin;
    private final BaseStateManager stateManager;
    private final TeleportPolicy teleportPolicy;
    private final VisitorPolicy visitorPolicy;
    private final Clock clock;
    /**
     * An entry lives only while its warm-up runs; the timer removes its own entry before
     * cancelling or arriving, so the player can start again.
     */
    private final Map<UUID, BukkitTask> pending = new HashMap<>();

    BaseTeleportManager(JavaPlugin plugin, BaseStateManager stateManager, TeleportPolicy teleportPolicy,
                        VisitorPolicy visitorPolicy, Clock clock) {
        this.plugin = plugin;
        this.stateManager = stateManager;
        this.teleportPolicy = teleportPolicy;
        this.visitorPolicy = visitorPolicy;
        this.clock = clock;
    }

    void start(Player player) {
        PlayerState state = stateManager.player(player.getUniqueId(), player.getName());
        // Below base level 3, /base is refused even when a base is set.
        if (state.baseLevel() < 3) {
            player.sendMessage(ChatColor.RED + "Base III teleports are still locked.");
            return;
        }
        if (state.base().isEmpty()) {
            player.sendMessage(ChatColor.RED + "Set your base with /setbase first.");
            return;
        }
        // The cooldown runs from the last arrival; a player who never teleported has no cooldown.
        Optional<Duration> remaining = state.lastBaseTeleport()
                .flatMap(last -> timeLeft(last.plus(teleportPolicy.cooldown(state))));
        if (remaining.isPresent()) {
            player.sendMessage(ChatColor.RED + "You can teleport to your base again in "
                    + DurationFormatter.friendly(remaining.orElseThrow()) + ".");
            return;
        }
        // The operator is built only on arrival and records that instant as the last base
        // teleport.
        begin(player, state, state.base().orElseThrow(), "your base",
                arrival -> current -> current.withLastBaseTeleport(arrival));
    }

    /** A visit to another player's Base IV base, with the visitor's own warm-up and cooldown. */
    void visit(Player visitor, String ownerName) {
        // Only players already known to the state manager can be found.
        Optional<PlayerState> owner = stateManager.findByName(ownerName);
        if (owner.isEmpty()) {
            visitor.sendMessage(ChatColor.RED + "No player named " + ownerName + " is known.");
            return;
        }
        if (!visitorPolicy.canBeVisited(owner.orElseThrow())) {
            visitor.sendMessage(ChatColor.RED + owner.orElseThrow().latestName() + "'s base is not open to visitors.");
            return;
        }
        UUID ownerId = owner.orElseThrow().playerId();
        // Read after the owner checks; creates the visitor's state if new, since visit cooldowns
        // are stored on the visitor, keyed by owner.
        PlayerState state = stateManager.player(visitor.getUniqueId(), visitor.getName());
        // No entry for this owner means no cooldown.
        Optional<Duration> remaining = Optional.ofNullable(state.visitorCooldownUntil().get(ownerId))
                .flatMap(this::timeLeft);
        if (remaining.isPresent()) {
            visitor.sendMessage(ChatColor.RED + "You can visit " + owner.orElseThrow().latestName() + "'s base again in "
                    + DurationFormatter.friendly(remaining.orElseThrow()) + ".");
            return;
        }
        // orElseThrow on the owner's base throws when the owner has none. The cooldown end is
        // computed on arrival from the visitor's state at that moment.
        begin(visitor, state, owner.orElseThrow().base().orElseThrow(), owner.orElseThrow().latestName() + "'s base",
                arrival -> current -> current.withVisitorCooldown(ownerId, arrival.plus(teleportPolicy.cooldown(current))));
    }

    /** Empty once the time has passed. */
    private Optional<Duration> timeLeft(Instant until) {
        // Zero or negative means the time has passed.
        return Optional.of(Duration.between(clock.instant(), until)).filter(left -> left.compareTo(Duration.ZERO) > 0);
    }

    void cancelAll() {
        // Stops every warm-up without a message to the waiting players.
        pending.values().forEach(BukkitTask::cancel);
        pending.clear();
    }

    /** The arrival's record is made from the time the player arrives. */
    private void begin(Player player, PlayerState state, BaseLocation target, String name,
                       Function<Instant, UnaryOperator<PlayerState>> arrival) {
        UUID playerId = player.getUniqueId();
        // A second teleport during a warm-up is refused, not queued.
        if (pending.containsKey(playerId)) {
            player.sendMessage(ChatColor.RED + "A teleport is already pending.");
            return;
        }
        Duration warmup = teleportPolicy.warmup(state);
        // A zero warm-up arrives in this call and schedules no task.
        if (warmup.isZero()) {
            arrive(player, target, name, arrival);
            return;
        }
        // Only the block position is compared later, so turning or moving inside the same block
        // does not cancel.
        Location start = player.getLocation();
        // Milliseconds rounded up at 50 ms a tick: 3 s gives 60 ticks and 1,001 ms gives 21, so
        // the wait is never shorter than the warm-up; an array lets the lambda change it.
        long[] ticksLeft = {(warmup.toMillis() + 49) / 50};
        player.sendMessage(ChatColor.YELLOW + "Teleporting to " + name + " in "
                + DurationFormatter.friendly(warmup) + ". Do not move.");
        // Checked every tick, so leaving or stepping off the block cancels at once.
        pending.put(playerId, plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            Location now = player.getLocation();
            // Worlds are compared by reference.
            boolean moved = now.getWorld() != start.getWorld() || now.getBlockX() != start.getBlockX()
                    || now.getBlockY() != start.getBlockY() || now.getBlockZ() != start.getBlockZ();
            if (!player.isOnline() || moved) {
                pending.remove(playerId).cancel();
                if (player.isOnline()) player.sendMessage(ChatColor.RED + "Teleport cancelled because you moved.");
            } else if (--ticksLeft[0] <= 0) {
                pending.remove(playerId).cancel();
                arrive(player, target, name, arrival);
            }
        }, 1L, 1L));
    }

    private void arrive(Player player, BaseLocation target, String name,
                        Function<Instant, UnaryOperator<PlayerState>> arrival) {
        // Looked up by id; the name serves only for the message.
        World world = plugin.getServer().getWorld(target.worldId());
        // Nothing is recorded, so no cooldown starts.
        if (world == null) {
            player.sendMessage(ChatColor.RED + "The world " + target.worldName() + " is not loaded.");
            return;
        }
        // Adding 0.5 centres the player on the block's x and z; y is used as stored.
        player.teleport(new Location(world, target.x() + 0.5D, target.y(), target.z() + 0.5D,
                target.yaw(), target.pitch()));
        // The arrival instant is read after the teleport and passed to the operator from start or
        // visit.
        stateManager.update(player.getUniqueId(), player.getName(), arrival.apply(clock.instant()));
        // A write failure here is logged, not thrown.
        stateManager.saveIfDirty();
        player.sendMessage(ChatColor.GREEN + "Welcome to " + name + ".");
    }
}
