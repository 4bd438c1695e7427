/*
 * Lists the kinds of progress that can be counted, one constant each.
 */
package games.dmg.spigotbase;

public enum ProgressCounter {
    GRASS_DIRT,
    STONE,
    DEEPSLATE,
    OBSIDIAN,
    PLACEMENTS,
    BASE_BREAKS
}
