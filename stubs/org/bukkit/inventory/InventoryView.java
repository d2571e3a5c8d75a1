// Stand-in for the Paper server API (stubs/, not the real server): the open top inventory over the player's own; raw slots count the top first.
package org.bukkit.inventory;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.entity.Player;

public class InventoryView {
    private final Player player;
    private final Inventory top, bottom;

    public InventoryView(Player player, Inventory top, Inventory bottom) { this.player = player; this.top = top; this.bottom = bottom; }

    public Player getPlayer() { return player; }
    public Inventory getTopInventory() { return top; }
    public String getTitle() { return LegacyComponentSerializer.legacySection().serialize(top.title()); }
    public Inventory getInventory(int rawSlot) { return rawSlot < top.getSize() ? top : bottom; }
    public ItemStack getItem(int rawSlot) { return rawSlot < top.getSize() ? top.getItem(rawSlot) : bottom.getItem(rawSlot - top.getSize()); }
}
