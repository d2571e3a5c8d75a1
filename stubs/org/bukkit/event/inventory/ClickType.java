// Stand-in for the Paper server API (stubs/, not the real server).
package org.bukkit.event.inventory;

public enum ClickType { LEFT, RIGHT, SHIFT_LEFT, MIDDLE, NUMBER_KEY, SWAP_OFFHAND, DOUBLE_CLICK }
