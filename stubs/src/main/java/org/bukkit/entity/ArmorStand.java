// Stand-in for the Bukkit API (stubs/, see README): an armor stand (what named-entity holograms use).
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class ArmorStand extends Entity {
    private volatile boolean visible = true, marker;

    public ArmorStand(Location location) { super(EntityType.ARMOR_STAND, location, UUID.randomUUID()); }

    public boolean isVisible() { return visible; }
    public void setVisible(boolean value) { visible = value; }
    public boolean isMarker() { return marker; }
    public void setMarker(boolean value) { marker = value; }
    /** Size, base plate and arms change nothing here. */
    public void setSmall(boolean value) { }
    public void setBasePlate(boolean value) { }
    public void setArms(boolean value) { }
}
