// Stand-in for the Paper server API (stubs/, not the real server).
package org.bukkit.event.inventory;

import java.util.Set;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Lacks the server event's map of new items by slot, and its result cursor.
 */
public class InventoryDragEvent extends Event {
    private final InventoryView view;
    private final ItemStack oldCursor;
    private final Set<Integer> rawSlots;

    public InventoryDragEvent(InventoryView view, ItemStack oldCursor, Set<Integer> rawSlots) {
        this.view = view; this.oldCursor = oldCursor; this.rawSlots = rawSlots;
    }

    public InventoryView getView() { return view; }
    public Entity getWhoClicked() { return view.getPlayer(); }
    public ItemStack getOldCursor() { return oldCursor; }
    public Set<Integer> getRawSlots() { return rawSlots; }
}
