// Stand-in for the Paper server API (stubs/, not the real server): an effect's type, duration in ticks and amplifier (0 is level I).
package org.bukkit.potion;

public record PotionEffect(PotionEffectType getType, int getDuration, int getAmplifier, boolean ambient, boolean particles, boolean icon) {}
