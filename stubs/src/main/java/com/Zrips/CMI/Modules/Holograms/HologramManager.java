// Stand-in for CMI's hologram manager (stubs/, see README): holograms by name, in memory.
package com.Zrips.CMI.Modules.Holograms;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HologramManager {

    private final Map<String, CMIHologram> holograms = new ConcurrentHashMap<>();

    /** Adds it, replacing any hologram of the same name. */
    public void addHologram(CMIHologram hologram) {
        hologram.manager = this;
        holograms.put(hologram.getName(), hologram);
    }

    public CMIHologram getByName(String name) {
        return name == null ? null : holograms.get(name);
    }

    /** Live view, by name. */
    public Map<String, CMIHologram> getHolograms() {
        return holograms;
    }
}
