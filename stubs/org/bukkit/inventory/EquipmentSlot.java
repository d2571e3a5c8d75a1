// Stand-in for the Paper server API (stubs/, not the real server).
package org.bukkit.inventory;

public enum EquipmentSlot { HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD }
