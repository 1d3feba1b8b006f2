// Stand-in for the Bukkit API (stubs/, see README): a boss bar and the players it is shown to.
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;

/**
 * The style argument is dropped, and adding players only lists them; nothing is shown to anyone,
 * unlike Bukkit's boss bar.
 */
public class BossBar {
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private volatile String title;
    private volatile BarColor color;

    private volatile double progress = 1.0;
    private volatile boolean visible = true;

    public BossBar(String title, BarColor color, BarStyle style) {
        this.title = title;
        this.color = color;
    }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public BarColor getColor() { return color; }
    public double getProgress() { return progress; }

    public void setProgress(double progress) {
        if (!(progress >= 0.0 && progress <= 1.0)) throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        this.progress = progress;
    }

    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public void addPlayer(Player p) { if (!players.contains(p)) players.add(p); }
    public void removePlayer(Player p) { players.remove(p); }
    public void removeAll() { players.clear(); }
    public List<Player> getPlayers() { return new ArrayList<>(players); }
}
