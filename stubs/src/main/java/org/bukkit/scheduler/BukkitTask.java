// Stand-in for the server API: a scheduled task that can be cancelled.
package org.bukkit.scheduler;

public final class BukkitTask {
    private final Runnable runnable;
    private final long period;
    private long nextTick;
    private boolean cancelled;

    BukkitTask(Runnable runnable, long firstTick, long period) {
        this.runnable = runnable;
        this.nextTick = firstTick;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /** Runs when due; a task without a period is done after one run. */
    void tick(long tick) {
        if (cancelled || tick < nextTick) return;
        if (period <= 0) cancelled = true;
        else nextTick = tick + period;
        runnable.run();
    }
}
