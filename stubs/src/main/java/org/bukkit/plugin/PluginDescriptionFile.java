// Stand-in for the Bukkit API (stubs/, see README): what a plugin.yml says.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final Map<?, ?> yaml;

    public PluginDescriptionFile(String name, String version, String main) {
        this(Map.of("name", name, "version", version, "main", main));
    }

    public PluginDescriptionFile(InputStream in) { this((Map<?, ?>) new Yaml().load(in)); }

    private PluginDescriptionFile(Map<?, ?> yaml) {
        this.yaml = yaml;
        // Missing name or main throws IllegalArgumentException here. Bukkit throws
        // InvalidDescriptionException, and it also requires a version, which this stub leaves
        // optional.
        if (yaml == null || yaml.get("name") == null || yaml.get("main") == null) throw new IllegalArgumentException("plugin.yml needs name and main");
    }

    private String string(String key) { return yaml.get(key) == null ? null : yaml.get(key).toString(); }

    private List<String> list(String key) {
        List<String> out = new ArrayList<>();
        Object v = yaml.get(key);
        if (v instanceof List<?> l) for (Object o : l) out.add(String.valueOf(o));
        else if (v != null) out.add(v.toString());
        return out;
    }

    public String getName() { return string("name"); }
    public String getVersion() { return string("version"); }
    public String getMain() { return string("main"); }
    public List<String> getDepend() { return list("depend"); }
    public List<String> getSoftDepend() { return list("softdepend"); }

    /** `author` followed by `authors`. */
    public List<String> getAuthors() {
        List<String> out = list("author");
        out.addAll(list("authors"));
        return out;
    }

    /** Command name → its settings (aliases, usage, ...). */
    public Map<String, Map<String, Object>> getCommands() {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        if (yaml.get("commands") instanceof Map<?, ?> m) {
            m.forEach((k, v) -> {
                Map<String, Object> settings = new LinkedHashMap<>();
                if (v instanceof Map<?, ?> s) s.forEach((a, b) -> settings.put(String.valueOf(a), b));
                out.put(String.valueOf(k), settings);
            });
        }
        return out;
    }

    /** Stand-in: permission → its default (op, true, false, not op). */
    public Map<String, String> getPermissionDefaults() {
        Map<String, String> out = new LinkedHashMap<>();
        if (yaml.get("permissions") instanceof Map<?, ?> m) {
            m.forEach((k, v) -> {
                Object d = v instanceof Map<?, ?> s ? s.get("default") : null;
                out.put(String.valueOf(k), d == null ? "op" : d.toString().toLowerCase(Locale.ROOT));
            });
        }
        return out;
    }
}
