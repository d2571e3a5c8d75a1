// Stand-in for the Paper server API (stubs/, not the real server): a click on a raw slot of an inventory view.
package org.bukkit.event.inventory;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event {
    private final InventoryView view;
    private final int rawSlot, hotbarButton;
    private final ClickType click;
    private final InventoryAction action;

    /** hotbarButton is the number key pressed, or -1. */
    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click, InventoryAction action, int hotbarButton) {
        this.view = view; this.rawSlot = rawSlot; this.click = click; this.action = action; this.hotbarButton = hotbarButton;
    }

    public InventoryView getView() { return view; }
    public Entity getWhoClicked() { return view.getPlayer(); }
    public ClickType getClick() { return click; }
    public InventoryAction getAction() { return action; }
    public int getHotbarButton() { return hotbarButton; }
    public ItemStack getCurrentItem() { return view.getItem(rawSlot); }
    public ItemStack getCursor() { return ((Player) view.getPlayer()).getItemOnCursor(); }
    public Inventory getClickedInventory() { return view.getInventory(rawSlot); }
}
