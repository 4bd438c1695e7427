package games.dmg.spigotbase;

/** Holds the live settings, so that /baseadmin config reaches every reader at once. */
public final class PluginSettingsProvider {
    private volatile PluginSettings current;

    public PluginSettingsProvider(PluginSettings current) {
        this.current = current;
    }

    public PluginSettings current() {
        return current;
    }

    public void update(PluginSettings settings) {
        current = settings;
    }
}
