package games.dmg.spigotbase;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import standin.StandInServer;

/** The plugin on the stand-in server in a test folder, loaded from plugin.yml and enabled as the server does. */
final class StandInHarness {
    private final File folder;
    private StandInServer server;
    private JavaPlugin plugin;

    StandInHarness(File folder) {
        this.folder = folder;
        start();
    }

    void restart() {
        stop();
        start();
    }

    /** Stops the server as at `stop` and returns what that printed. */
    List<String> stop() {
        server.stop();
        return server.execute("");
    }

    /** Runs console lines and returns what they printed. */
    List<String> run(String... lines) {
        List<String> printed = new ArrayList<>();
        for (String line : lines) printed.addAll(server.execute(line));
        return printed;
    }

    Player player(String name) {
        return server.player(name);
    }

    JavaPlugin plugin() {
        return plugin;
    }

    static void assertShown(List<String> printed, String... lines) {
        for (String line : lines) assertTrue(printed.contains(line), () -> line + " not in " + printed);
    }

    static void assertNotShown(List<String> printed, String fragment) {
        assertFalse(printed.stream().anyMatch(line -> line.contains(fragment)), () -> fragment + " in " + printed);
    }

    private void start() {
        server = new StandInServer(folder, null);
        try {
            plugin = server.load(StandInHarness.class.getClassLoader());
        } catch (ReflectiveOperationException | IOException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
