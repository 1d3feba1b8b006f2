/*
 * Downloads new jars for registered plugins from the Modrinth API into the server's plugins
 * folder. Each plugin is registered by name with a Modrinth slug. updatePlugin fetches that
 * project's version list and pulls a file URL and SHA-512 hash out of the JSON by string search.
 * It downloads to a temporary jar and keeps it only if the hash matches. The current jar is then
 * renamed with a .old suffix and the new one takes the plugin's name. updateAllPlugins does this
 * for each loaded, registered plugin, then deletes every .jar.old file.
 */
package eu.fenvilix.mrlibcore.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class MrLibPluginUpdater {
    
    /**
     * The API base can be replaced by starting the JVM with the mrlibcore.modrinth-url system
     * property; it is read once when the class loads.
     */
    private static final String MODRINTH_API = System.getProperty("mrlibcore.modrinth-url", "https://api.modrinth.com/v2");
    /**
     * Maps plugin name to Modrinth project slug; registering the same name again replaces its
     * slug.
     */
    private static final Map<String, String> REGISTERED_PLUGINS = new HashMap<>();
    
    /**
     * Register a plugin for automatic updates
     */
    public static void registerPlugin(String pluginName, String modrinthSlug) {
        REGISTERED_PLUGINS.put(pluginName, modrinthSlug);
        MrLibConsoleSayer.MrSay_Info("Registered " + pluginName + " for updates (slug: " + modrinthSlug + ")");
    }
    
    /**
     * Get all registered plugins
     */
    public static Map<String, String> getRegisteredPlugins() {
        // Returns a copy, so callers cannot change the registry through the returned map.
        return new HashMap<>(REGISTERED_PLUGINS);
    }
    
    /**
     * Update a single plugin
     */
    public static boolean updatePlugin(String pluginName) {
        String slug = REGISTERED_PLUGINS.get(pluginName);
        if (slug == null) {
            MrLibConsoleSayer.MrSay_Warning("Plugin '" + pluginName + "' is not registered for updates");
            return false;
        }
        
        try {
            // Get version info
            String versionUrl = MODRINTH_API + "/project/" + slug + "/version";
            HttpURLConnection conn = (HttpURLConnection) new URL(versionUrl).openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "MrLibCore/1.0");
            
            // Any status other than 200 ends the update with false before anything is written to
            // disk.
            if (conn.getResponseCode() != 200) {
                MrLibConsoleSayer.MrSay_Error("Failed to fetch version info for " + pluginName);
                return false;
            }
            
            // The body is joined into one string without line breaks for the index-based
            // extractors below; InputStreamReader without a charset uses the platform default.
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            reader.close();
            
            String json = response.toString();
            
            // Parse download URL from JSON
            String downloadUrl = extractDownloadUrl(json);
            
            if (downloadUrl == null) {
                MrLibConsoleSayer.MrSay_Error("Could not find download URL for " + pluginName);
                return false;
            }
            
            String expectedHash = extractSha512(json);
            if (expectedHash == null) {
                MrLibConsoleSayer.MrSay_Error("Could not find file hash for " + pluginName);
                return false;
            }
            
            // Download new version
            File pluginsFolder = new File("plugins");
            File newFile = new File(pluginsFolder, pluginName + "-new.jar");
            
            MrLibConsoleSayer.MrSay_Info("Downloading " + pluginName + "...");
            downloadFile(downloadUrl, newFile);
            
            // The downloaded file is hashed and compared case-insensitively with the published hex
            // string; on a mismatch it is deleted and the installed jar is not touched.
            if (!expectedHash.equalsIgnoreCase(sha512Hex(newFile))) {
                newFile.delete();
                MrLibConsoleSayer.MrSay_Error("Downloaded file for " + pluginName + " does not match the published hash");
                return false;
            }
            
            // Mark old file for deletion
            File oldFile = findPluginJar(pluginName);
            // Renamed to <name>.jar.old rather than deleted; only deleteOldVersions, called from
            // updateAllPlugins, removes such files, so updatePlugin on its own leaves them in
            // place.
            if (oldFile != null && oldFile.exists()) {
                File oldMarked = new File(pluginsFolder, oldFile.getName() + ".old");
                oldFile.renameTo(oldMarked);
                MrLibConsoleSayer.MrSay_Info("Marked old version for deletion: " + oldFile.getName());
            }
            
            // Rename new file
            File finalFile = new File(pluginsFolder, pluginName + ".jar");
            newFile.renameTo(finalFile);
            
            MrLibConsoleSayer.MrSay_Success("Downloaded " + pluginName + " successfully!");
            return true;
            
        } catch (Exception e) {
            MrLibConsoleSayer.MrSay_Error("Failed to update " + pluginName + ": " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Update all registered plugins
     */
    public static int updateAllPlugins() {
        int updated = 0;
        // Only plugins both loaded on the server and registered are updated; a registered name
        // with no loaded plugin is skipped, and names must match getName exactly because
        // containsKey is case-sensitive.
        for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
            String pluginName = plugin.getName();
            if (REGISTERED_PLUGINS.containsKey(pluginName)) {
                if (updatePlugin(pluginName)) {
                    updated++;
                }
            }
        }
        
        // Delete old versions
        deleteOldVersions();
        
        return updated;
    }
    
    private static String extractDownloadUrl(String json) {
        try {
            // Simple JSON parsing for files.url
            int filesIndex = json.indexOf("\"files\"");
            if (filesIndex == -1) return null;
            
            int urlIndex = json.indexOf("\"url\"", filesIndex);
            if (urlIndex == -1) return null;
            
            // Skips the 5-character "url" key and one more character, then takes the next quote as
            // the start of the value: for "url":"x" the offset lands on the value's opening quote
            // and x is returned.
            int startQuote = json.indexOf("\"", urlIndex + 6);
            int endQuote = json.indexOf("\"", startQuote + 1);
            
            // If startQuote is -1 the endQuote search starts from index 0 and can still succeed,
            // so both are checked before substring.
            if (startQuote == -1 || endQuote == -1) return null;
            
            return json.substring(startQuote + 1, endQuote);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    private static String extractSha512(String json) {
        int filesIndex = json.indexOf("\"files\"");
        if (filesIndex == -1) return null;
        
        int hashIndex = json.indexOf("\"sha512\"", filesIndex);
        if (hashIndex == -1) return null;
        
        // Same scheme as extractDownloadUrl, offset by the 8 characters of the "sha512" key, with
        // each quote search checked as soon as it is made.
        int startQuote = json.indexOf("\"", hashIndex + 8);
        if (startQuote == -1) return null;
        int endQuote = json.indexOf("\"", startQuote + 1);
        if (endQuote == -1) return null;
        
        return json.substring(startQuote + 1, endQuote);
    }
    
    /**
     * Streams the file through SHA-512 in 8 KB chunks, so the jar is never held whole in memory,
     * then writes each of the 64 digest bytes as two lowercase hex digits, a 128-character string.
     */
    private static String sha512Hex(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-512");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = in.read(buffer)) != -1) {
                digest.update(buffer, 0, bytesRead);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
    
    private static void downloadFile(String urlStr, File destination) throws IOException {
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestProperty("User-Agent", "MrLibCore/1.0");
        
        // There is no status check here; getInputStream throws an IOException on error responses,
        // which updatePlugin catches. Try-with-resources closes both streams even if copying
        // fails.
        try (InputStream in = conn.getInputStream();
             FileOutputStream out = new FileOutputStream(destination)) {
            
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
        }
    }
    
    private static File findPluginJar(String pluginName) {
        File pluginsFolder = new File("plugins");
        // Skip the freshly downloaded "-new.jar" so it is not marked as the old version
        File[] files = pluginsFolder.listFiles((dir, name) -> 
            name.toLowerCase().startsWith(pluginName.toLowerCase()) && name.endsWith(".jar")
                && !name.equals(pluginName + "-new.jar"));
        
        // When several jars match, the first one listFiles returns is used, and listFiles
        // guarantees no order; a missing plugins folder makes listFiles return null, treated as no
        // match.
        if (files != null && files.length > 0) {
            return files[0];
        }
        return null;
    }
    
    private static void deleteOldVersions() {
        File pluginsFolder = new File("plugins");
        File[] oldFiles = pluginsFolder.listFiles((dir, name) -> name.endsWith(".jar.old"));
        
        if (oldFiles != null) {
            for (File oldFile : oldFiles) {
                if (oldFile.delete()) {
                    MrLibConsoleSayer.MrSay_Info("Deleted old version: " + oldFile.getName());
                }
            }
        }
    }
}
