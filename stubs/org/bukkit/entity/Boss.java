// Stand-in for the Paper server API (stubs/, not the real server): marks boss mobs.
package org.bukkit.entity;

public interface Boss {}
