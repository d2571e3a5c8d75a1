// Stand-in for the Paper server API (stubs/, not the real server).
package org.bukkit;

public enum FluidCollisionMode { NEVER, SOURCE_ONLY, ALWAYS }
