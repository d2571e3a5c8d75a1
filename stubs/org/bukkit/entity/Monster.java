// Stand-in for the Paper server API (stubs/, not the real server): a mob kind.
package org.bukkit.entity;

public class Monster extends LivingEntity {}
