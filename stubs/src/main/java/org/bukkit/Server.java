// Stand-in for the server API's Server, holding what the console server runs: worlds, online
// players, the plugin's commands, the scheduler and the plugin manager. Every line that someone is
// shown goes through print.
package org.bukkit;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Server {
    private final PrintStream out;
    private final List<String> printed = new ArrayList<>();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();

    /** Lines also go to out, unless it is null. */
    public Server(PrintStream out) {
        this.out = out;
        addWorld("world");
        Bukkit.setServer(this);
    }

    public Collection<Player> getOnlinePlayers() {
        // A copy, so a task may change who is online while it walks the players.
        return List.copyOf(players.values());
    }

    public Player getPlayer(UUID id) {
        return players.get(id);
    }

    public Player getPlayerExact(String name) {
        return players.values().stream()
                .filter(player -> player.getName().equalsIgnoreCase(name))
                .findFirst()
                .orElse(null);
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public World getWorld(UUID id) {
        return worlds.values().stream().filter(world -> world.getUID().equals(id)).findFirst().orElse(null);
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public World addWorld(String name) {
        return worlds.computeIfAbsent(name, World::new);
    }

    public void addPlayer(Player player) {
        players.put(player.getUniqueId(), player);
    }

    public void removePlayer(Player player) {
        players.remove(player.getUniqueId());
    }

    public void register(PluginCommand command) {
        commands.put(command.getName().toLowerCase(Locale.ROOT), command);
    }

    public void print(String line) {
        printed.add(line);
        if (out != null) out.println(line);
    }

    /** The lines printed since the last call. */
    public List<String> takePrinted() {
        List<String> lines = List.copyOf(printed);
        printed.clear();
        return lines;
    }
}
