package eu.fenvilix.mrlibcore;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

import standin.server.StandInServer;
import standin.web.WebStandIn;

/**
 * Starts the stand-in server in the test's working folder (target/test-run, emptied first) with
 * MrLibCore loaded from the test classpath by its plugin.yml, plus the given caller plugins. The
 * remote addresses point at a web stand-in serving web/.
 */
public final class StandIn {

    /** A plugin of the caller's that depends on MrLibCore. */
    public static class Caller extends JavaPlugin {
    }

    /** A caller that registers with MrLibCore without a slug. */
    public static class Plain extends Caller {
        @Override
        public void onEnable() {
            MrLibRegisterPlugin.register(this);
        }
    }

    public static WebStandIn web;

    private StandIn() {
    }

    public static StandInServer start(Class<?>... callers) {
        clean();
        if (web == null) {
            try {
                web = WebStandIn.start(0, new File("web"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("mrlibcore.configs-url", web.base() + "/configs/");
            System.setProperty("mrlibcore.modrinth-url", web.base() + "/modrinth");
            System.setProperty("mrlibcore.updates-url", web.base() + "/updates/");
            System.setProperty("mrlibcore.telemetry-url", web.base() + "/telemetry");
        }
        StandInServer server = StandInServer.start(new File("."));
        server.loadPlugin(StandIn.class.getResource("/plugin.yml"), StandIn.class.getClassLoader());
        for (Class<?> caller : callers) {
            server.loadPlugin(new PluginDescriptionFile(caller.getSimpleName(), "1.0", caller.getName()),
                    caller.asSubclass(JavaPlugin.class));
        }
        server.enablePlugins();
        return server;
    }

    /** Empties the working folder; logs/latest.log of a running server stays. */
    public static void clean() {
        try (Stream<Path> files = Files.walk(Path.of("."))) {
            files.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(Path.of(".")))
                    .map(Path::toFile).forEach(File::delete);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
