// Stand-in for the Paper server API (stubs/, not the real server): a projectile and who shot it.
package org.bukkit.entity;

public class Projectile extends Entity {
    private Object shooter;

    public Object getShooter() { return shooter; }
    public void setShooter(Object shooter) { this.shooter = shooter; }
}
