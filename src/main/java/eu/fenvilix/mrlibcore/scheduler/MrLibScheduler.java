/*
 * Hides the difference between the Bukkit scheduler and Folia's region-based schedulers behind one
 * set of static methods. Folia is detected once, when the class loads, and every method branches
 * on that flag. On Folia a call goes to the global, async, region or entity scheduler. Otherwise
 * it goes to the single server scheduler. Each result is wrapped in an MrLibTask so callers can
 * cancel or poll a task the same way on both platforms, and tick arguments are converted or
 * clamped where a Folia call needs other units or ranges.
 */
package eu.fenvilix.mrlibcore.scheduler;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public class MrLibScheduler {
    
    /**
     * Fixed for the JVM's lifetime and set by the static block below, so the platform is probed
     * once rather than on every scheduling call.
     */
    private static final boolean IS_FOLIA;
    
    static {
        IS_FOLIA = isFolia();
    }
    
    /**
     * Detects Folia by whether one of its server classes is on the classpath; a
     * ClassNotFoundException means the server is not Folia.
     */
    private static boolean isFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
    
    // Unified task interface
    public interface MrLibTask {
        void cancel();
        boolean isCancelled();
        int getTaskId();
    }
    
    // Bukkit scheduler implementation
    private static class BukkitMrLibTask implements MrLibTask {
        private final BukkitTask task;
        
        public BukkitMrLibTask(BukkitTask task) {
            this.task = task;
        }
        
        @Override
        public void cancel() {
            task.cancel();
        }
        
        @Override
        public boolean isCancelled() {
            return task.isCancelled();
        }
        
        @Override
        public int getTaskId() {
            return task.getTaskId();
        }
    }
    
    // Folia scheduler implementation
    private static class FoliaMrLibTask implements MrLibTask {
        private final ScheduledTask task;
        
        public FoliaMrLibTask(ScheduledTask task) {
            this.task = task;
        }
        
        @Override
        public void cancel() {
            task.cancel();
        }
        
        @Override
        public boolean isCancelled() {
            return task.isCancelled();
        }
        
        @Override
        public int getTaskId() {
            return -1; // Folia doesn't use task IDs
        }
    }
    
    /**
     * Run task on the main thread (global region on Folia)
     */
    public static MrLibTask runTask(Plugin plugin, Runnable task) {
        if (IS_FOLIA) {
            // Folia schedulers pass a ScheduledTask to a Consumer, so the lambda drops that
            // argument and the same Runnable works on both paths.
            return new FoliaMrLibTask(Bukkit.getGlobalRegionScheduler().run(plugin, t -> task.run()));
        } else {
            return new BukkitMrLibTask(Bukkit.getScheduler().runTask(plugin, task));
        }
    }
    
    /**
     * Run task async
     */
    public static MrLibTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        if (IS_FOLIA) {
            return new FoliaMrLibTask(Bukkit.getAsyncScheduler().runNow(plugin, t -> task.run()));
        } else {
            return new BukkitMrLibTask(Bukkit.getScheduler().runTaskAsynchronously(plugin, task));
        }
    }
    
    /**
     * Run task later
     */
    public static MrLibTask runTaskLater(Plugin plugin, Runnable task, long delayTicks) {
        if (IS_FOLIA) {
            return new FoliaMrLibTask(Bukkit.getGlobalRegionScheduler().runDelayed(plugin, t -> task.run(), delayTicks));
        } else {
            return new BukkitMrLibTask(Bukkit.getScheduler().runTaskLater(plugin, task, delayTicks));
        }
    }
    
    /**
     * Run task later async
     */
    public static MrLibTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delayTicks) {
        if (IS_FOLIA) {
            // Folia's async scheduler takes wall-clock time, so ticks are converted at 50 ms each,
            // the length of a tick at 20 ticks per second: a delay of 40 ticks becomes 2000 ms.
            return new FoliaMrLibTask(Bukkit.getAsyncScheduler().runDelayed(plugin, t -> task.run(), 
                    delayTicks * 50, TimeUnit.MILLISECONDS));
        } else {
            return new BukkitMrLibTask(Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, task, delayTicks));
        }
    }
    
    /**
     * Run task timer
     */
    public static MrLibTask runTaskTimer(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        if (IS_FOLIA) {
            // A delay below 1, such as 0, is raised to 1 tick on the Folia path, so the first run
            // waits one tick; the Bukkit path passes the delay unchanged.
            return new FoliaMrLibTask(Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, t -> task.run(), 
                    delayTicks < 1 ? 1 : delayTicks, periodTicks));
        } else {
            return new BukkitMrLibTask(Bukkit.getScheduler().runTaskTimer(plugin, task, delayTicks, periodTicks));
        }
    }
    
    /**
     * Run task timer async
     */
    public static MrLibTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        if (IS_FOLIA) {
            // Delay and period are both converted at 50 ms per tick with no clamping, so a period
            // of 20 ticks becomes 1000 ms and a delay of 0 stays 0.
            return new FoliaMrLibTask(Bukkit.getAsyncScheduler().runAtFixedRate(plugin, t -> task.run(), 
                    delayTicks * 50, periodTicks * 50, TimeUnit.MILLISECONDS));
        } else {
            return new BukkitMrLibTask(Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, task, delayTicks, periodTicks));
        }
    }
    
    /**
     * Run task for region (Folia-specific location scheduler)
     */
    public static MrLibTask runTaskForRegion(Plugin plugin, Location location, Runnable task) {
        if (IS_FOLIA) {
            return new FoliaMrLibTask(Bukkit.getRegionScheduler().run(plugin, location, t -> task.run()));
        } else {
            // Without Folia there are no regions, so the location is not used and the task runs on
            // the main thread exactly as runTask would.
            return new BukkitMrLibTask(Bukkit.getScheduler().runTask(plugin, task));
        }
    }
    
    /**
     * Run task for region later (Folia-specific location scheduler)
     */
    public static MrLibTask runTaskLaterForRegion(Plugin plugin, Location location, 
                                                   Runnable task, long delayTicks) {
        if (IS_FOLIA) {
            return new FoliaMrLibTask(Bukkit.getRegionScheduler().runDelayed(plugin, location, t -> task.run(), delayTicks));
        } else {
            return new BukkitMrLibTask(Bukkit.getScheduler().runTaskLater(plugin, task, delayTicks));
        }
    }
    
    /**
     * Run task timer for region (Folia-specific location scheduler)
     */
    public static MrLibTask runTaskTimerForRegion(Plugin plugin, Location location, 
                                                   Runnable task, long delayTicks, long periodTicks) {
        if (IS_FOLIA) {
            // Same clamp to at least 1 tick as runTaskTimer, applied only on the Folia path.
            return new FoliaMrLibTask(Bukkit.getRegionScheduler().runAtFixedRate(plugin, location, t -> task.run(), 
                    delayTicks < 1 ? 1 : delayTicks, periodTicks));
        } else {
            return new BukkitMrLibTask(Bukkit.getScheduler().runTaskTimer(plugin, task, delayTicks, periodTicks));
        }
    }
    
    /**
     * Run task for entity (Folia-specific entity scheduler)
     */
    public static MrLibTask runTaskForEntity(Plugin plugin, Entity entity, 
                                              Runnable task, Runnable retired) {
        if (IS_FOLIA) {
            // On Folia the task runs on the entity's scheduler, which is also given the retired
            // callback; on the Bukkit path neither the entity nor retired is used, so retired
            // never runs there.
            return new FoliaMrLibTask(entity.getScheduler().run(plugin, t -> task.run(), retired));
        } else {
            return new BukkitMrLibTask(Bukkit.getScheduler().runTask(plugin, task));
        }
    }
}
