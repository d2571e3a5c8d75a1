// Stand-in for the Paper server API (stubs/, not the real server).
package org.bukkit.entity;

public class EnderPearl extends Projectile {}
