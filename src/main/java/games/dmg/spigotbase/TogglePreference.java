package games.dmg.spigotbase;

/** Reads the [on|off] argument shared by the toggle commands. */
final class TogglePreference {
    private TogglePreference() {}

    /** No argument flips the current value; "on" or "off", in any case, sets it. */
    static boolean resolve(boolean current, String[] args) {
        if (args.length == 0) return !current;
        if (args.length == 1 && args[0].equalsIgnoreCase("on")) return true;
        if (args.length == 1 && args[0].equalsIgnoreCase("off")) return false;
        throw new IllegalArgumentException("expected on or off");
    }
}
