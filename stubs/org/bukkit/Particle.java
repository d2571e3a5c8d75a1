// Stand-in for the Paper server API (stubs/, not the real server): particles draw nothing here.
package org.bukkit;

public enum Particle {
    BLOCK, CLOUD, DUST, ELECTRIC_SPARK, EXPLOSION_EMITTER, FLASH, POOF, PORTAL, REVERSE_PORTAL, SONIC_BOOM, SWEEP_ATTACK, WITCH;

    public record DustOptions(Color color, float size) {}
}
