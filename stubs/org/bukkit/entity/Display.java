// Stand-in for the Paper server API (stubs/, not the real server): a display entity; it renders nothing here.
package org.bukkit.entity;

import org.bukkit.util.Transformation;

public class Display extends Entity {
    private Billboard billboard = Billboard.FIXED;
    private Transformation transformation;
    private int teleportDuration;

    public enum Billboard { FIXED, VERTICAL, HORIZONTAL, CENTER }

    public Billboard getBillboard() { return billboard; }
    public void setBillboard(Billboard billboard) { this.billboard = billboard; }
    public Transformation getTransformation() { return transformation; }
    public void setTransformation(Transformation transformation) { this.transformation = transformation; }
    public int getTeleportDuration() { return teleportDuration; }
    public void setTeleportDuration(int ticks) { teleportDuration = ticks; }
}
