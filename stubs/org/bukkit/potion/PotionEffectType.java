// Stand-in for the Paper server API (stubs/, not the real server).
package org.bukkit.potion;

public enum PotionEffectType { SLOW_FALLING, SPEED, STRENGTH }
