// Stand-in for the Paper server API (stubs/, not the real server): a mutable 3D vector; the operations change it and return it.
package org.bukkit.util;

import org.bukkit.Location;
import org.bukkit.World;

public class Vector implements Cloneable {
    private double x, y, z;

    public Vector(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vector setY(double y) { this.y = y; return this; }
    public Vector add(Vector v) { x += v.x; y += v.y; z += v.z; return this; }
    public Vector subtract(Vector v) { x -= v.x; y -= v.y; z -= v.z; return this; }
    public Vector multiply(double m) { x *= m; y *= m; z *= m; return this; }
    public double lengthSquared() { return x * x + y * y + z * z; }
    public double length() { return Math.sqrt(lengthSquared()); }
    public Vector normalize() { return multiply(1 / length()); }
    public Location toLocation(World world) { return new Location(world, x, y, z); }

    @Override public Vector clone() { return new Vector(x, y, z); }
    /**
     * Formats to two decimals in parentheses; Bukkit gives the full values joined by commas.
     */
    @Override public String toString() { return String.format("(%.2f, %.2f, %.2f)", x, y, z); }
}
