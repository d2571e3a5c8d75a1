// Stand-in for the Paper server API (stubs/, not the real server).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Event;

public class ProjectileHitEvent extends Event {
    private final Projectile projectile;
    private final Entity hitEntity;

    public ProjectileHitEvent(Projectile projectile, Entity hitEntity) { this.projectile = projectile; this.hitEntity = hitEntity; }

    public Projectile getEntity() { return projectile; }
    public Entity getHitEntity() { return hitEntity; }
}
