/*
 * Fetches the newest stable and dev version strings over HTTP on an async task, then hands each
 * result to a callback on the main thread. checkAndPrintVersion starts both fetches at once,
 * stores the results in the plugin registry, and logs how the stable version compares with the
 * installed one. The two callbacks may arrive in either order.
 */
package eu.fenvilix.mrlibcore.utils;

import eu.fenvilix.mrlibcore.MrLibRegisterPlugin;
import eu.fenvilix.mrlibcore.scheduler.MrLibScheduler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.Consumer;

import org.bukkit.plugin.java.JavaPlugin;

public class MrLibUpdateChecker {

    private final JavaPlugin plugin;
    private final String modrinthSlug;

    public MrLibUpdateChecker(JavaPlugin plugin, String modrinthSlug) {
        this.plugin = plugin;
        this.modrinthSlug = modrinthSlug;
    }

    /**
     * Instance shortcut that reuses the plugin and slug given to the constructor.
     */
    public void fetchLatestVersion(Consumer<String> callback) {
        fetchLatestVersion(plugin, modrinthSlug, callback);
    }

    public static void fetchLatestVersion(JavaPlugin plugin, String modrinthSlug, Consumer<String> callback) {
        MrLibScheduler.runTaskAsynchronously(plugin, () -> {
            try {
                // The API base can be overridden with the mrlibcore.modrinth-url system property.
                // For slug "foo", the default base yields ".../v2/project/foo/version".
                URL url = new URL(System.getProperty("mrlibcore.modrinth-url", "https://api.modrinth.com/v2") + "/project/" + modrinthSlug + "/version");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("User-Agent", plugin.getName());
                // Three-second limits stop a slow server from holding the async task indefinitely.
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(3000);

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                // Only the first line is read, so the JSON must arrive on one line. The first
                // "version_number" found is taken.
                String inputLine = reader.readLine();
                reader.close();

                if (inputLine != null && inputLine.contains("version_number")) {
                    String[] parts = inputLine.split("\"version_number\":\"");
                    // For a line like [{"version_number":"1.2.0",...], parts[1] starts with
                    // 1.2.0", and splitting on the quote leaves "1.2.0".
                    String version = parts[1].split("\"")[0];
                    // If the plugin was disabled during the request, the callback is dropped
                    // rather than scheduled.
                    if (plugin.isEnabled()) {
                        MrLibScheduler.runTask(plugin, () -> callback.accept(version));
                    }
                }
            } catch (Exception e) {
                // On failure, this method only logs and never calls the callback.
                MrLibConsoleSayer.MrSay_Error("Update check failed for " + plugin.getName() + ": " + e.getMessage());
            }
        });
    }

    public static void fetchDevVersion(JavaPlugin plugin, String modrinthSlug, Consumer<String> callback) {
        MrLibScheduler.runTaskAsynchronously(plugin, () -> {
            try {
                // The slug is appended straight after the base, so an overriding
                // mrlibcore.updates-url must end with "/".
                URL url = new URL(System.getProperty("mrlibcore.updates-url", "https://dev.updates.example/api/addons/") + modrinthSlug + "/latest-dev");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("User-Agent", plugin.getName());
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(3000);

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String inputLine = reader.readLine();
                reader.close();

                if (inputLine != null) {
                    // Any reply containing the marker becomes exactly "DONT-EXIST". Otherwise the
                    // raw first line is passed on unchanged.
                    String result = inputLine.contains("DONT-EXIST") ? "DONT-EXIST" : inputLine;
                    if (plugin.isEnabled()) {
                        MrLibScheduler.runTask(plugin, () -> callback.accept(result));
                    }
                }
            } catch (Exception e) {
                // Callers therefore get "DONT-EXIST" both for an absent dev build and for a
                // network or read error.
                if (plugin.isEnabled()) {
                    MrLibScheduler.runTask(plugin, () -> callback.accept("DONT-EXIST")); // Fallback for errors
                }
            }
        });
    }

    public static void checkAndPrintVersion(JavaPlugin plugin, String modrinthSlug) {
        fetchLatestVersion(plugin, modrinthSlug, latest -> {
            String current = plugin.getDescription().getVersion();
            
            // Record the latest stable version in the plugin registry
            MrLibRegisterPlugin.RegisteredPlugin reg = MrLibRegisterPlugin.getPlugin(plugin.getName());
            // Unregistered plugins get no stored version, but the comparison below is still
            // logged.
            if (reg != null) {
                reg.setLatestStableVersion(latest);
            }

            // This is plain string equality, so a locally newer or differently formatted version
            // also reports an update.
            if (!current.equals(latest)) {
                MrLibConsoleSayer.MrSay_Info("[" + plugin.getName() + "] Update available! Current: " + current + ", Latest: " + latest);
                MrLibConsoleSayer.MrSay_Info("[" + plugin.getName() + "] Download: https://modrinth.com/plugin/" + modrinthSlug);
            } else {
                MrLibConsoleSayer.MrSay_Success("[" + plugin.getName() + "] Version " + current + " is up to date!");
            }
        });

        // The dev result, which may be "DONT-EXIST", is only recorded and is not logged.
        fetchDevVersion(plugin, modrinthSlug, devVersion -> {
            // Record the latest dev version in the plugin registry
            MrLibRegisterPlugin.RegisteredPlugin reg = MrLibRegisterPlugin.getPlugin(plugin.getName());
            if (reg != null) {
                reg.setLatestDevVersion(devVersion);
            }
        });
    }
}
