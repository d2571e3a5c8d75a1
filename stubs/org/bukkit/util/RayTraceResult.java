// Stand-in for the Paper server API (stubs/, not the real server): what a ray hit; the stand-in world has no blocks, so none is ever made.
package org.bukkit.util;

public interface RayTraceResult {
    Object getHitBlock();
    Vector getHitPosition();
}
