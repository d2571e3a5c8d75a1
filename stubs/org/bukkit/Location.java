// Stand-in for the Paper server API (stubs/, not the real server): a mutable position with a view direction.
package org.bukkit;

import org.bukkit.util.Vector;

/**
 * Position with yaw and pitch fixed at construction, where Bukkit's Location lets them change;
 * distance ignores worlds, where Bukkit throws for two different worlds.
 */
public class Location implements Cloneable {
    private final World world;
    private double x, y, z;
    private final float yaw, pitch;

    public Location(World world, double x, double y, double z) { this(world, x, y, z, 0, 0); }

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world; this.x = x; this.y = y; this.z = z; this.yaw = yaw; this.pitch = pitch;
    }

    public World getWorld() { return world; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }

    public Location add(double dx, double dy, double dz) { x += dx; y += dy; z += dz; return this; }
    public Location add(Vector v) { return add(v.getX(), v.getY(), v.getZ()); }
    public Location subtract(Vector v) { return add(-v.getX(), -v.getY(), -v.getZ()); }
    public Vector toVector() { return new Vector(x, y, z); }

    /** Yaw 0 looks along +z, yaw 90 along -x; pitch 90 looks straight down. */
    public Vector getDirection() {
        double xz = Math.cos(Math.toRadians(pitch));
        return new Vector(-xz * Math.sin(Math.toRadians(yaw)), -Math.sin(Math.toRadians(pitch)), xz * Math.cos(Math.toRadians(yaw)));
    }

    public double distance(Location o) { return Math.sqrt((x - o.x) * (x - o.x) + (y - o.y) * (y - o.y) + (z - o.z) * (z - o.z)); }

    @Override public Location clone() { return new Location(world, x, y, z, yaw, pitch); }
    @Override public String toString() { return String.format("(%.2f, %.2f, %.2f)", x, y, z); }
}
