// Stand-in for the server API: the block that a break or place event is about.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;

public final class Block {
    private final World world;
    private final Material type;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, Material type, int x, int y, int z) {
        this.world = world;
        this.type = type;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public Material getType() {
        return type;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }
}
