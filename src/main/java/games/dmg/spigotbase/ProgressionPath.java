package games.dmg.spigotbase;

/** The levelled paths that /baseadmin setlevel and reset name. */
public enum ProgressionPath {
    BASE,
    SIZE,
    FLIGHT,
    WARMUP,
    COOLDOWN
}
