/*
 * Collects server metadata and sends it as JSON to a telemetry backend, gated by an acceptance
 * marker file and by a key status the backend reports. init reads the marker and a stored key,
 * verifies or obtains a key over HTTP, and schedules a repeating task that pings once per
 * registered plugin, while accept only writes the marker for the next start. Pings, error reports
 * and shutdown notices share the static serverHash, apiKey, accepted and keyActive state and one
 * HttpClient, and send only when both flags are true and a hash is loaded. Startup reports are a
 * separate path with a shared cooldown that uploads the masked head of the server log and tells
 * the requesting sender the link returned. Payloads are built by string formatting through
 * escapeJson, and responses are read by substring search instead of a JSON parser.
 */
package eu.fenvilix.mrlibcore.stats;

import eu.fenvilix.mrlibcore.MrLibCore;
import eu.fenvilix.mrlibcore.MrLibRegisterPlugin;
import eu.fenvilix.mrlibcore.economy.MrLibEconomy;
import eu.fenvilix.mrlibcore.scheduler.MrLibScheduler;
import eu.fenvilix.mrlibcore.utils.MrLibColors;
import eu.fenvilix.mrlibcore.utils.MrLibConsoleSayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class FenviLixStats {

    /**
     * Read once when the class loads, so changing the mrlibcore.telemetry-url system property
     * later has no effect; every endpoint constant below and the key and startup URLs are built
     * from this value.
     */
    private static final String BASE_URL = System.getProperty("mrlibcore.telemetry-url", "https://dev.telemetry.example");
    private static final String PING_URL = BASE_URL + "/api/analytics/ping";
    private static final String ERROR_URL = BASE_URL + "/api/analytics/report-error";
    private static final String SHUTDOWN_URL = BASE_URL + "/api/analytics/shutdown";
    /**
     * Random UUID string kept in server-id.txt; null until init finds the file or accept generates
     * one, and ping, error and shutdown sends return early while it is null.
     */
    private static String serverHash;
    /**
     * Key read from .statskey and possibly replaced by the backend in init; sent as the X-Api-Key
     * header, with an empty header value when null.
     */
    private static String apiKey;
    /**
     * Starts true and is only ever set to false, by init when the backend reports the key
     * inactive, so one such answer disables sending until the class is loaded again.
     */
    private static boolean keyActive = true;
    
    /**
     * True only when init found server-id.txt; accept writes the file but leaves this false.
     */
    private static boolean accepted = false;
    
    /**
     * Shared by every request in the class; the 10 second limit covers connecting only, not
     * waiting for a response.
     */
    private static final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    /**
     * Must run before the other methods, since it loads the state they check; its key request is
     * sent with the blocking send, so the calling thread waits for the backend reply or a failure.
     */
    public static void init(JavaPlugin plugin) {
        File serverIdFile = new File(plugin.getDataFolder(), "server-id.txt");
        // Only the existence of the file decides acceptance; an empty or unreadable file still
        // sets accepted while leaving serverHash null, which keeps every gated send disabled.
        if (serverIdFile.exists()) {
            accepted = true;
            serverHash = loadServerHash(serverIdFile);
        } else {
             accepted = false;
        }

        // Initialize or Register API Key
        File keyFile = new File(plugin.getDataFolder(), ".statskey");
        // Reuses loadServerHash because it reads any single-line value; a missing key file leaves
        // apiKey null and an empty key is sent.
        if (keyFile.exists()) {
            apiKey = loadServerHash(keyFile);
        }

        // Any exception, including network failure, is swallowed, leaving apiKey as loaded from
        // disk and keyActive true.
        try {
            String json = String.format("{\"key\":\"%s\",\"owner\":\"Plugin Client\"}", escapeJson(apiKey != null ? apiKey : ""));
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(BASE_URL + "/api/key/verify-or-create"))
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))
                    .build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            // Non-2xx answers are ignored entirely, so neither the key nor keyActive changes.
            if (response.statusCode() >= 200 && response.statusCode() < 300) {
                String body = response.body();
                // Matches only this exact text without spaces; a reply formatted as "is_active":
                // false would not disable sending.
                if (body.contains("\"is_active\":false")) {
                    keyActive = false;
                }
                // Takes the first "key" value in the body, saving it over the stored key; a body
                // without it keeps the loaded key unsaved.
                if (body.contains("\"key\"")) {
                    int keyIdx = body.indexOf("\"key\"");
                    // Skips the five characters of "key" with its quotes and finds the value's
                    // opening quote; for {"key":"abc"} keyIdx is 1, the search from 6 finds the
                    // quote at 7, valStart is 8 and valEnd is 11, giving abc.
                    int valStart = body.indexOf("\"", keyIdx + 5) + 1;
                    int valEnd = body.indexOf("\"", valStart);
                    apiKey = body.substring(valStart, valEnd);
                    saveApiKey(keyFile, apiKey);
                }
            }
        } catch (Exception ignored) {
            // API verify / create failed
        }

        // Start periodic ping task for all registered plugins
        // Interval: 300 seconds (5 minutes)
        MrLibScheduler.runTaskTimerAsynchronously(plugin, () -> {
            // Checked on each run rather than once, but accepted only changes in init, so a run
            // sends nothing until a restart after acceptance.
            if (!accepted) {
                return;
            }
            // One ping per registered plugin on each run; sendPing applies the keyActive and
            // serverHash checks itself.
            for (MrLibRegisterPlugin.RegisteredPlugin rp : MrLibRegisterPlugin.getAllPlugins().values()) {
                sendPing(rp);
            }
        }, 200L, 6000L);
    }
    
    /**
     * Reports Accepted only when both flags hold, so an inactive key shows Not Accepted even when
     * the marker file exists.
     */
    public static String getStatusLine() {
        if (accepted && keyActive) {
            return "&7Privacy policy &aAccepted &8| &7Telemetry &aEnabled";
        } else {
            return "&7Privacy policy &cNot Accepted &8| &7Telemetry &cDisabled";
        }
    }
    
    public static boolean isAccepted() {
        return accepted;
    }

    public static String getApiKey() {
        return apiKey;
    }

    /**
     * Sends with the blocking request, one plugin after another, so the caller waits for every
     * reply or failure before shutdown continues.
     */
    public static void shutdown() {
        if (!accepted || !keyActive || serverHash == null) {
            return;
        }
        for (MrLibRegisterPlugin.RegisteredPlugin rp : MrLibRegisterPlugin.getAllPlugins().values()) {
            // Plugins without a slug fall back to their lowercased name, matching the slug
            // sendPing uses for the same plugin.
            String slug = rp.getModrinthSlug();
            if (slug == null || slug.isEmpty()) {
                slug = rp.getName().toLowerCase();
            }
            String json = String.format("{\"plugin_slug\":\"%s\",\"server_hash\":\"%s\"}",
                    escapeJson(slug),
                    escapeJson(serverHash));
            sendPostSync(SHUTDOWN_URL, json);
        }
    }
    
    /**
     * Writes a fresh UUID to server-id.txt and sets serverHash in memory but not accepted, so
     * nothing is sent before the next init; calling it twice before a restart overwrites the file
     * with a new UUID.
     */
    public static void accept(JavaPlugin plugin) {
        if (accepted) return;
        
        // Generate and save server hash
        File serverIdFile = new File(plugin.getDataFolder(), "server-id.txt");
        serverHash = java.util.UUID.randomUUID().toString();
        try {
            if (!plugin.getDataFolder().exists()) {
                plugin.getDataFolder().mkdirs();
            }
            try (PrintWriter pw = new PrintWriter(new FileWriter(serverIdFile))) {
                pw.print(serverHash);
            }
            // Reached only after the write succeeds; an IOException is swallowed with no console
            // message, and serverHash still holds the unsaved UUID.
            MrLibConsoleSayer.MrSay_Success("Privacy policy acknowledged by admin. Telemetry will activate on next restart.");
        } catch (IOException e) {
            // Failed to save server ID for privacy acceptance
        }
    }
    
    /**
     * Returns without printing when already accepted; otherwise prints the notice and writes the
     * marker in the same call.
     */
    public static void printPolicyAndAccept(JavaPlugin plugin) {
        if (accepted) return;
        printPolicyToConsole();
        accept(plugin);
    }
    
    /**
     * Console text only; it always shows the waiting status, as it is reached from
     * printPolicyAndAccept only while accepted is false.
     */
    public static void printPolicyToConsole() {
        MrLibConsoleSayer.MrSay_Clean("");
        MrLibConsoleSayer.MrSay_Clean("&b&lMrLibCore &8» &fPrivacy & Telemetry Notice");
        MrLibConsoleSayer.MrSay_Clean("&7This software transmits technical metadata for optimization and diagnostics.");
        MrLibConsoleSayer.MrSay_Clean("");
        MrLibConsoleSayer.MrSay_Clean("&3&l[01] &bTECHNICAL DATA");
        MrLibConsoleSayer.MrSay_Clean("&8• &7Collected: &fJava/MC versions, OS, CPU cores, TPS, Player count");
        MrLibConsoleSayer.MrSay_Clean("&8• &7Frequency: &fEvery 5 minutes (Critical crashes reported instantly)");
        MrLibConsoleSayer.MrSay_Clean("");
        MrLibConsoleSayer.MrSay_Clean("&3&l[02] &bPRIVACY & SAFETY");
        MrLibConsoleSayer.MrSay_Clean("&8• &7No player names, UUIDs, or IP addresses are collected automatically.");
        MrLibConsoleSayer.MrSay_Clean("&8• &7Player names may appear in logs if you manually send them via our pastebin.");
        MrLibConsoleSayer.MrSay_Clean("&8• &7Data is used exclusively for technical diagnostics.");
        MrLibConsoleSayer.MrSay_Clean("");
        MrLibConsoleSayer.MrSay_Clean("&3&l[03] &bLOG SUBMISSION");
        MrLibConsoleSayer.MrSay_Clean("&8• &7We recommend using &bdev.telemetry.example/paste &7for sharing logs.");
        MrLibConsoleSayer.MrSay_Clean("&8• &7Our pastebin automatically masks all IP addresses before submission.");
        MrLibConsoleSayer.MrSay_Clean("&8• &7Avoid 3rd party sites or raw logs in Discord for better privacy.");
        MrLibConsoleSayer.MrSay_Clean("&8• &7You can request log deletion at any time via Discord.");
        MrLibConsoleSayer.MrSay_Clean("");
        MrLibConsoleSayer.MrSay_Clean("&3&l[04] &bSTATUS & ACCEPTANCE");
        MrLibConsoleSayer.MrSay_Clean("&8• &7Current Status: &c&lNOT SENDING DATA &7(Waiting for approval)");
        MrLibConsoleSayer.MrSay_Clean("&8• &eAcceptance: &fRestarting the server implies agreement with these terms.");
        MrLibConsoleSayer.MrSay_Clean("");
        MrLibConsoleSayer.MrSay_Clean("&bDetailed Policy: &fhttps://dev.telemetry.example/policy");
        MrLibConsoleSayer.MrSay_Clean("");
    }

    /**
     * Same notice as the console version, colorized for chat, with the status block chosen from
     * accepted.
     */
    public static void sendPolicyToPlayer(org.bukkit.entity.Player player) {
        player.sendMessage("");
        player.sendMessage(MrLibColors.colorize("&b&lMrLibCore &8» &fPrivacy & Telemetry Notice"));
        player.sendMessage(MrLibColors.colorize("&7This software transmits technical metadata for optimization and diagnostics."));
        player.sendMessage("");
        player.sendMessage(MrLibColors.colorize("&3&l[01] &bTECHNICAL DATA"));
        player.sendMessage(MrLibColors.colorize("&8• &7Collected: &fJava/MC versions, OS, CPU cores, TPS, Player count"));
        player.sendMessage(MrLibColors.colorize("&8• &7Frequency: &fEvery 5 minutes (Critical crashes reported instantly)"));
        player.sendMessage("");
        player.sendMessage(MrLibColors.colorize("&3&l[02] &bPRIVACY & SAFETY"));
        player.sendMessage(MrLibColors.colorize("&8• &7No player names, UUIDs, or IP addresses are collected automatically."));
        player.sendMessage(MrLibColors.colorize("&8• &7Player names may appear in logs if you manually send them via our pastebin."));
        player.sendMessage(MrLibColors.colorize("&8• &7Data is used exclusively for technical diagnostics."));
        player.sendMessage("");
        player.sendMessage(MrLibColors.colorize("&3&l[03] &bLOG SUBMISSION"));
        player.sendMessage(MrLibColors.colorize("&8• &7We recommend using &bdev.telemetry.example/paste &7for sharing logs."));
        player.sendMessage(MrLibColors.colorize("&8• &7Our pastebin automatically masks all IP addresses before submission."));
        player.sendMessage(MrLibColors.colorize("&8• &7Avoid 3rd party sites or raw logs in Discord for better privacy."));
        player.sendMessage(MrLibColors.colorize("&8• &7You can request log deletion at any time via Discord."));
        player.sendMessage("");
        player.sendMessage(MrLibColors.colorize("&3&l[04] &bSTATUS & ACCEPTANCE"));
        // Decides on accepted alone, so a player sees the active status even when keyActive is
        // false and nothing is being sent.
        if (accepted) {
            player.sendMessage(MrLibColors.colorize("&8• &7Current Status: &a&lACTIVE &7(Sending data)"));
        } else {
            player.sendMessage(MrLibColors.colorize("&8• &7Current Status: &c&lDISABLED &7(Waiting for approval)"));
            player.sendMessage(MrLibColors.colorize("&8• &eAcceptance: &fRestarting the server implies agreement."));
        }
        player.sendMessage("");
        player.sendMessage(MrLibColors.colorize("&bDetailed Policy: &fhttps://dev.telemetry.example/policy"));
        player.sendMessage("");
    }

    /**
     * Returns the first line trimmed, or null when the file is empty, starts with an empty line or
     * cannot be read.
     */
    private static String loadServerHash(File file) {
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line = br.readLine();
            return line != null && !line.isEmpty() ? line.trim() : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Creates the parent folder first because FileWriter fails when it is missing; write errors
     * are swallowed, so the key then lives only in memory.
     */
    private static void saveApiKey(File file, String key) {
        try {
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            try (PrintWriter pw = new PrintWriter(new FileWriter(file))) {
                pw.print(key);
            }
        } catch (IOException ignored) {}
    }

    /**
     * Public, so it can be called outside the timer; it applies the same gates and returns
     * silently when they fail.
     */
    public static void sendPing(MrLibRegisterPlugin.RegisteredPlugin plugin) {
        if (!accepted || !keyActive || serverHash == null || serverHash.isEmpty()) {
            return;
        }

        String modrinthSlug = plugin.getModrinthSlug();
        if (modrinthSlug == null || modrinthSlug.isEmpty()) {
            modrinthSlug = plugin.getName().toLowerCase();
        }

        // Get server info
        String mcVersion = Bukkit.getBukkitVersion().split("-")[0];
        // Collected on every call rather than cached, so each ping reflects the current player
        // count and TPS.
        String javaVersion = System.getProperty("java.version");
        int players = Bukkit.getOnlinePlayers().size();
        String pluginVersion = plugin.getVersion();
        String serverType = Bukkit.getName(); // Server implementation name
        int coreCount = Runtime.getRuntime().availableProcessors();
        double tps = getTPS();

        // Numbers are written bare and strings quoted through escapeJson; TPS is rounded to two
        // decimals, e.g. 19.987 becomes 19.99.
        String json = String.format("{\"plugin_slug\":\"%s\",\"server_hash\":\"%s\",\"players\":%d,\"java_version\":\"%s\",\"mc_version\":\"%s\",\"plugin_version\":\"%s\",\"server_type\":\"%s\",\"core_count\":%d,\"tps\":%.2f}",
                escapeJson(modrinthSlug),
                escapeJson(serverHash),
                players,
                escapeJson(javaVersion),
                escapeJson(mcVersion),
                escapeJson(pluginVersion),
                escapeJson(serverType),
                coreCount,
                tps);

        // Fire-and-forget: the method returns before the request completes, and failures are
        // swallowed.
        sendPost(PING_URL, json);
    }

    /**
     * The payload carries no server hash, but the method still returns early when serverHash is
     * null.
     */
    public static void reportError(String modrinthSlug, Throwable throwable, String additionalMessage) {
        if (!accepted || !keyActive || serverHash == null) {
            return;
        }

        // Extract full stack trace
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        String stackTrace = sw.toString();

        String mcVersion = Bukkit.getBukkitVersion().split("-")[0];
        String javaVersion = System.getProperty("java.version");
        // The additional message replaces the exception text when given; either way the stack
        // trace is sent separately.
        String rawMessage = additionalMessage != null ? additionalMessage : throwable.toString();
        String safeMessage = maskPrivateInfo(rawMessage);
        String safeStackTrace = maskPrivateInfo(stackTrace);

        // Resolve plugin version
        String pluginVersion = "unknown";
        // A slug not found in the registry, or a null slug, leaves the version as unknown;
        // escapeJson turns a null slug into an empty string.
        MrLibRegisterPlugin.RegisteredPlugin plugin = MrLibRegisterPlugin.getPluginBySlug(modrinthSlug);
        if (plugin != null) {
            pluginVersion = plugin.getVersion();
        }

        String json = String.format("{\"plugin_slug\":\"%s\",\"message\":\"%s\",\"stack_trace\":\"%s\",\"java_version\":\"%s\",\"plugin_version\":\"%s\",\"mc_version\":\"%s\"}",
                escapeJson(modrinthSlug),
                escapeJson(safeMessage),
                escapeJson(safeStackTrace),
                escapeJson(javaVersion),
                escapeJson(pluginVersion),
                escapeJson(mcVersion));

        sendPost(ERROR_URL, json);
    }

    private static String maskPrivateInfo(String text) {
        if (text == null) return null;
        // Mask IPv4 addresses
        text = text.replaceAll("\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b", "// PRIVATE INFORMATION //");
        // Mask Windows user directories
        text = text.replaceAll("(?i)[A-Z]:\\\\Users\\\\[^\\\\\\s]+", "// PRIVATE INFORMATION //");
        // Mask Linux user directories
        text = text.replaceAll("/home/[^/\\s]+", "// PRIVATE INFORMATION //");
        // Mask macOS user directories
        text = text.replaceAll("/Users/[^/\\s]+", "// PRIVATE INFORMATION //");
        // The IPv4 pattern accepts any one to three digits per part, so version strings shaped
        // like four numbers are masked as well.
        return text;
    }

    /**
     * Retrieves the TPS, falling back to the internal server field and then to 20.0.
     */
    private static double getTPS() {
        // Catching Throwable also covers the NoSuchMethodError thrown when the running server API
        // has no getTPS method.
        try {
            return Bukkit.getTPS()[0];
        } catch (Throwable t) {
            // Reflection path: calls the server object's getServer method and reads the public
            // recentTps array from the result, taking its first entry.
            try {
                // Try CraftBukkit internal field
                Object server = Bukkit.getServer().getClass().getDeclaredMethod("getServer").invoke(Bukkit.getServer());
                Field tpsField = server.getClass().getField("recentTps");
                double[] tps = (double[]) tpsField.get(server);
                return tps[0];
            } catch (Throwable ignored) {
                return 20.0; // Default safe value
            }
        }
    }

    /**
     * Backslashes are doubled first so the backslashes added by the later replacements are not
     * doubled again; e.g. a"b becomes a\"b. Null becomes an empty string.
     */
    private static String escapeJson(String str) {
        if (str == null) return "";
        return str.replace("\\", "\\\\")
                  .replace("\"", "\\\"")
                  .replace("\b", "\\b")
                  .replace("\f", "\\f")
                  .replace("\n", "\\n")
                  .replace("\r", "\\r")
                  .replace("\t", "\\t");
    }

    /**
     * Blocking variant used only at shutdown; it discards the response and swallows every
     * exception.
     */
    private static void sendPostSync(String url, String json) {
        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .header("User-Agent", "MrLibCore-Telemetry")
                    .header("X-Api-Key", apiKey != null ? apiKey : "")
                    .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))
                    .build();
            client.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (Exception ignored) {
            // API call failed
        }
    }

    /**
     * Returns as soon as the request is handed to the client; the status check and failure handler
     * do nothing, so the caller never learns the outcome.
     */
    private static void sendPost(String url, String json) {
        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .header("User-Agent", "MrLibCore-Telemetry")
                    .header("X-Api-Key", apiKey != null ? apiKey : "")
                    .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))
                    .build();
            
            client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                    .thenAccept(response -> {
                        if (response.statusCode() >= 400) {
                            // API call responded with error
                        }
                    })
                    .exceptionally(ex -> {
                        // API call asynchronous failure
                        return null;
                    });
        } catch (Exception e) {
            // Building the request failed
        }
    }

    /**
     * Asynchronously generates and sends a startup report for the given plugin slug.
     */
    public static void executeStartupReport(String slug, org.bukkit.command.CommandSender sender) {
        // Convenience overload with no ticket id, so the payload omits the ticket_id field.
        executeStartupReport(slug, null, sender);
    }

    /**
     * Shared by every caller and slug, so one report starts the cooldown for all senders; zero
     * lets the first call through.
     */
    private static long lastReportTime = 0;

    /**
     * Does not check accepted or keyActive, so the report is sent even before acceptance, with an
     * empty server_hash when no hash is loaded.
     */
    public static void executeStartupReport(String slug, String ticketId, org.bukkit.command.CommandSender sender) {
        long now = System.currentTimeMillis();
        if (now - lastReportTime < 5 * 60 * 1000L) { // 5 minutes cooldown
            // Remaining wait in whole seconds, rounded down; with the last report 60000 ms ago
            // this gives (300000 - 60000) / 1000 = 240.
            long secondsLeft = (5 * 60 * 1000L - (now - lastReportTime)) / 1000L;
            sender.sendMessage(org.bukkit.ChatColor.RED + "Please wait " + secondsLeft + " seconds before generating another report.");
            return;
        }
        // Set before the async work starts, so a report that later fails still uses up the
        // cooldown.
        lastReportTime = now;

        sender.sendMessage(MrLibColors.colorize("&aGenerating startup report..."));

        // Execute asynchronously
        MrLibScheduler.runTaskAsynchronously(MrLibCore.getInstance(), () -> {
            // Any exception in gathering or building is reported to the sender; network errors are
            // handled in sendReportStartupPost.
            try {
                String version = MrLibCore.getInstance().getDescription().getVersion();
                String javaVer = System.getProperty("java.version");
                String pluginVersion = "unknown";
                
                // Find the plugin version to send to backend
                org.bukkit.plugin.Plugin foundPlugin = Bukkit.getPluginManager().getPlugin(slug);
                // The server plugin manager is asked first; the registry lookup by slug is used
                // only when no plugin has that exact name.
                if (foundPlugin != null) {
                    pluginVersion = foundPlugin.getDescription().getVersion();
                } else {
                    MrLibRegisterPlugin.RegisteredPlugin rp = MrLibRegisterPlugin.getPluginBySlug(slug);
                    if (rp != null) {
                        pluginVersion = rp.getVersion();
                    }
                }

                // Gather our hooked plugins
                java.util.List<String> ourPlugins = new java.util.ArrayList<>();
                // A plugin is listed only when it matches the name prefix or author test and is
                // also registered under its name in MrLibRegisterPlugin.
                for (org.bukkit.plugin.Plugin p : Bukkit.getPluginManager().getPlugins()) {
                    boolean isMrClient = p.getName().startsWith("Mr") || 
                                         (p.getDescription().getAuthors() != null && 
                                          (p.getDescription().getAuthors().contains("PluginAuthor") || p.getDescription().getAuthors().contains("_PluginAuthor_")));
                    if (isMrClient) {
                        if (MrLibRegisterPlugin.getPlugin(p.getName()) != null) {
                            ourPlugins.add(p.getName());
                        }
                    }
                }

                // Gather other hooked plugins
                java.util.List<String> otherPlugins = new java.util.ArrayList<>();
                // Lists the names of every economy type MrLibEconomy reports as enabled.
                for (MrLibEconomy.EconomyType type : MrLibEconomy.EconomyType.values()) {
                    if (MrLibEconomy.isEnabled(type)) {
                        otherPlugins.add(type.name());
                    }
                }

                // Builds a JSON string array by hand, putting a comma after every element but the
                // last; two names give ["A","B"] and an empty list gives [].
                StringBuilder ourPlugsJson = new StringBuilder("[");
                for (int i = 0; i < ourPlugins.size(); i++) {
                    ourPlugsJson.append("\"").append(escapeJson(ourPlugins.get(i))).append("\"");
                    if (i < ourPlugins.size() - 1) ourPlugsJson.append(",");
                }
                ourPlugsJson.append("]");

                StringBuilder otherPlugsJson = new StringBuilder("[");
                for (int i = 0; i < otherPlugins.size(); i++) {
                    otherPlugsJson.append("\"").append(escapeJson(otherPlugins.get(i))).append("\"");
                    if (i < otherPlugins.size() - 1) otherPlugsJson.append(",");
                }
                otherPlugsJson.append("]");

                // Read the first 2000 lines of latest.log
                String logText = readStartupLog();
                // Masking runs on the whole text, so the not-found and read-failure messages pass
                // through it and are sent as the log too.
                String maskedLog = maskPrivateInfo(logText);

                // Send JSON payload to the analytics backend
                String ticketPart = (ticketId != null && !ticketId.isEmpty()) ? String.format(",\"ticket_id\":\"%s\"", escapeJson(ticketId)) : "";
                // The arrays are inserted raw because their elements were escaped when built;
                // ticketPart brings its own leading comma and sits just before the closing brace.
                String json = String.format("{\"plugin_slug\":\"%s\",\"server_hash\":\"%s\",\"mrlibcore_version\":\"%s\",\"plugin_version\":\"%s\",\"java_version\":\"%s\",\"hooked_our_plugins\":%s,\"hooked_other_plugins\":%s,\"startup_log\":\"%s\"%s}",
                        escapeJson(slug),
                        escapeJson(serverHash != null ? serverHash : ""),
                        escapeJson(version),
                        escapeJson(pluginVersion),
                        escapeJson(javaVer),
                        ourPlugsJson.toString(),
                        otherPlugsJson.toString(),
                        escapeJson(maskedLog),
                        ticketPart);

                // Hands the sender to the request so the outcome can be reported once the reply
                // arrives, after this task has finished.
                sendReportStartupPost(BASE_URL + "/api/analytics/report-startup", json, sender);

            } catch (Exception ex) {
                sender.sendMessage(MrLibColors.colorize("&cFailed to generate report: " + ex.getMessage()));
            }
        });
    }

    /**
     * The path is relative to the process working directory; when the file is missing or
     * unreadable a message string is returned in place of the log.
     */
    private static String readStartupLog() {
        File logFile = new File("logs/latest.log");
        if (!logFile.exists()) {
            return "latest.log not found";
        }
        // Each line gets a newline appended, so the result ends with one; the loop stops after
        // 2000 lines, even though the line after the last is still read and dropped.
        StringBuilder sb = new StringBuilder();
        try (java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(new java.io.FileInputStream(logFile), java.nio.charset.StandardCharsets.UTF_8))) {
            String line;
            int count = 0;
            // Only the first 2000 lines are read
            while ((line = br.readLine()) != null && count < 2000) {
                sb.append(line).append("\n");
                count++;
            }
        } catch (Exception e) {
            // Keeps any lines already read out of the result, returning only the error message.
            return "Failed to read log: " + e.getMessage();
        }
        return sb.toString();
    }

    /**
     * Unlike sendPost, this reports every outcome to the sender: success with the extracted URL,
     * the HTTP status on failure, or the network error.
     */
    private static void sendReportStartupPost(String url, String json, org.bukkit.command.CommandSender sender) {
        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .header("User-Agent", "MrLibCore-Telemetry")
                    .header("X-Api-Key", apiKey != null ? apiKey : "")
                    .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))
                    .build();
            
            // The callbacks run when the response arrives, on the HTTP client's threads, not on
            // the scheduler task that started the request.
            client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                    .thenAccept(response -> {
                        String body = response.body();
                        if (response.statusCode() >= 200 && response.statusCode() < 300) {
                            // A 2xx reply with an unrecognised body still counts as success,
                            // showing the trimmed body as the URL.
                            String pasteUrl = extractUrlFromBody(body);
                            sender.sendMessage(MrLibColors.colorize("&a✓ Startup report sent successfully to analytics!"));
                            sender.sendMessage(MrLibColors.colorize("&bURL: &f" + pasteUrl));
                            sender.sendMessage(MrLibColors.colorize("&7&o(Ownership expires in 3 minutes if unclaimed)"));
                        } else {
                            sender.sendMessage(MrLibColors.colorize("&cFailed to send report: Status " + response.statusCode()));
                        }
                    })
                    .exceptionally(ex -> {
                        sender.sendMessage(MrLibColors.colorize("&cNetwork error sending report: " + ex.getMessage()));
                        return null;
                    });
        } catch (Exception ex) {
            sender.sendMessage(MrLibColors.colorize("&cFailed to build report request: " + ex.getMessage()));
        }
    }

    /**
     * Tries, in order: an empty body gives the base paste page, a body starting with http is used
     * as is, then a "url" field, then an "id" field, and finally the trimmed body.
     */
    private static String extractUrlFromBody(String body) {
        if (body == null || body.trim().isEmpty()) {
            return BASE_URL + "/paste";
        }
        // Only a body starting with http is accepted here; leading whitespace skips this branch,
        // though the trimmed body is still returned at the end.
        if (body.startsWith("http")) {
            return body.trim();
        }
        try {
            if (body.contains("\"url\"")) {
                int idx = body.indexOf("\"url\"");
                // Adding 5 skips the "url" token with its quotes; a missing quote makes indexOf
                // return -1, the substring call throws, and the catch falls through to the raw
                // body.
                int start = body.indexOf("\"", idx + 5) + 1;
                int end = body.indexOf("\"", start);
                return body.substring(start, end).replace("\\/", "/");
            }
            // Builds the link from the id, so {"id":"xyz"} becomes BASE_URL/paste/xyz; adding 4
            // skips the four characters of "id" with its quotes.
            if (body.contains("\"id\"")) {
                int idx = body.indexOf("\"id\"");
                int start = body.indexOf("\"", idx + 4) + 1;
                int end = body.indexOf("\"", start);
                String id = body.substring(start, end);
                return BASE_URL + "/paste/" + id;
            }
        } catch (Exception ignored) {
        }
        // Reached when neither field is present or parsing threw, so the sender is shown the raw
        // reply text.
        return body.trim();
    }
}
