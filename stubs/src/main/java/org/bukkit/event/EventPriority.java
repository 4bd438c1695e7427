// Stand-in for the server API: the order in which handlers see an event; MONITOR sees its outcome.
package org.bukkit.event;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
