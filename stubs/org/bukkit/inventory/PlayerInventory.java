// Stand-in for the Paper server API (stubs/, not the real server): 41 slots, 0-35 storage (0 is the held main-hand slot), 36-39 armour, 40 off hand.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;

public class PlayerInventory extends Inventory {
    public PlayerInventory(Player owner) { super(InventoryType.PLAYER, 41, Component.text("Inventory"), owner); }

    @Override protected int storageSize() { return 36; }

    public ItemStack getItemInMainHand() { return getItem(0); }
    public ItemStack getItemInOffHand() { return getItem(40); }
    public void setItemInMainHand(ItemStack item) { setItem(0, item); }
    public ItemStack getItem(EquipmentSlot slot) { return getItem(slot == EquipmentSlot.OFF_HAND ? 40 : 0); }
}
