// Stand-in for the Paper server API (stubs/, not the real server): the stacks held in a bundle.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.ItemStack;

public class BundleMeta extends ItemMeta {
    private List<ItemStack> items = new ArrayList<>();

    public List<ItemStack> getItems() { return new ArrayList<>(items); }
    public void setItems(List<ItemStack> stacks) { items = new ArrayList<>(stacks); }
    public void addItem(ItemStack stack) { items.add(stack); }

    @Override
    public BundleMeta clone() {
        BundleMeta copy = (BundleMeta) super.clone();
        copy.items = new ArrayList<>(items);
        return copy;
    }
}
