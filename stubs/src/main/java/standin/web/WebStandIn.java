// Stand-in for the four remote hosts the project calls (stubs/, see README): the configs host,
// the Modrinth API, the dev-update host and the telemetry host. One JDK HttpServer on 127.0.0.1,
// answering from a data folder:
//   configs/<plugin>/versions.json, configs/<plugin>/<path>  GET /configs/... serves the file
//   modrinth/<slug>/<Name>-<version>.jar [+ <jar>.sha512]   GET /modrinth/project/<slug>/version
//       lists them newest first on one line; GET /modrinth/files/<slug>/<jar> serves the jar
//   updates/<slug>/latest-dev                               GET /updates/<slug>/latest-dev
//       answers its content, else DONT-EXIST
//   telemetry/keys.txt, telemetry/inactive-keys.txt         POST /telemetry/api/key/verify-or-create
//   telemetry/pastes/<id>.json                              POST /telemetry/api/analytics/report-startup,
//       GET /telemetry/paste/<id>; ping, report-error and shutdown are printed and accepted
// Anything else, or a path leaving the folder, is 404.
package standin.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebStandIn {

    private static final Pattern KEY = Pattern.compile("\"key\"\\s*:\\s*\"([^\"]*)\"");

    private final HttpServer server;
    private final ExecutorService pool;
    private final File folder;
    private final Map<String, String> pastes = new ConcurrentHashMap<>();

    private WebStandIn(int port, File folder) throws IOException {
        this.folder = folder.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "web-standin");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        WebStandIn web = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Web stand-in on " + web.base() + "/ serving " + web.folder);
    }

    public static WebStandIn start(int port, File folder) throws IOException {
        WebStandIn web = new WebStandIn(port, folder);
        web.server.start();
        return web;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String base() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            System.out.println("[web] " + method + " " + path);
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean get = method.equals("GET"), post = method.equals("POST");
            String[] p = path.substring(1).split("/");

            if (Arrays.asList(p).contains("..")) {
                send(ex, 404, "Not found", "text/plain");
            } else if (get && p.length >= 3 && p[0].equals("configs")) {
                sendFile(ex, file(path.substring(1)), "text/plain");
            } else if (get && p.length == 4 && p[0].equals("modrinth") && p[1].equals("project") && p[3].equals("version")) {
                String json = versions(p[2]);
                if (json == null) send(ex, 404, "Not found", "text/plain");
                else send(ex, 200, json, "application/json");
            } else if (get && p.length == 4 && p[0].equals("modrinth") && p[1].equals("files") && p[3].endsWith(".jar")) {
                sendFile(ex, file("modrinth/" + p[2] + "/" + p[3]), "application/java-archive");
            } else if (get && p.length == 3 && p[0].equals("updates") && p[2].equals("latest-dev")) {
                File f = file(path.substring(1));
                String dev = f != null && f.isFile() ? Files.readString(f.toPath()).trim() : "";
                send(ex, 200, dev.isEmpty() ? "DONT-EXIST" : dev, "text/plain");
            } else if (post && path.equals("/telemetry/api/key/verify-or-create")) {
                send(ex, 200, verifyKey(body), "application/json");
            } else if (post && path.matches("/telemetry/api/analytics/(ping|report-error|shutdown)")) {
                System.out.println("[web] " + path + " " + body);
                send(ex, 200, "{\"ok\":true}", "application/json");
            } else if (post && path.equals("/telemetry/api/analytics/report-startup")) {
                String id = UUID.randomUUID().toString().substring(0, 8);
                pastes.put(id, body);
                File dir = new File(folder, "telemetry/pastes");
                dir.mkdirs();
                Files.writeString(new File(dir, id + ".json").toPath(), body);
                send(ex, 200, "{\"url\":\"" + base() + "/telemetry/paste/" + id + "\"}", "application/json");
            } else if (get && p.length == 3 && p[0].equals("telemetry") && p[1].equals("paste")) {
                String kept = pastes.get(p[2]);
                if (kept != null) send(ex, 200, kept, "application/json");
                else sendFile(ex, file("telemetry/pastes/" + p[2] + ".json"), "application/json");
            } else {
                send(ex, 404, "Not found", "text/plain");
            }
        } catch (Exception e) {
            System.out.println("[web] error: " + e);
        } finally {
            ex.close();
        }
    }

    /** The file at this path below the data folder, or null when the path leaves it. */
    private File file(String rel) throws IOException {
        File f = new File(folder, rel).getCanonicalFile();
        return f.getPath().startsWith(folder.getPath() + File.separator) ? f : null;
    }

    private String versions(String slug) throws Exception {
        File dir = file("modrinth/" + slug);
        File[] jars = dir == null ? null : dir.listFiles((d, n) -> n.endsWith(".jar"));
        if (jars == null || jars.length == 0) return null;
        List<File> list = new ArrayList<>(Arrays.asList(jars));
        list.sort((a, b) -> compare(version(b), version(a)));
        StringBuilder sb = new StringBuilder("[");
        for (File jar : list) {
            File hashFile = new File(dir, jar.getName() + ".sha512");
            String hash = hashFile.isFile() ? Files.readString(hashFile.toPath()).trim() : sha512(jar);
            String url = base() + "/modrinth/files/" + enc(slug) + "/" + enc(jar.getName());
            if (sb.length() > 1) sb.append(',');
            // Each entry carries only version_number and one file with a url and a sha512 hash,
            // whereas Modrinth's version objects also hold fields such as id, name, loaders,
            // game_versions and date_published, and their files also give filename, size, primary
            // and a sha1 hash.
            sb.append("{\"version_number\":\"").append(version(jar)).append("\",\"files\":[{\"url\":\"")
                    .append(url).append("\",\"hashes\":{\"sha512\":\"").append(hash).append("\"}}]}");
        }
        return sb.append(']').toString();
    }

    private static String version(File jar) {
        String n = jar.getName();
        return n.substring(n.lastIndexOf('-') + 1, n.length() - 4);
    }

    /** Compares dotted versions part by part, numerically where the part starts with digits. */
    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long m = num(i < x.length ? x[i] : "0"), n = num(i < y.length ? y[i] : "0");
            if (m != n) return Long.compare(m, n);
        }
        return a.compareTo(b);
    }

    private static long num(String s) {
        String d = s.replaceAll("^(\\d*).*$", "$1");
        return d.isEmpty() || d.length() > 18 ? 0 : Long.parseLong(d);
    }

    private static String sha512(File f) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-512").digest(Files.readAllBytes(f.toPath()))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private synchronized String verifyKey(String body) throws IOException {
        Matcher m = KEY.matcher(body);
        String key = m.find() ? m.group(1).trim() : "";
        File dir = new File(folder, "telemetry");
        dir.mkdirs();
        File keys = new File(dir, "keys.txt");
        if (key.isEmpty() || !lines(keys).contains(key)) {
            key = UUID.randomUUID().toString();
            Files.writeString(keys.toPath(), key + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        boolean active = !lines(new File(dir, "inactive-keys.txt")).contains(key);
        return "{\"key\":\"" + key + "\",\"is_active\":" + active + "}";
    }

    private static List<String> lines(File f) throws IOException {
        List<String> out = new ArrayList<>();
        if (f.isFile()) for (String l : Files.readAllLines(f.toPath())) out.add(l.trim());
        return out;
    }

    private static void sendFile(HttpExchange ex, File f, String type) throws IOException {
        if (f == null || !f.isFile()) send(ex, 404, "Not found", "text/plain");
        else send(ex, 200, Files.readAllBytes(f.toPath()), type);
    }

    private static void send(HttpExchange ex, int code, String text, String type) throws IOException {
        send(ex, code, text.getBytes(StandardCharsets.UTF_8), type);
    }

    private static void send(HttpExchange ex, int code, byte[] data, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) ex.getResponseBody().write(data);
    }
}
