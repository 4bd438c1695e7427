// Stand-in for the server API: an online player. What the player is shown is printed through the
// server as "[NAME] ...", colour codes stripped.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

/**
 * An online player whose messages, titles, teleports and particles only print lines through the
 * server, ignoring fade times and particle counts and offsets.
 */
public final class Player implements CommandSender {
    private final Server server;
    private final String name;
    private final UUID id;
    private final PlayerInventory inventory = new PlayerInventory();
    private Location location;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean allowFlight;
    private boolean flying;
    private boolean op;
    private boolean online = true;

    public Player(Server server, String name, Location location) {
        this.server = server;
        this.name = name;
        // Offline mode: the ID comes from the name, so it is the same at every start.
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = location;
    }

    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        show(message);
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        show("title: " + title + " | " + subtitle);
    }

    @Override
    public boolean hasPermission(String permission) {
        // Any permission is granted exactly when the player is op, unlike Bukkit, which checks the
        // permission's defaults.
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode mode) {
        gameMode = mode;
        setAllowFlight(mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR);
    }

    public World getWorld() {
        return location.getWorld();
    }

    public Location getLocation() {
        return location.clone();
    }

    /** Host side: the player walks there; nothing is shown. */
    public void setLocation(Location to) {
        location = to.clone();
    }

    public boolean teleport(Location to) {
        location = to.clone();
        show("teleported to " + to + " yaw " + to.getYaw() + " pitch " + to.getPitch());
        return true;
    }

    public boolean getAllowFlight() {
        return allowFlight;
    }

    public void setAllowFlight(boolean allow) {
        if (allow != allowFlight) show(allow ? "flight allowed" : "flight taken");
        allowFlight = allow;
        if (!allow) flying = false;
    }

    public void setFlying(boolean flying) {
        // Flying without allowed flight quietly stays off; Bukkit throws instead.
        this.flying = flying && allowFlight;
    }

    public void spawnParticle(Particle particle, Location at, int count, double offsetX, double offsetY,
                              double offsetZ, double extra) {
        show("particle " + particle + " at " + at);
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void show(String text) {
        server.print("[" + name + "] " + ChatColor.stripColor(text));
    }
}
