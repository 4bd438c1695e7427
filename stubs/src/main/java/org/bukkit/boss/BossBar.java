// Stand-in for the server API: a boss bar. Its players are shown its title and progress each time
// it is shown to them or its progress changes.
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

public final class BossBar {
    private final List<Player> players = new ArrayList<>();
    private String title;
    private double progress = 1D;

    public BossBar(String title) {
        this.title = title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setProgress(double progress) {
        if (progress < 0D || progress > 1D) throw new IllegalArgumentException("progress must be between 0 and 1");
        this.progress = progress;
        players.forEach(this::show);
    }

    public void addPlayer(Player player) {
        if (players.contains(player)) return;
        players.add(player);
        show(player);
    }

    public void removeAll() {
        players.forEach(player -> player.show("bossbar hidden: " + title));
        players.clear();
    }

    private void show(Player player) {
        player.show("bossbar: " + title + " (" + Math.round(progress * 100D) + "%)");
    }
}
