// Stand-in for the server API: an event that a handler can cancel, so that it does not happen.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
