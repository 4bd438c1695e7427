// Stand-in for the server API: a world is a name, a fixed ID and its height limits.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class World {
    private final String name;
    private final UUID uid;

    public World(String name) {
        this.name = name;
        // Made from the name, so a base saved in this world finds it again after a restart.
        this.uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String getName() {
        return name;
    }

    public UUID getUID() {
        return uid;
    }

    public int getMinHeight() {
        return -64;
    }

    public int getMaxHeight() {
        return 320;
    }
}
