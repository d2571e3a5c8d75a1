// Stand-in for the Paper server API (stubs/, not the real server): a display entity; it renders nothing here, so its looks are not kept.
package org.bukkit.entity;

import org.bukkit.util.Transformation;

public class Display extends Entity {
    public enum Billboard { FIXED, VERTICAL, HORIZONTAL, CENTER }

    public void setBillboard(Billboard billboard) {}
    public void setTransformation(Transformation transformation) {}
    public void setTeleportDuration(int ticks) {}
}
