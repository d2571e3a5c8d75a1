// Stand-in for the Paper server API (stubs/, not the real server).
package org.bukkit.event.inventory;

public enum InventoryAction { PICKUP_ALL, PLACE_ALL, SWAP_WITH_CURSOR, HOTBAR_SWAP, MOVE_TO_OTHER_INVENTORY, CLONE_STACK, COLLECT_TO_CURSOR }
