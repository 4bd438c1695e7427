// Stand-in for the server API: a few materials, each a block or an item.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(true), GRASS_BLOCK(true), DIRT(true), STONE(true), DEEPSLATE(true), OBSIDIAN(true),
    COBBLESTONE(true), OAK_PLANKS(true), TORCH(true), DIAMOND(false), ELYTRA(false);

    private final boolean block;

    Material(boolean block) {
        this.block = block;
    }

    public boolean isBlock() {
        return block;
    }

    public boolean isAir() {
        return this == AIR;
    }

    /** The name in any case, with an optional "minecraft:" prefix; null when none matches. */
    public static Material matchMaterial(String name) {
        String key = name.trim().toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "");
        for (Material material : values()) {
            if (material.name().equals(key)) return material;
        }
        return null;
    }
}
