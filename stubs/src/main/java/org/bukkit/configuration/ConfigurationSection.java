// Stand-in for the Bukkit API (stubs/, see README): a section of a YAML configuration; dotted paths
// reach nested sections, keys keep their insertion order, missing values fall back to the root's
// defaults.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * In Bukkit, ConfigurationSection is an interface that MemorySection implements; here one class
 * does both.
 */
public class ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final ConfigurationSection root;
    private final String path;

    protected ConfigurationSection() { root = this; path = ""; }

    private ConfigurationSection(ConfigurationSection parent, String key) {
        root = parent.root;
        path = parent.path.isEmpty() ? key : parent.path + "." + key;
    }

    /** The root's defaults, or null. */
    protected ConfigurationSection defaults() { return null; }

    private Object own(String p) {
        ConfigurationSection s = this;
        String[] parts = p.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(s.map.get(parts[i]) instanceof ConfigurationSection next)) return null;
            s = next;
        }
        return s.map.get(parts[parts.length - 1]);
    }

    public Object get(String p) { return get(p, null); }

    /**
     * Unlike Bukkit, where get with an explicit default skips the root's defaults, this looks in
     * the defaults first and returns def only when both lack the path.
     */
    public Object get(String p, Object def) {
        if (p.isEmpty()) return this;
        Object v = own(p);
        if (v != null) return v;
        ConfigurationSection d = root.defaults();
        if (d != null) {
            v = d.get(path.isEmpty() ? p : path + "." + p, null);
            if (v != null) return v;
        }
        return def;
    }

    public void set(String p, Object value) {
        ConfigurationSection s = this;
        String[] parts = p.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = s.map.get(parts[i]);
            if (!(next instanceof ConfigurationSection)) {
                if (value == null) return;
                next = new ConfigurationSection(s, parts[i]);
                s.map.put(parts[i], next);
            }
            s = (ConfigurationSection) next;
        }
        String key = parts[parts.length - 1];
        if (value == null) s.map.remove(key);
        else if (value instanceof Map<?, ?> m) s.createSection(key, m);
        else if (value instanceof ConfigurationSection cs) s.createSection(key, cs.toMap());
        else s.map.put(key, value);
    }

    private ConfigurationSection createSection(String p, Map<?, ?> values) {
        int dot = p.lastIndexOf('.');
        ConfigurationSection parent = dot < 0 ? this : getOrCreate(p.substring(0, dot));
        String key = p.substring(dot + 1);
        ConfigurationSection s = new ConfigurationSection(parent, key);
        parent.map.put(key, s);
        for (Map.Entry<?, ?> e : values.entrySet()) s.set(String.valueOf(e.getKey()), e.getValue());
        return s;
    }

    private ConfigurationSection getOrCreate(String p) {
        return own(p) instanceof ConfigurationSection s ? s : createSection(p, Map.of());
    }

    public boolean contains(String p) { return get(p) != null; }
    public boolean isSet(String p) { return own(p) != null; }
    public boolean isConfigurationSection(String p) { return get(p) instanceof ConfigurationSection; }

    public ConfigurationSection getConfigurationSection(String p) {
        return get(p) instanceof ConfigurationSection s ? s : null;
    }

    /** Own keys only (not the defaults'); deep gives dotted paths of every nested key too. */
    public Set<String> getKeys(boolean deep) {
        Set<String> out = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.add(e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection s) {
                for (String k : s.getKeys(true)) out.add(e.getKey() + "." + k);
            }
        }
        return out;
    }

    public String getString(String p) { return getString(p, null); }

    /**
     * A nested section yields def here, where Bukkit returns the section's toString.
     */
    public String getString(String p, String def) {
        Object v = get(p);
        return v == null || v instanceof ConfigurationSection ? def : v.toString();
    }

    public int getInt(String p) { return getInt(p, 0); }

    /**
     * Unlike Bukkit, which gives def for any non-number, a string is parsed here and truncated, so
     * "3.7" gives 3, while "abc" gives def.
     */
    public int getInt(String p, int def) {
        Object v = get(p);
        try {
            return v instanceof Number n ? n.intValue() : v instanceof String s ? (int) Double.parseDouble(s.trim()) : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public boolean getBoolean(String p) { return getBoolean(p, false); }

    public boolean getBoolean(String p, boolean def) {
        return get(p) instanceof Boolean b ? b : def;
    }

    /** Nested sections as plain maps, for dumping. */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(k, v instanceof ConfigurationSection s ? s.toMap() : v));
        return out;
    }
}
