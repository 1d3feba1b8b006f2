// Stand-in for the CMI plugin's main class (stubs/, see README): the "CMI" host plugin and its
// in-memory hologram manager.
package com.Zrips.CMI;

import com.Zrips.CMI.Modules.Holograms.HologramManager;

import org.bukkit.plugin.java.JavaPlugin;

public class CMI extends JavaPlugin {

    private static CMI instance;
    private final HologramManager hologramManager = new HologramManager();

    public CMI() {
        instance = this;
    }

    public static CMI getInstance() {
        return instance;
    }

    public HologramManager getHologramManager() {
        return hologramManager;
    }

    @Override
    public void onEnable() {
        instance = this;
    }

    @Override
    public void onDisable() {
        hologramManager.getHolograms().clear();
    }
}
