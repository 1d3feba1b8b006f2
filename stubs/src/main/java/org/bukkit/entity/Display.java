// Stand-in for the Bukkit API (stubs/, see README): a display entity (billboard, transformation,
// interpolation).
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public abstract class Display extends Entity {
    public enum Billboard { FIXED, VERTICAL, HORIZONTAL, CENTER }

    private volatile Billboard billboard = Billboard.FIXED;
    private volatile Transformation transformation =
            new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1, 1, 1), new Quaternionf());

    protected Display(EntityType type, Location location) { super(type, location, UUID.randomUUID()); }

    public Billboard getBillboard() { return billboard; }
    public void setBillboard(Billboard billboard) { this.billboard = billboard; }

    /** A copy; changes take effect through setTransformation. */
    public Transformation getTransformation() { return copy(transformation); }
    public void setTransformation(Transformation t) { transformation = copy(t); }

    private static Transformation copy(Transformation t) {
        return new Transformation(t.getTranslation(), t.getLeftRotation(), t.getScale(), t.getRightRotation());
    }

    /** Interpolation is the client's smoothing; nothing to keep here. */
    public void setInterpolationDuration(int ticks) { }
    public void setInterpolationDelay(int ticks) { }
}
