package me.garmetia.minecraft06;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

class CommandJobsTest extends ServerTest {

    @Test
    void giveGemPutsItIntoTheTargetsInventoryWithItsModelData() {
        run(alice, "m06 give Bob purple 2");

        ItemMeta meta = bob.getInventory().getItem(0).getItemMeta();
        assertEquals(1018, meta.getCustomModelData());
        assertEquals("Purple", meta.getPersistentDataContainer().get(gm.GEM_TYPE_KEY, PersistentDataType.STRING));
        assertEquals(2, meta.getPersistentDataContainer().get(gm.PROGRESSION_KEY, PersistentDataType.INTEGER));
        assertEquals(1, bob.getInventory().getItem(0).getMaxStackSize());
        assertEquals("Gave Purple (Lvl 2) to Bob", last(alice));
    }
}
