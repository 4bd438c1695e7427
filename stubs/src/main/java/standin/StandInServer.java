// Stand-in for a Minecraft server host, not the real one: it loads one plugin as a server does,
// gives it plugins/NAME under the folder it was started in, and runs console lines (see README).
// Tests drive the same class from Java.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer {
    private final Server server;
    private final File folder;
    private final CommandSender console;
    private JavaPlugin plugin;

    /** Lines are printed to out (none when null) and returned by execute. */
    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.server = new Server(out);
        this.console = new CommandSender() {
            @Override
            public void sendMessage(String message) {
                server.print("[console] " + ChatColor.stripColor(message));
            }

            @Override
            public boolean hasPermission(String permission) {
                return true;
            }

            @Override
            public String getName() {
                return "console";
            }
        };
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java -jar server-standin-1.0.0.jar PLUGIN.jar");
            System.exit(2);
        }
        StandInServer host = new StandInServer(new File("."), System.out);
        URL jar = new File(args[0]).toURI().toURL();
        host.load(new URLClassLoader(new URL[] {jar}, StandInServer.class.getClassLoader()));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) host.execute(line);
        host.stop();
    }

    /** Reads plugin.yml from the loader, creates the main class and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin load(ClassLoader loader) throws IOException, ReflectiveOperationException {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IOException("no plugin.yml");
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        // Only each command's usage is read from plugin.yml here, so aliases, permission and
        // description are ignored, and a command with no usage gets an empty one, unlike Bukkit,
        // where it defaults to "/" followed by the command name.
        plugin.init(server, name, new File(folder, "plugins/" + name));
        ((Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of()))
                .forEach((command, info) -> server.register(new PluginCommand(command,
                        info == null ? "" : String.valueOf(info.getOrDefault("usage", "")))));
        server.print("[server] Enabling " + name);
        try {
            plugin.onEnable();
            plugin.setEnabled(true);
        } catch (RuntimeException exception) {
            server.getScheduler().cancelTasks(plugin);
            server.print("[server] Could not enable " + name + ": " + exception.getMessage());
        }
        return plugin;
    }

    /** Disables the plugin as a server does when it stops. */
    public void stop() {
        if (plugin != null && plugin.isEnabled()) {
            plugin.onDisable();
            plugin.setEnabled(false);
            server.getScheduler().cancelTasks(plugin);
        }
        server.print("[server] Stopped");
    }

    public Player player(String name) {
        return server.getPlayerExact(name);
    }

    /** Runs one console line and returns what was printed since the last line, this one's included. */
    public List<String> execute(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "" -> { }
                case "join" -> join(words[1]);
                case "quit" -> quit(words[1]);
                case "world" -> server.print("[server] World " + server.addWorld(words[1]).getName() + " is ready");
                case "tick" -> {
                    long ticks = words.length > 1 ? Long.parseLong(words[1]) : 1L;
                    for (long tick = 0; tick < ticks; tick++) server.getScheduler().tick();
                }
                case "console" -> dispatch(console, line.substring(line.indexOf('/') + 1), false);
                default -> playerLine(words, line);
            }
        } catch (RuntimeException exception) {
            server.print("[server] Could not run '" + line.trim() + "': " + exception);
        }
        return server.takePrinted();
    }

    private void join(String name) {
        if (player(name) != null) throw new IllegalArgumentException(name + " is already online");
        // New players always appear at 0.5, 64, 0.5 in the world named world, not at that world's
        // spawn point as on a real server.
        server.addPlayer(new Player(server, name, new Location(server.getWorld("world"), 0.5D, 64D, 0.5D)));
        server.print("[server] " + name + " joined");
    }

    private void quit(String name) {
        Player player = online(name);
        player.setOnline(false);
        server.removePlayer(player);
        server.print("[server] " + name + " left");
    }

    private void playerLine(String[] words, String line) {
        Player player = online(words[0]);
        if (words[1].startsWith("/")) {
            dispatch(player, line.substring(line.indexOf('/') + 1), false);
            return;
        }
        switch (words[1]) {
            case "tab" -> dispatch(player, line.substring(line.indexOf('/') + 1), true);
            case "op" -> player.setOp(true);
            case "gamemode" -> player.setGameMode(GameMode.valueOf(words[2].toUpperCase(Locale.ROOT)));
            case "move" -> {
                World world = words.length > 5 ? server.getWorld(words[5]) : player.getWorld();
                if (world == null) throw new IllegalArgumentException("no world " + words[5]);
                Location at = player.getLocation();
                player.setLocation(new Location(world, Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                        Double.parseDouble(words[4]), at.getYaw(), at.getPitch()));
            }
            case "give" -> give(player, material(words[2]), Integer.parseInt(words[3]));
            case "chest" -> player.getInventory().setChestplate(
                    material(words[2]).isAir() ? null : new ItemStack(material(words[2]), 1));
            case "break", "place" -> {
                Block block = new Block(player.getWorld(), material(words[2]), Integer.parseInt(words[3]),
                        Integer.parseInt(words[4]), Integer.parseInt(words[5]));
                server.getPluginManager().callEvent(words[1].equals("break")
                        ? new BlockBreakEvent(block, player) : new BlockPlaceEvent(block, player));
            }
            default -> throw new IllegalArgumentException("unknown console line");
        }
    }

    /** Runs or tab-completes "command args..." for the sender, as the server does for a typed line. */
    private void dispatch(CommandSender sender, String text, boolean tab) {
        String[] parts = (tab ? text : text.strip()).split(" ", -1);
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        // No permission from plugin.yml is tested before the executor runs, unlike Bukkit, whose
        // PluginCommand checks it first and refuses a sender that lacks it.
        PluginCommand command = server.getPluginCommand(parts[0]);
        if (command == null || !plugin.isEnabled()) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        try {
            if (tab) {
                List<String> options = command.getTabCompleter() == null ? List.of()
                        : command.getTabCompleter().onTabComplete(sender, command, parts[0], args);
                server.print("[" + sender.getName() + "] tab: " + String.join(", ", options));
            } else if (!command.getExecutor().onCommand(sender, command, parts[0], args)) {
                sender.sendMessage(command.getUsage().replace("<command>", parts[0]));
            }
        } catch (RuntimeException exception) {
            exception.printStackTrace();
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
    }

    private Player online(String name) {
        Player player = player(name);
        if (player == null) throw new IllegalArgumentException("no player " + name + " is online");
        return player;
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) throw new IllegalArgumentException("unknown material " + name);
        return material;
    }

    /** Fills empty storage slots with stacks of up to 64. */
    private static void give(Player player, Material material, int amount) {
        ItemStack[] slots = player.getInventory().getStorageContents();
        for (int slot = 0; slot < slots.length && amount > 0; slot++) {
            if (slots[slot] != null) continue;
            // Stacks are capped at 64 for every material, while in the game many items stack only
            // to 16 or 1.
            slots[slot] = new ItemStack(material, Math.min(64, amount));
            amount -= slots[slot].getAmount();
        }
        player.getInventory().setStorageContents(slots);
    }
}
