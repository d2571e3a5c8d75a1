// Stand-in for the Paper server API (stubs/, not the real server): a fixed number of slots; a holder gives it a location.
package org.bukkit.inventory;

import java.util.HashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.event.inventory.InventoryType;

public class Inventory {
    private final InventoryType type;
    private final ItemStack[] items;
    private final Component title;
    private final Entity holder;

    public Inventory(InventoryType type, int size, Component title, Entity holder) {
        this.type = type; this.items = new ItemStack[size]; this.title = title; this.holder = holder;
    }

    public InventoryType getType() { return type; }
    public int getSize() { return items.length; }
    public Component title() { return title; }
    public Location getLocation() { return holder == null ? null : holder.getLocation(); }
    public ItemStack getItem(int slot) { return items[slot]; }
    public void setItem(int slot, ItemStack item) { items[slot] = item == null || item.getType() == org.bukkit.Material.AIR ? null : item; }
    public ItemStack[] getContents() { return items.clone(); }

    /** Slots that addItem fills. */
    protected int storageSize() { return items.length; }

    /** Puts each stack into the first free slot; returns what did not fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            int slot = 0;
            while (slot < storageSize() && items[slot] != null) slot++;
            if (slot < storageSize()) items[slot] = stacks[i];
            else left.put(i, stacks[i]);
        }
        return left;
    }
}
