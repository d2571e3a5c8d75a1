// Stand-in for the Paper server API (stubs/, not the real server): the item types the plug-in and its tests use.
package org.bukkit;

public enum Material {
    AIR, AMETHYST_CLUSTER, AMETHYST_SHARD, ARROW, BLUE_STAINED_GLASS, BUNDLE, DIAMOND, ECHO_SHARD,
    HEART_OF_THE_SEA, NETHERITE_INGOT, NETHER_STAR, SKELETON_SKULL, STONE
}
