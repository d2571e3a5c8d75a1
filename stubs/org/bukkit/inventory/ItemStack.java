// Stand-in for the Paper server API (stubs/, not the real server): meta is copied on get, set and clone, as in the game.
package org.bukkit.inventory;

import java.util.function.Consumer;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * equals is not overridden, so stacks match only by identity, and every material stacks to 64
 * unless meta sets a size; the server compares type, amount and meta and sizes by material.
 */
public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }
    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public boolean hasItemMeta() { return meta != null; }
    public ItemMeta getItemMeta() { return meta != null ? meta.clone() : type == Material.BUNDLE ? new BundleMeta() : new ItemMeta(); }
    public boolean setItemMeta(ItemMeta meta) { this.meta = meta == null ? null : meta.clone(); return true; }

    public boolean editMeta(Consumer<? super ItemMeta> edit) {
        ItemMeta edited = getItemMeta();
        edit.accept(edited);
        return setItemMeta(edited);
    }

    public int getMaxStackSize() { return meta != null && meta.hasMaxStackSize() ? meta.getMaxStackSize() : 64; }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.setItemMeta(meta);
        return copy;
    }

    /** As the console prints a slot. */
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(type + (amount == 1 ? "" : " x" + amount));
        if (meta == null) return s.toString();
        if (meta.displayName() != null) s.append(" \"").append(PlainTextComponentSerializer.plainText().serialize(meta.displayName())).append('"');
        if (meta.hasCustomModelData()) s.append(" model ").append(meta.getCustomModelData());
        if (meta.lore() != null) s.append(" lore ").append(meta.lore().stream().map(PlainTextComponentSerializer.plainText()::serialize).toList());
        return s.toString();
    }
}
