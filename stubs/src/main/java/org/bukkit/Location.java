// Stand-in for the Bukkit API (stubs/, see README): a position in a world.
package org.bukkit;

import java.util.Objects;

/**
 * toString gives the world name and the coordinates to two places, adding yaw only when it is
 * non-zero. For example, world "w" at 1, 2, 3 gives "w(1.00, 2.00, 3.00)", not Bukkit's
 * Location{world=...} form.
 */
public class Location implements Cloneable {
    private World world;
    private double x, y, z;
    private float yaw, pitch;

    public Location(World world, double x, double y, double z) { this(world, x, y, z, 0, 0); }

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world; this.x = x; this.y = y; this.z = z; this.yaw = yaw; this.pitch = pitch;
    }

    public World getWorld() { return world; }
    public void setWorld(World world) { this.world = world; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getYaw() { return yaw; }
    public float getPitch() { return pitch; }
    public void setY(double y) { this.y = y; }
    public void setYaw(float yaw) { this.yaw = yaw; }

    public Location add(double dx, double dy, double dz) { x += dx; y += dy; z += dz; return this; }
    public Location subtract(double dx, double dy, double dz) { return add(-dx, -dy, -dz); }

    @Override
    public Location clone() { return new Location(world, x, y, z, yaw, pitch); }

    @Override
    public boolean equals(Object o) {
        return o instanceof Location l && world == l.world && x == l.x && y == l.y && z == l.z && yaw == l.yaw && pitch == l.pitch;
    }

    @Override
    public int hashCode() { return Objects.hash(world, x, y, z, yaw, pitch); }

    @Override
    public String toString() {
        return String.format("%s(%.2f, %.2f, %.2f%s)", world == null ? "null" : world.getName(), x, y, z, yaw == 0 ? "" : String.format(", yaw %.0f", yaw));
    }
}
