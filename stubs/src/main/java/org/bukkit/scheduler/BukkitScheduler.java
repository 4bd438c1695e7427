// Stand-in for the server API: tasks by tick. Time moves only when the host calls tick().
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public final class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable runnable, long delay) {
        return schedule(runnable, delay, 0L);
    }

    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable runnable, long delay, long period) {
        return schedule(runnable, delay, Math.max(1L, period));
    }

    public void cancelTasks(JavaPlugin plugin) {
        tasks.forEach(BukkitTask::cancel);
        tasks.clear();
    }

    /** Host side: one server tick. */
    public void tick() {
        currentTick++;
        // A copy, since a task may schedule or cancel others while it runs.
        for (BukkitTask task : List.copyOf(tasks)) task.tick(currentTick);
        tasks.removeIf(BukkitTask::isCancelled);
    }

    private BukkitTask schedule(Runnable runnable, long delay, long period) {
        BukkitTask task = new BukkitTask(runnable, currentTick + Math.max(1L, delay), period);
        tasks.add(task);
        return task;
    }
}
