// Stand-in for FastStats (stubs/, see README): keeps its token, metrics and error tracker and logs what
// it would submit: first 100 ticks after ready(), then every 30 minutes, until shutdown().
package eu.fenvilix.mrlibcore.libs.faststats.bukkit;

import eu.fenvilix.mrlibcore.libs.faststats.core.ErrorTracker;
import eu.fenvilix.mrlibcore.libs.faststats.core.data.Metric;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public final class BukkitMetrics {
    private final Plugin plugin;
    private final String token;
    private final ErrorTracker tracker;
    private final List<Metric> metrics;
    private BukkitTask task;

    private BukkitMetrics(Plugin plugin, Factory f) {
        this.plugin = plugin;
        this.token = f.token;
        this.tracker = f.tracker;
        this.metrics = List.copyOf(f.metrics);
    }

    public static Factory factory() { return new Factory(); }

    public static final class Factory {
        private final List<Metric> metrics = new ArrayList<>();
        private String token;
        private ErrorTracker tracker;

        public Factory token(String token) { this.token = token; return this; }
        public Factory errorTracker(ErrorTracker tracker) { this.tracker = tracker; return this; }
        public Factory addMetric(Metric metric) { metrics.add(metric); return this; }
        public BukkitMetrics create(Plugin plugin) { return new BukkitMetrics(plugin, this); }
    }

    public String getToken() { return token; }

    public synchronized void ready() {
        if (task == null) task = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::submit, 100, 30 * 60 * 20);
    }

    /** Builds one submission (metric name → value, "errors" → tracked errors) and logs it. */
    public Map<String, Object> submit() {
        Map<String, Object> data = new LinkedHashMap<>();
        for (Metric m : metrics) {
            Object v = m.getValue();
            data.put(m.getName(), v);
            plugin.getLogger().info("[FastStats] " + m.getName() + ": " + v);
        }
        List<String> errors = tracker == null ? List.of() : tracker.drain();
        for (String e : errors) plugin.getLogger().info("[FastStats] error: " + e);
        data.put("errors", errors);
        return data;
    }

    public synchronized void shutdown() {
        if (task != null) task.cancel();
        task = null;
    }
}
