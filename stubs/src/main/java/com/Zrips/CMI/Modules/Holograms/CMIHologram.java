// Stand-in for CMI's hologram (stubs/, see README): a name, a location and lines; update() logs
// them through the CMI plugin logger, which prefixes "[CMI] ".
package com.Zrips.CMI.Modules.Holograms;

import com.Zrips.CMI.CMI;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;

public class CMIHologram {

    private final String name;
    private final Location location;
    private List<String> lines = new ArrayList<>();
    HologramManager manager;

    public CMIHologram(String name, Location location) {
        this.name = name;
        this.location = location;
    }

    public String getName() { return name; }
    public Location getLocation() { return location; }
    public List<String> getLines() { return lines; }

    public void setLines(List<String> lines) {
        this.lines = new ArrayList<>(lines);
    }

    public void update() {
        CMI.getInstance().getLogger().info("hologram " + name + " at "
                + location.getX() + "," + location.getY() + "," + location.getZ() + ": " + lines);
    }

    /** Takes it out of its manager. */
    public void remove() {
        if (manager != null) manager.getHolograms().remove(name, this);
    }
}
