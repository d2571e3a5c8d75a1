// Stand-in for the Paper server API (stubs/, not the real server): the one world; it has no blocks.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Holds the entities in one list that spawning and the queries share.
 */
public class World {
    private final String name;
    private final List<Entity> entities = new ArrayList<>();

    public World(String name) { this.name = name; }

    public String getName() { return name; }
    /** The live list of the entities in this world. */
    public List<Entity> getEntities() { return entities; }

    public List<LivingEntity> getLivingEntities() {
        List<LivingEntity> living = new ArrayList<>();
        for (Entity e : entities) if (e instanceof LivingEntity l) living.add(l);
        return living;
    }

    public Collection<Entity> getNearbyEntities(Location at, double x, double y, double z) {
        List<Entity> near = new ArrayList<>();
        for (Entity e : entities) {
            Location l = e.getLocation();
            // Tests only each entity's location point, where Bukkit tests its bounding box.
            if (Math.abs(l.getX() - at.getX()) <= x && Math.abs(l.getY() - at.getY()) <= y && Math.abs(l.getZ() - at.getZ()) <= z) near.add(e);
        }
        return near;
    }

    public <T extends Entity> T spawn(Location at, Class<T> kind) {
        try {
            T entity = kind.getDeclaredConstructor().newInstance();
            entities.add(entity);
            entity.teleport(at);
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot spawn " + kind.getSimpleName(), e);
        }
    }

    public Item dropItemNaturally(Location at, ItemStack stack) {
        // Drops at the exact location, without Bukkit's random offset.
        Item item = spawn(at, Item.class);
        item.setItemStack(stack);
        return item;
    }

    /** The stand-in world has no blocks, so no ray ever hits one. */
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode mode, boolean ignorePassable) { return null; }

    public void spawnParticle(Particle particle, Location at, int count, Object... data) {}
    public void playSound(Location at, Sound sound, float volume, float pitch) {}
}
