/*
 * Shows titles to players once, on a repeating timer with text recomputed on each run, as a
 * per-second countdown, or as a chain of timed titles. Every entry point first calls clearTitle,
 * which cancels the player's stored task in activeTitles and resets the title, so each player has
 * at most one title job. Repeating and countdown titles run through TitleTask on a main-thread
 * timer that sends the title each interval and removes itself when its time runs out or the player
 * leaves. Sequences instead reschedule themselves one step at a time.
 */
package eu.fenvilix.mrlibcore.title;

import eu.fenvilix.mrlibcore.scheduler.MrLibScheduler;
import eu.fenvilix.mrlibcore.utils.MrLibColors;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Advanced title system with repeating and dynamic titles
 */
public class MrLibTitle {
    private final JavaPlugin plugin;
    /**
     * Holds at most one repeating task or pending sequence step per player UUID. Every show method
     * clears the previous one first.
     */
    private final Map<UUID, TitleTask> activeTitles = new HashMap<>();
    
    public MrLibTitle(JavaPlugin plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Show simple title
     */
    public void show(Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // Clearing first also cancels a running repeating title, so this one-off title is not
        // overwritten on that timer's next run.
        clearTitle(player);
        player.sendTitle(
            MrLibColors.colorize(title, player),
            MrLibColors.colorize(subtitle, player),
            fadeIn, stay, fadeOut
        );
    }
    
    /**
     * Show repeating title
     */
    public void showRepeating(Player player, 
                             Function<Player, String> titleProvider,
                             Function<Player, String> subtitleProvider,
                             long intervalTicks,
                             long durationTicks) {
        clearTitle(player);
        
        TitleTask task = new TitleTask(player, titleProvider, subtitleProvider, intervalTicks, durationTicks);
        activeTitles.put(player.getUniqueId(), task);
        task.start(plugin);
    }
    
    /**
     * Show countdown title
     */
    public void showCountdown(Player player, String titleFormat, String subtitle, int seconds) {
        clearTitle(player);
        
        // A one-element array lets the title lambda and the onTick lambda share one counter that
        // both can read and change, which a captured local int could not be.
        int[] remaining = {seconds};
        
        TitleTask task = new TitleTask(
            player,
            p -> titleFormat.replace("%time%", String.valueOf(remaining[0])),
            p -> subtitle,
            20L, // 1 second
            seconds * 20L
        );
        
        // Set before start, so it is in place for the first run. It decrements after each send, so
        // seconds = 3 gives a 60-tick duration and shows 3, 2, then 1. The fourth run then finds
        // remainingTicks at 0 and stops.
        task.onTick = () -> remaining[0]--;
        
        activeTitles.put(player.getUniqueId(), task);
        task.start(plugin);
    }
    
    /**
     * Show sequence of titles (chain)
     */
    public void showSequence(Player player, TitleSequence... sequences) {
        clearTitle(player);
        showNextSequence(player, sequences, 0);
    }
    
    private void showNextSequence(Player player, TitleSequence[] sequences, int index) {
        if (index >= sequences.length || !player.isOnline()) return;
        
        TitleSequence seq = sequences[index];
        // show clears the player's entry, which here is the placeholder whose delayed task called
        // this method, so cancelling it has no further effect on this step.
        show(player, seq.title, seq.subtitle, seq.fadeIn, seq.stay, seq.fadeOut);
        
        if (index + 1 < sequences.length) {
            // Waits out this step's whole on-screen time; with the TitleSequence.of defaults that
            // is 10 + 70 + 20 = 100 ticks, five seconds.
            long delay = seq.fadeIn + seq.stay + seq.fadeOut;
            // Never started; it only holds the delayed task, so clearTitle and clearAll can cancel
            // a pending step through the same map.
            TitleTask next = new TitleTask(player, null, null, delay, 0);
            next.task = MrLibScheduler.runTaskLater(plugin, 
                () -> showNextSequence(player, sequences, index + 1), delay);
            activeTitles.put(player.getUniqueId(), next);
        }
    }
    
    /**
     * Clear title for player
     */
    public void clearTitle(Player player) {
        TitleTask task = activeTitles.remove(player.getUniqueId());
        if (task != null) {
            task.cancel();
        }
        // Runs even when no task was stored, so it also clears a title sent by show.
        player.resetTitle();
    }
    
    /**
     * Clear all titles
     */
    public void clearAll() {
        // Cancels every stored task but does not reset titles already on players' screens.
        activeTitles.values().forEach(TitleTask::cancel);
        activeTitles.clear();
    }
    
    /**
     * Title sequence builder
     */
    public static class TitleSequence {
        String title;
        String subtitle;
        int fadeIn;
        int stay;
        int fadeOut;
        
        public TitleSequence(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
            this.title = title;
            this.subtitle = subtitle;
            this.fadeIn = fadeIn;
            this.stay = stay;
            this.fadeOut = fadeOut;
        }
        
        public static TitleSequence of(String title, String subtitle) {
            // Default timings in ticks: half a second fading in, 3.5 seconds shown, one second
            // fading out.
            return new TitleSequence(title, subtitle, 10, 70, 20);
        }
    }
    
    /**
     * Internal title task handler
     */
    private class TitleTask implements Runnable {
        private final Player player;
        private final Function<Player, String> titleProvider;
        private final Function<Player, String> subtitleProvider;
        private final long intervalTicks;
        private long remainingTicks;
        private MrLibScheduler.MrLibTask task;
        private Runnable onTick;
        
        public TitleTask(Player player, Function<Player, String> titleProvider, 
                        Function<Player, String> subtitleProvider, long intervalTicks, long durationTicks) {
            this.player = player;
            this.titleProvider = titleProvider;
            this.subtitleProvider = subtitleProvider;
            this.intervalTicks = intervalTicks;
            this.remainingTicks = durationTicks;
        }
        
        public void start(JavaPlugin plugin) {
            task = MrLibScheduler.runTaskTimer(plugin, this, 0L, intervalTicks);
        }
        
        @Override
        public void run() {
            // Checked on every run, so a player who logs off ends the task at the next interval,
            // and the entry is removed so finished tasks do not stay in the map.
            if (!player.isOnline() || remainingTicks <= 0) {
                cancel();
                activeTitles.remove(player.getUniqueId());
                return;
            }
            
            String title = titleProvider.apply(player);
            // A null subtitle provider sends an empty subtitle; titleProvider has no such guard,
            // so any started task needs one.
            String subtitle = subtitleProvider != null ? subtitleProvider.apply(player) : "";
            
            player.sendTitle(
                MrLibColors.colorize(title, player),
                MrLibColors.colorize(subtitle, player),
                5, (int)intervalTicks, 5
            );
            
            if (onTick != null) onTick.run();
            
            // Counts down by the interval: with interval 20 and duration 100, titles go out at 0,
            // 20, 40, 60 and 80 ticks, and the sixth run stops. A duration of 50 sends while
            // remaining is 50, 30 and 10.
            remainingTicks -= intervalTicks;
        }
        
        public void cancel() {
            if (task != null) task.cancel();
        }
    }
}
