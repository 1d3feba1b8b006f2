// Stand-in server (stubs/, see README): every scheduler the code uses. Main-thread tasks run when the
// server ticks; async tasks run on a small pool (Bukkit's in ticks, Paper's async one in wall-clock
// time). A disabled plugin cannot schedule.
package standin.server;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class Scheduler implements BukkitScheduler, GlobalRegionScheduler, RegionScheduler, AsyncScheduler {
    private final StandInServer server;
    private final Map<Integer, Task> live = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger(), busy = new AtomicInteger(), threads = new AtomicInteger();
    private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(4, r -> {
        Thread t = new Thread(r, "StandIn async #" + threads.incrementAndGet());
        t.setDaemon(true);
        return t;
    });
    private volatile long tick;

    Scheduler(StandInServer server) { this.server = server; }

    public final class Task implements BukkitTask, ScheduledTask {
        private final int id = ids.incrementAndGet();
        private final Plugin plugin;
        private final Consumer<ScheduledTask> body;
        private final boolean async;
        private final long period;
        private volatile long due;
        private volatile boolean cancelled;
        private volatile Future<?> future;
        private Entity entity;
        private Runnable retired;

        private Task(Plugin plugin, Consumer<ScheduledTask> body, boolean async, long period) {
            if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
            // Bukkit and Paper throw IllegalPluginAccessException here; this stub throws
            // IllegalStateException.
            if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
            this.plugin = plugin; this.body = body; this.async = async; this.period = period;
            live.put(id, this);
        }

        @Override public int getTaskId() { return id; }
        @Override public Plugin getOwner() { return plugin; }
        @Override public boolean isCancelled() { return cancelled; }

        @Override
        public void cancel() {
            cancelled = true;
            live.remove(id);
            if (future != null) future.cancel(false);
        }

        private void run() {
            if (cancelled) return;
            try {
                if (entity != null && !entity.isValid()) {
                    if (retired != null) retired.run();
                } else {
                    body.accept(this);
                }
            } catch (Throwable t) {
                server.getLogger().log(Level.WARNING, "Task #" + id + " for " + plugin.getName() + " generated an exception", t);
            } finally {
                if (period <= 0) live.remove(id);
            }
        }

        private Runnable counted() {
            return () -> {
                busy.incrementAndGet();
                try { run(); } finally { busy.decrementAndGet(); }
            };
        }
    }

    public long currentTick() { return tick; }

    /** Runs the main-thread tasks due this tick (and hands due tick-timed async ones to the pool). */
    public void tick() {
        long now = ++tick;
        List<Task> due = live.values().stream().filter(t -> t.due > 0 && t.due <= now)
                .sorted(Comparator.comparingLong((Task t) -> t.due).thenComparingInt(t -> t.id)).toList();
        for (Task t : due) {
            if (t.cancelled) continue;
            t.due = t.period > 0 ? now + t.period : 0;
            if (t.async) async(t.counted()); else t.run();
        }
    }

    private Task ticks(Plugin p, Consumer<ScheduledTask> body, boolean async, long delay, long period) {
        Task t = new Task(p, body, async, period);
        t.due = tick + Math.max(1, delay);
        return t;
    }

    private static Consumer<ScheduledTask> of(Runnable r) { return t -> r.run(); }

    /** Counted by awaitIdle. */
    Future<?> async(Runnable r) {
        busy.incrementAndGet();
        return pool.submit(() -> {
            try { r.run(); } finally { busy.decrementAndGet(); }
        });
    }

    /** Waits (at most the timeout) until no async work is running or queued. */
    void awaitIdle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (busy.get() > 0 && System.currentTimeMillis() < end) {
            try { Thread.sleep(5); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
        }
    }

    void shutdown() {
        live.values().forEach(Task::cancel);
        pool.shutdownNow();
    }

    // Bukkit
    @Override public BukkitTask runTask(Plugin p, Runnable r) { return ticks(p, of(r), false, 1, 0); }
    @Override public BukkitTask runTaskLater(Plugin p, Runnable r, long delay) { return ticks(p, of(r), false, delay, 0); }
    /**
     * A negative period repeats every tick here, and the async timer below does the same. Bukkit
     * runs such a task once and turns only a zero period into one tick.
     */
    @Override public BukkitTask runTaskTimer(Plugin p, Runnable r, long delay, long period) { return ticks(p, of(r), false, delay, Math.max(1, period)); }
    @Override public BukkitTask runTaskLaterAsynchronously(Plugin p, Runnable r, long delay) { return ticks(p, of(r), true, delay, 0); }
    @Override public BukkitTask runTaskTimerAsynchronously(Plugin p, Runnable r, long delay, long period) { return ticks(p, of(r), true, delay, Math.max(1, period)); }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin p, Runnable r) { return runNow(p, of(r)); }

    @Override
    public void cancelTask(int id) {
        Task t = live.get(id);
        if (t != null) t.cancel();
    }

    public void cancelTasks(Plugin p) { live.values().stream().filter(t -> t.plugin == p).forEach(Task::cancel); }

    // Paper: global region (the main thread here)
    @Override public Task run(Plugin p, Consumer<ScheduledTask> c) { return ticks(p, c, false, 1, 0); }
    /**
     * A delay below one runs next tick here; Paper throws IllegalArgumentException for it.
     */
    @Override public Task runDelayed(Plugin p, Consumer<ScheduledTask> c, long delay) { return ticks(p, c, false, delay, 0); }

    @Override
    public Task runAtFixedRate(Plugin p, Consumer<ScheduledTask> c, long delay, long period) {
        if (delay < 1 || period < 1) throw new IllegalArgumentException("Delay and period ticks may not be < 1");
        return ticks(p, c, false, delay, period);
    }

    // Paper: region of a location (one region here: the main thread)
    @Override public Task run(Plugin p, Location l, Consumer<ScheduledTask> c) { return run(p, c); }
    @Override public Task runDelayed(Plugin p, Location l, Consumer<ScheduledTask> c, long delay) { return runDelayed(p, c, delay); }
    @Override public Task runAtFixedRate(Plugin p, Location l, Consumer<ScheduledTask> c, long delay, long period) { return runAtFixedRate(p, c, delay, period); }

    // Paper: async, wall-clock time
    @Override
    public Task runNow(Plugin p, Consumer<ScheduledTask> c) {
        Task t = new Task(p, c, true, 0);
        t.future = async(t::run);
        return t;
    }

    @Override
    public Task runDelayed(Plugin p, Consumer<ScheduledTask> c, long delay, TimeUnit unit) {
        Task t = new Task(p, c, true, 0);
        t.future = pool.schedule(t.counted(), delay, unit);
        return t;
    }

    @Override
    public Task runAtFixedRate(Plugin p, Consumer<ScheduledTask> c, long delay, long period, TimeUnit unit) {
        Task t = new Task(p, c, true, period);
        t.future = pool.scheduleAtFixedRate(t.counted(), delay, period, unit);
        return t;
    }

    /** Paper: an entity's scheduler; the task runs next tick, or `retired` if the entity is gone by then. */
    public EntityScheduler forEntity(Entity e) {
        return (p, c, retired) -> {
            if (!e.isValid()) return null;
            Task t = new Task(p, c, false, 0);
            t.entity = e;
            t.retired = retired;
            t.due = tick + 1;
            return t;
        };
    }
}
