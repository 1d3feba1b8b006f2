/*
 * Starts one test server with five caller plugins for the whole class and registers them through
 * MrLibRegisterPlugin. Files written under web/configs/<lower-case plugin name> are what
 * registration downloads, as the assertions show, and results are read back from plugins/<name>.
 * Log text is cut from logs/latest.log at a mark, so each check sees only its own registration's
 * lines.
 */
package eu.fenvilix.mrlibcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.fenvilix.mrlibcore.config.MrLibConfigDownloader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.server.StandInServer;

/** Remote configs: listing, each plugin's rules, merges, conversion, defaults, reload and forceDownload. */
class ConfigDownloadTest {

    /**
     * Each nested class becomes a plugin found under its simple class name.
     */
    public static class Plain extends StandIn.Caller {
    }

    public static class MrUltimateShop extends StandIn.Caller {
        /**
         * Logs "reloaded", which the shop test uses to see that registration called this method.
         */
        public void reloadConfiguration() {
            getLogger().info("reloaded");
        }
    }

    public static class MrUltimateJobs extends StandIn.Caller {
    }

    public static class MrUltimateFishing extends StandIn.Caller {
    }

    public static class MrSellChests extends StandIn.Caller {
    }

    private static StandInServer server;

    @BeforeAll
    static void start() throws IOException {
        server = StandIn.start(Plain.class, MrUltimateShop.class, MrUltimateJobs.class, MrUltimateFishing.class, MrSellChests.class);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    private static void put(String path, String text) throws IOException {
        Path p = Path.of(path);
        Files.createDirectories(p.getParent());
        Files.writeString(p, text);
    }

    private static YamlConfiguration yml(String path) {
        return YamlConfiguration.loadConfiguration(new File("plugins/" + path));
    }

    private static String register(String name, boolean sync) throws IOException {
        // The log length before registering marks where this call's lines begin.
        int mark = log().length();
        MrLibRegisterPlugin.register((JavaPlugin) server.getPluginManager().getPlugin(name), null, sync);
        String out = log().substring(mark);
        server.awaitAsync();
        server.tick(2);
        // A synchronous call returns what was logged during the call itself; an asynchronous one
        // also includes what the background work and two ticks add.
        return sync ? out : log().substring(mark);
    }

    private static String log() throws IOException {
        return Files.readString(Path.of("logs/latest.log"));
    }

    @Test
    void downloadsListedFilesThenMergesRaisedVersions() throws IOException {
        // "../x.yml" points outside the plugin folder and must not show up in the output at all.
        put("web/configs/plain/versions.json", "{\"config.yml\": 2, \"messages.yml\": 2, \"extra.yml\": 1, \"../x.yml\": 1}");
        put("web/configs/plain/config.yml", "config-version: 2\na: remote\n");
        put("web/configs/plain/messages.yml", "messages-version: 2\nhi: Hi\n");
        put("web/configs/plain/extra.yml", "extra-version: 1\n");
        String out = register("Plain", false);
        assertTrue(out.contains("[Plain] Configuration files loaded successfully"));
        assertFalse(out.contains("../x.yml"));
        assertEquals("remote", yml("Plain/config.yml").getString("a"));
        assertTrue(new File("plugins/Plain/extra.yml").exists());
        // A second run with unchanged versions reports the file current.
        assertTrue(register("Plain", false).contains("[Plain] config.yml is up to date (v2)"));

        put("plugins/Plain/config.yml", "config-version: 2\na: mine\nown: 1\n");
        put("plugins/Plain/messages.yml", "messages-version: 2\nhi: Hallo\n");
        // Raising both versions to 3 makes the next run merge them with the locally edited files.
        put("web/configs/plain/versions.json", "{\"config.yml\": 3, \"messages.yml\": 3, \"boosters.yml\": 1}");
        put("web/configs/plain/boosters.yml", "x: remote\n");
        put("plugins/Plain/boosters.yml", "x: mine\n");
        put("web/configs/plain/config.yml", "config-version: 3\na: remote\nb: new\n");
        put("web/configs/plain/messages.yml", "messages-version: 3\nhi: Hi\nbye: Bye\n");
        register("Plain", false);
        YamlConfiguration config = yml("Plain/config.yml"), messages = yml("Plain/messages.yml");
        // Local values win ("mine", own=1), the new key b arrives, and the version key takes the
        // remote 3.
        assertEquals("mine new 1 3", config.getString("a") + " " + config.getString("b") + " " + config.getInt("own") + " " + config.getInt("config-version"));
        // The edited greeting stays, the new "bye" is added, and the version follows the remote.
        assertEquals("Hallo Bye 3", messages.getString("hi") + " " + messages.getString("bye") + " " + messages.getInt("messages-version"));

        // An old-format file is converted to config-version 3, which matches the remote and is
        // then reported current.
        put("plugins/Plain/config.yml", "version: 3\na: old\n");
        out = register("Plain", true);
        assertTrue(out.contains("Converting old config.yml") && out.contains("config.yml is up to date (v3)"));
        assertEquals(3, yml("Plain/config.yml").getInt("config-version"));
        assertFalse(yml("Plain/config.yml").contains("version"));

        // forceDownload replaces local files with the remote ones, even where versions match or
        // local edits exist.
        new MrLibConfigDownloader((JavaPlugin) server.getPluginManager().getPlugin("Plain")).forceDownload();
        server.awaitAsync();
        assertEquals("remote", yml("Plain/config.yml").getString("a"));
        assertEquals("Hi remote", yml("Plain/messages.yml").getString("hi") + " " + yml("Plain/boosters.yml").getString("x"));
    }

    @Test
    void shopFetchesOptionalFilesWhenMissingAndShopsOnce() throws IOException {
        put("web/configs/mrultimateshop/versions.json", "{\"menu.yml\": 1, \"Shops/food.yml\": 1}");
        put("web/configs/mrultimateshop/menu.yml", "menu-version: 1\nrows: 3\n");
        put("web/configs/mrultimateshop/Shops/food.yml", "items: [bread]\n");
        put("plugins/MrUltimateShop/menu.yml", "rows: 6\n");
        String out = register("MrUltimateShop", false);
        // An existing menu.yml is kept rather than downloaded for this plugin.
        assertTrue(out.contains("menu.yml already exists, skipping download"));
        assertTrue(out.contains("[MrUltimateShop] reloaded"));
        assertTrue(new File("plugins/MrUltimateShop/.shops-downloaded").exists());
        // Once the marker file exists, a deleted shop file is not fetched again on the next
        // registration.
        assertTrue(new File("plugins/MrUltimateShop/Shops/food.yml").delete());
        register("MrUltimateShop", false);
        assertFalse(new File("plugins/MrUltimateShop/Shops/food.yml").exists());
    }

    @Test
    void jobsFishingAndSellChestsFollowTheirOwnRules() throws IOException {
        put("web/configs/mrultimatejobs/versions.json", "{\"data.yml\": 1, \"Jobs/miner.yml\": 1}");
        put("web/configs/mrultimatejobs/data.yml", "remote: true\n");
        put("web/configs/mrultimatejobs/Jobs/miner.yml", "pay: 5\n");
        register("MrUltimateJobs", false);
        // Jobs files are fetched once as well, marked by .jobs-downloaded.
        assertTrue(new File("plugins/MrUltimateJobs/.jobs-downloaded").exists());
        assertTrue(yml("MrUltimateJobs/data.yml").getBoolean("remote"));

        put("web/configs/mrultimatefishing/versions.json", "{\"boosters.yml\": 1, \"Menus/main.yml\": 1}");
        put("web/configs/mrultimatefishing/boosters.yml", "x: 1\n");
        put("web/configs/mrultimatefishing/Menus/main.yml", "title: Main\n");
        register("MrUltimateFishing", false);
        // boosters.yml is not downloaded for this plugin, while its Menus file is.
        assertFalse(new File("plugins/MrUltimateFishing/boosters.yml").exists());
        assertEquals("Main", yml("MrUltimateFishing/Menus/main.yml").getString("title"));

        put("web/configs/mrsellchests/versions.json", "{\"chests/basic.yml\": 1}");
        put("web/configs/mrsellchests/chests/basic.yml", "size: 27\n");
        put("plugins/MrSellChests/chests/basic.yml", "size: 54\n");
        assertTrue(register("MrSellChests", false).contains("chests/basic.yml already exists"));
        // The existing chest file keeps its local size of 54.
        assertEquals(54, yml("MrSellChests/chests/basic.yml").getInt("size"));
    }

    @Test
    void withoutListingSavesTheJarDefaults() throws IOException {
        // A plugin loaded from jar/plugin.yml has no listing under web/configs, so registration
        // saves the config.yml and messages.yml found beside that plugin.yml.
        put("jar/plugin.yml", "name: Bundled\nmain: " + Plain.class.getName() + "\nversion: 1.0\n");
        put("jar/config.yml", "from-jar: true\n");
        put("jar/messages.yml", "hi: jar\n");
        server.loadPlugin(new File("jar/plugin.yml").toURI().toURL(), getClass().getClassLoader());
        server.enablePlugins();
        assertTrue(register("Bundled", true).contains("No remote configurations found, using defaults"));
        assertTrue(yml("Bundled/config.yml").getBoolean("from-jar"));
        assertEquals("jar", yml("Bundled/messages.yml").getString("hi"));
    }
}
