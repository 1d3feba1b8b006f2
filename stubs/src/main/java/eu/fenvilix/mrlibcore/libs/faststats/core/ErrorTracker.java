// Stand-in for FastStats (stubs/, see README): keeps tracked errors until the next submission.
package eu.fenvilix.mrlibcore.libs.faststats.core;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;

public final class ErrorTracker {
    private final List<Throwable> errors = new ArrayList<>();

    private ErrorTracker() {}

    public static ErrorTracker contextAware() { return new ErrorTracker(); }

    public void trackError(Throwable error) {
        synchronized (errors) { errors.add(error); }
        String line = "[FastStats] tracked error: " + error;
        if (Bukkit.getServer() != null) Bukkit.getLogger().warning(line); else System.err.println(line);
    }

    /** The errors tracked since the last call. */
    public List<String> drain() {
        synchronized (errors) {
            List<String> out = errors.stream().map(String::valueOf).toList();
            errors.clear();
            return out;
        }
    }
}
