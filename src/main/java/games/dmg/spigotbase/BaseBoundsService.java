package games.dmg.spigotbase;

/** The size of a player's base by their size and flight levels. */
final class BaseBoundsService {
    private final PluginSettingsProvider settings;

    BaseBoundsService(PluginSettingsProvider settings) {
        this.settings = settings;
    }

    int radius(PlayerState state) {
        PluginSettings current = settings.current();
        return switch (state.sizeLevel()) {
            case 0 -> current.initialRadius();
            case 1 -> current.firstExpandedRadius();
            case 2 -> current.secondExpandedRadius();
            default -> current.thirdExpandedRadius();
        };
    }

    /** Flight level 3 reaches any height; BaseFlightController handles that before asking here. */
    int verticalRange(PlayerState state) {
        return state.flightLevel() >= 2
                ? settings.current().secondFlightVerticalRange()
                : settings.current().initialVerticalRange();
    }
}
