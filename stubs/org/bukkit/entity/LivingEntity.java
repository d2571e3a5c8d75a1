// Stand-in for the Paper server API (stubs/, not the real server): a living entity with health 20.
package org.bukkit.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Keeps health as a bare number starting at 20: setHealth takes any value, where the server throws
 * outside zero to the maximum, and damage fires the event then subtracts down to zero, without
 * armour, death or damage cooldown.
 */
public class LivingEntity extends Entity {
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private double health = 20;
    private int noDamageTicks;
    private boolean ai = true;

    public double getHealth() { return health; }
    public void setHealth(double health) { this.health = health; }

    public void damage(double amount) { hurt(new EntityDamageEvent(this, DamageCause.CUSTOM, amount)); }

    public void damage(double amount, Entity source) {
        hurt(new EntityDamageByEntityEvent(source, this, source instanceof Projectile ? DamageCause.PROJECTILE : DamageCause.ENTITY_ATTACK, amount));
    }

    private void hurt(EntityDamageEvent event) {
        Bukkit.getServer().getPluginManager().callEvent(event);
        if (!event.isCancelled()) health = Math.max(0, health - event.getDamage());
    }

    public int getNoDamageTicks() { return noDamageTicks; }
    public void setNoDamageTicks(int ticks) { noDamageTicks = ticks; }
    public boolean hasAI() { return ai; }
    public void setAI(boolean ai) { this.ai = ai; }

    public boolean addPotionEffect(PotionEffect effect) { effects.put(effect.getType(), effect); return true; }
    public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }
    public PotionEffect getPotionEffect(PotionEffectType type) { return effects.get(type); }
    public void removePotionEffect(PotionEffectType type) { effects.remove(type); }

    public Location getEyeLocation() { return getLocation().add(0, getHeight() * 0.9, 0); }

    /** Spawns the projectile at the eye, shot by this entity along its view. */
    public <T extends Projectile> T launchProjectile(Class<? extends T> kind) {
        Location eye = getEyeLocation();
        T projectile = getWorld().spawn(eye, kind);
        projectile.setShooter(this);
        projectile.setVelocity(eye.getDirection().multiply(1.5));
        return projectile;
    }
}
