/*
 * Sends text to a player's action bar, either once or every tick for a set number of ticks. The
 * repeated text is either fixed or recomputed from a per-player function. The outer class keeps at
 * most one repeating ActionBarTask per player UUID. Each public method calls clearTask first, so
 * the previous task is cancelled and dropped before anything new is sent or stored. A task counts
 * down its own ticks and removes itself from the shared map when they run out or the player goes
 * offline.
 */
package eu.fenvilix.mrlibcore.actionbar;

import eu.fenvilix.mrlibcore.scheduler.MrLibScheduler;
import eu.fenvilix.mrlibcore.utils.MrLibColors;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * 📜 Script: MrLibActionBar.java
 * 📚 Description: Action bar messages - one-shot, timed, or dynamic
 */
public class MrLibActionBar {
    private final JavaPlugin plugin;
    /**
     * Holds at most one running task per player; entries leave through clearTask or through the
     * task's own end.
     */
    private final Map<UUID, ActionBarTask> tasks = new HashMap<>();
    
    public MrLibActionBar(JavaPlugin plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Show action bar message (static, no duration)
     */
    public void show(Player player, String message) {
        // Clearing first stops a repeating task from overwriting this one-shot text on the next
        // tick.
        clearTask(player);
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, 
            TextComponent.fromLegacyText(MrLibColors.colorize(message, player)));
    }
    
    /**
     * Show action bar message for specific duration (ticks)
     */
    public void showTicks(Player player, String message, long ticks) {
        clearTask(player);
        ActionBarTask task = new ActionBarTask(player, message, ticks, false);
        tasks.put(player.getUniqueId(), task);
        task.start(plugin);
    }
    
    /**
     * Show action bar message for specific duration (seconds)
     */
    public void showSeconds(Player player, String message, int seconds) {
        // Converts at 20 ticks per second, so 3 seconds gives 60 ticks; the long literal keeps the
        // product in long arithmetic.
        showTicks(player, message, seconds * 20L);
    }
    
    /**
     * Show action bar with dynamic updates (updates every tick)
     */
    public void showDynamic(Player player, Function<Player, String> messageProvider, long durationTicks) {
        clearTask(player);
        ActionBarTask task = new ActionBarTask(player, messageProvider, durationTicks);
        tasks.put(player.getUniqueId(), task);
        task.start(plugin);
    }
    
    /**
     * Clear action bar for player
     */
    public void clear(Player player) {
        clearTask(player);
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, 
            TextComponent.fromLegacyText(""));
    }
    
    /**
     * Clear all action bar tasks
     */
    public void clearAll() {
        // Tasks are stopped, but no blank text is sent, so each player's last message is left in
        // place.
        tasks.values().forEach(ActionBarTask::cancel);
        tasks.clear();
    }
    
    private void clearTask(Player player) {
        ActionBarTask task = tasks.remove(player.getUniqueId());
        if (task != null) {
            task.cancel();
        }
    }
    
    /**
     * Internal task for managing action bar updates
     */
    private class ActionBarTask implements Runnable {
        private final Player player;
        private String staticMessage;
        private Function<Player, String> dynamicMessage;
        /**
         * Drops by one per send: with 60, the text is sent on 60 runs, and the 61st run sees 0 and
         * stops. A start value of 0 or less sends nothing.
         */
        private long remainingTicks;
        private MrLibScheduler.MrLibTask task;
        
        public ActionBarTask(Player player, String message, long ticks, boolean dynamic) {
            this.player = player;
            this.staticMessage = message;
            this.remainingTicks = ticks;
        }
        
        public ActionBarTask(Player player, Function<Player, String> messageProvider, long ticks) {
            this.player = player;
            this.dynamicMessage = messageProvider;
            this.remainingTicks = ticks;
        }
        
        public void start(JavaPlugin plugin) {
            // Passes no delay and a one-tick period, and keeps the handle so cancel can stop it.
            task = MrLibScheduler.runTaskTimer(plugin, this, 0L, 1L); // Update every tick
        }
        
        @Override
        public void run() {
            if (!player.isOnline() || remainingTicks <= 0) {
                cancel();
                tasks.remove(player.getUniqueId());
                return;
            }
            
            // When a provider is set, it takes precedence over the static text and is called again
            // on each run, so it reflects the player's current state.
            String message = dynamicMessage != null ? dynamicMessage.apply(player) : staticMessage;
            player.spigot().sendMessage(ChatMessageType.ACTION_BAR, 
                TextComponent.fromLegacyText(MrLibColors.colorize(message, player)));
            
            remainingTicks--;
        }
        
        public void cancel() {
            // The handle is null only if start was never called, and then there is nothing to
            // stop.
            if (task != null) {
                task.cancel();
            }
        }
    }
}
