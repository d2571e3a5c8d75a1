// Stand-in for the Paper server API (stubs/, not the real server): an entity; velocity is kept as set, nothing moves by itself.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

/**
 * Holds entity state in plain fields that change only through setters: fall distance never grows
 * and height is 1.0 unless a subclass sets it, where the server computes both per entity. Teleport
 * always returns true and fires no event, while the server's can be cancelled.
 */
public class Entity {
    private final UUID id = UUID.randomUUID();
    private final PersistentDataContainer data = new PersistentDataContainer();
    private Location location;
    private Vector velocity = new Vector(0, 0, 0);
    private boolean onGround = true, dead, glowing, gravity = true, invulnerable, visibleByDefault = true;
    private float fallDistance;
    protected double height = 1.0;

    public UUID getUniqueId() { return id; }
    public World getWorld() { return location.getWorld(); }
    public Location getLocation() { return location.clone(); }
    public boolean teleport(Location to) { location = to.clone(); return true; }
    public Vector getVelocity() { return velocity.clone(); }
    public void setVelocity(Vector v) { velocity = v.clone(); }
    public boolean isOnGround() { return onGround; }
    /** Host side: whether the entity stands on something. */
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public boolean isDead() { return dead; }
    public boolean isValid() { return !dead && getWorld().getEntities().contains(this); }
    public void remove() { dead = true; getWorld().getEntities().remove(this); }
    public boolean isGlowing() { return glowing; }
    public void setGlowing(boolean glowing) { this.glowing = glowing; }
    public boolean hasGravity() { return gravity; }
    public void setGravity(boolean gravity) { this.gravity = gravity; }
    public float getFallDistance() { return fallDistance; }
    public void setFallDistance(float distance) { fallDistance = distance; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public boolean isVisibleByDefault() { return visibleByDefault; }
    public void setVisibleByDefault(boolean visible) { visibleByDefault = visible; }
    /** Nothing rides another entity in the stand-in. */
    public List<Entity> getPassengers() { return new ArrayList<>(); }
    public PersistentDataContainer getPersistentDataContainer() { return data; }
    public double getHeight() { return height; }

    /** The other entities of the world within the box around this one. */
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> near = new ArrayList<>(getWorld().getNearbyEntities(location, x, y, z));
        near.remove(this);
        return near;
    }
}
