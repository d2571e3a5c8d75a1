// Stand-in for the Paper server API (stubs/, not the real server): display name, lore, model data, stack size and persistent data of a stack.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.persistence.PersistentDataContainer;

public class ItemMeta implements Cloneable {
    private Component displayName;
    private List<Component> lore;
    private Integer customModelData, maxStackSize;
    private PersistentDataContainer data = new PersistentDataContainer();

    public Component displayName() { return displayName; }
    public void displayName(Component name) { displayName = name; }
    /** The display name as legacy text. */
    public String getDisplayName() { return displayName == null ? "" : LegacyComponentSerializer.legacySection().serialize(displayName); }
    public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
    public void lore(List<? extends Component> lines) { lore = lines == null ? null : new ArrayList<>(lines); }
    public boolean hasCustomModelData() { return customModelData != null; }
    /**
     * Gives 0 when unset; Paper throws IllegalStateException instead, so check hasCustomModelData
     * first.
     */
    public int getCustomModelData() { return customModelData == null ? 0 : customModelData; }
    public void setCustomModelData(Integer data) { customModelData = data; }
    public boolean hasMaxStackSize() { return maxStackSize != null; }
    /**
     * Gives 64 when unset; Paper throws IllegalStateException unless hasMaxStackSize is true.
     */
    public int getMaxStackSize() { return maxStackSize == null ? 64 : maxStackSize; }
    public void setMaxStackSize(Integer max) { maxStackSize = max; }
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
