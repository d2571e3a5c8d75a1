// Stand-in for the Paper server API (stubs/, not the real server).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

/**
 * Damage is fixed at construction; the server's event also offers setDamage.
 */
public class EntityDamageEvent extends Event {
    private final Entity entity;
    private final DamageCause cause;
    private final double damage;

    public enum DamageCause { BLOCK_EXPLOSION, CONTACT, CUSTOM, ENTITY_ATTACK, ENTITY_EXPLOSION, FALL, PROJECTILE, SUFFOCATION }

    public EntityDamageEvent(Entity entity, DamageCause cause, double damage) {
        this.entity = entity; this.cause = cause; this.damage = damage;
    }

    public Entity getEntity() { return entity; }
    public DamageCause getCause() { return cause; }
    public double getDamage() { return damage; }
}
