/*
 * Shows one Bukkit boss bar per player in one of four modes: fixed, filling up, counting down, or
 * driven by caller-supplied title and progress functions. Each show method first removes the
 * player's old bar, builds a new one through createBar, attaches the player and records an
 * ActiveBar under the player's UUID. The three timed modes then start a per-tick scheduler task
 * and store its id, so remove can cancel it. That task advances currentTick and updates progress
 * or title according to the mode. It calls remove itself when the duration ends or the player is
 * offline, which both cancels the timer and detaches the bar.
 */
package eu.fenvilix.mrlibcore.bossbar;

import eu.fenvilix.mrlibcore.utils.MrLibColors;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * 📜 Script: MrLibBossBar.java
 * 📚 Description: Boss bar management - permanent, timed, filling, or dynamic
 */
public class MrLibBossBar {
    private final JavaPlugin plugin;
    private final Map<UUID, ActiveBar> activeBars = new HashMap<>();
    
    public MrLibBossBar(JavaPlugin plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Show permanent boss bar for player
     */
    public void showPermanent(Player player, String title, BarColor color, BarStyle style) {
        remove(player); // Remove existing bar
        // No timer is started in this mode, so taskId stays -1 and the bar stays until remove or
        // removeAll is called.
        BossBar bar = createBar(title, player, color, style, 1.0);
        bar.addPlayer(player);
        
        ActiveBar active = new ActiveBar(bar, BarMode.PERMANENT);
        activeBars.put(player.getUniqueId(), active);
    }
    
    /**
     * Show filling boss bar that completes over specified duration
     */
    public void showFilling(Player player, String title, BarColor color, BarStyle style, long durationTicks) {
        remove(player);
        BossBar bar = createBar(title, player, color, style, 0.0);
        bar.addPlayer(player);
        
        ActiveBar active = new ActiveBar(bar, BarMode.FILLING);
        active.totalTicks = durationTicks;
        active.currentTick = 0;
        activeBars.put(player.getUniqueId(), active);
        
        // Start update task
        startTask(player, active);
    }
    
    /**
     * Show countdown boss bar (depletes over specified duration)
     */
    public void showCountdown(Player player, String title, BarColor color, BarStyle style, long durationTicks) {
        remove(player);
        BossBar bar = createBar(title, player, color, style, 1.0);
        bar.addPlayer(player);
        
        ActiveBar active = new ActiveBar(bar, BarMode.COUNTDOWN);
        active.totalTicks = durationTicks;
        // Counting starts from the full duration and goes down. baseMessage keeps the raw title so
        // the %time% placeholder can be substituted again on each tick.
        active.currentTick = durationTicks;
        active.baseMessage = title;
        activeBars.put(player.getUniqueId(), active);
        
        // Start update task
        startTask(player, active);
    }
    
    /**
     * Show dynamic boss bar with custom update function
     */
    public void showDynamic(Player player, Function<Player, String> titleProvider, 
                           Function<Player, Double> progressProvider, BarColor color, BarStyle style, long durationTicks) {
        remove(player);
        // The title starts empty and the progress at 0 until the first run fills them from the
        // providers.
        BossBar bar = createBar("", player, color, style, 0.0);
        bar.addPlayer(player);
        
        ActiveBar active = new ActiveBar(bar, BarMode.DYNAMIC);
        active.messageProvider = titleProvider;
        active.progressProvider = progressProvider;
        active.totalTicks = durationTicks;
        active.currentTick = 0;
        activeBars.put(player.getUniqueId(), active);
        
        // Start update task
        startTask(player, active);
    }
    
    /**
     * Remove boss bar for player
     */
    public void remove(Player player) {
        ActiveBar active = activeBars.remove(player.getUniqueId());
        if (active != null) {
            active.cancel();
            // Cancelling before detaching keeps the timer from updating a bar that is being
            // dropped; removeAll on the BossBar detaches every viewer, which hides it.
            active.bar.removeAll();
        }
    }
    
    /**
     * Remove all boss bars
     */
    public void removeAll() {
        activeBars.values().forEach(active -> {
            active.cancel();
            active.bar.removeAll();
        });
        activeBars.clear();
    }
    
    private void startTask(Player player, ActiveBar active) {
        active.taskId = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (!player.isOnline()) {
                // A player going offline makes the task remove the bar and stop itself on its own
                // run.
                remove(player);
                return;
            }
            
            switch (active.mode) {
                case FILLING -> {
                    active.currentTick++;
                    // With 40 total ticks, the first run shows 0.025, and the 40th shows 1.0 and
                    // removes the bar on that same run. A total of 0 gives 1/0.0, which is
                    // infinity and is clamped to 1.0, so the bar goes on the first run.
                    double progress = Math.min(1.0, (double) active.currentTick / active.totalTicks);
                    active.bar.setProgress(progress);
                    
                    if (active.currentTick >= active.totalTicks) {
                        remove(player);
                    }
                }
                case COUNTDOWN -> {
                    active.currentTick--;
                    // A duration of 0 makes the first run reach -1, giving negative infinity,
                    // which is clamped to 0.0; the check below then removes the bar.
                    double progress = Math.max(0.0, (double) active.currentTick / active.totalTicks);
                    active.bar.setProgress(progress);
                    
                    // Update message with remaining time if it contains %time% placeholder
                    if (active.baseMessage != null && active.baseMessage.contains("%time%")) {
                        // Integer division floors the seconds: with 99 ticks left the title shows
                        // 4, and it shows 0 once fewer than 20 ticks remain.
                        int seconds = (int)(active.currentTick / 20);
                        String updated = active.baseMessage.replace("%time%", String.valueOf(seconds));
                        active.bar.setTitle(MrLibColors.colorize(updated, player));
                    }
                    
                    if (active.currentTick <= 0) {
                        remove(player);
                    }
                }
                case DYNAMIC -> {
                    active.currentTick++;
                    
                    // Update title/message if provider exists
                    if (active.messageProvider != null) {
                        String message = active.messageProvider.apply(player);
                        active.bar.setTitle(MrLibColors.colorize(message, player));
                    }
                    
                    // Update progress if provider exists
                    if (active.progressProvider != null) {
                        // The provider's value is clamped into 0.0 to 1.0 before setProgress, so
                        // the provider may return any double.
                        double progress = Math.max(0.0, Math.min(1.0, active.progressProvider.apply(player)));
                        active.bar.setProgress(progress);
                    }
                    
                    // Check if duration expired
                    if (active.currentTick >= active.totalTicks) {
                        remove(player);
                    }
                }
                default -> {
                }
            }
        }, 0L, 1L).getTaskId();
    }
    
    private BossBar createBar(String title, Player player, BarColor color, BarStyle style, double progress) {
        BossBar bar = Bukkit.createBossBar(MrLibColors.colorize(title, player), color, style);
        bar.setProgress(progress);
        bar.setVisible(true);
        return bar;
    }
    
    private enum BarMode {
        PERMANENT,
        FILLING,
        COUNTDOWN,
        DYNAMIC
    }
    
    private static class ActiveBar {
        BossBar bar;
        BarMode mode;
        /**
         * -1 means no scheduler task; only the filling, countdown and dynamic modes store a real
         * id.
         */
        int taskId = -1;
        long totalTicks;
        /**
         * Its direction depends on the mode: it counts up from 0 for FILLING and DYNAMIC, and down
         * from totalTicks for COUNTDOWN.
         */
        long currentTick;
        String baseMessage;
        Function<Player, String> messageProvider;
        Function<Player, Double> progressProvider;
        
        ActiveBar(BossBar bar, BarMode mode) {
            this.bar = bar;
            this.mode = mode;
        }
        
        void cancel() {
            if (taskId != -1) {
                Bukkit.getScheduler().cancelTask(taskId);
            }
        }
    }
}
