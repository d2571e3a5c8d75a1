// Stand-in for the Paper server API (stubs/, not the real server): the player's 2x2 grid; slot 0 is the result, 1-4 the matrix.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;

public class CraftingInventory extends Inventory {
    public CraftingInventory(Player owner) { super(InventoryType.CRAFTING, 5, Component.text("Crafting"), owner); }

    public ItemStack[] getMatrix() { return new ItemStack[] {getItem(1), getItem(2), getItem(3), getItem(4)}; }
    public void setMatrix(ItemStack... matrix) { for (int i = 0; i < 4; i++) setItem(i + 1, i < matrix.length ? matrix[i] : null); }
    public ItemStack getResult() { return getItem(0); }
    public void setResult(ItemStack result) { setItem(0, result); }
}
