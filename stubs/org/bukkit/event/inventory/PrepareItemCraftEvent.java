// Stand-in for the Paper server API (stubs/, not the real server).
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.CraftingInventory;

public class PrepareItemCraftEvent extends Event {
    private final CraftingInventory inventory;

    public PrepareItemCraftEvent(CraftingInventory inventory) { this.inventory = inventory; }

    public CraftingInventory getInventory() { return inventory; }
}
