// Stand-in for the Bukkit API (stubs/, see README): a configuration kept in a YAML file
// (snakeyaml underneath; comments are not kept).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Bukkit's FileConfiguration is abstract, with YamlConfiguration doing the parsing; here this
 * class parses and dumps the YAML itself.
 */
public class FileConfiguration extends ConfigurationSection {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();
    private ConfigurationSection defaults;

    public YamlConfigurationOptions options() { return options; }

    @Override
    protected ConfigurationSection defaults() { return defaults; }

    public void setDefaults(ConfigurationSection defaults) { this.defaults = defaults; }

    public void addDefault(String path, Object value) {
        if (defaults == null) defaults = new YamlConfiguration();
        defaults.set(path, value);
    }

    /**
     * Invalid YAML, or a top level that is not a map, throws IOException here, where Bukkit throws
     * InvalidConfigurationException.
     */
    public void loadFromString(String text) throws IOException {
        map.clear();
        try {
            Object data = new Yaml().load(text);
            if (data instanceof Map<?, ?> m) m.forEach((k, v) -> set(String.valueOf(k), v));
            else if (data != null) throw new IOException("Top level is not a map");
        } catch (RuntimeException e) {
            throw new IOException("Invalid YAML: " + e.getMessage(), e);
        }
    }

    public void load(File file) throws IOException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    public void load(Reader reader) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[4096];
        for (int n; (n = reader.read(buf)) > 0; ) sb.append(buf, 0, n);
        loadFromString(sb.toString());
    }

    public String saveToString() {
        if (options.copyDefaults() && defaults != null) {
            for (String k : defaults.getKeys(true)) {
                if (!(defaults.get(k) instanceof ConfigurationSection) && !isSet(k)) set(k, defaults.get(k));
            }
        }
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        o.setIndent(2);
        o.setWidth(4096);
        o.setAllowUnicode(true);
        StringBuilder out = new StringBuilder();
        if (options.header() != null) {
            for (String line : options.header().split("\n", -1)) out.append("# ").append(line).append('\n');
            out.append('\n');
        }
        Map<String, Object> data = toMap();
        return data.isEmpty() ? out.toString() : out.append(new Yaml(o).dump(data)).toString();
    }

    public void save(File file) throws IOException {
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) dir.mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
}
