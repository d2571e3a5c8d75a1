/*
 * Plugin entry point that wires everything up on enable. It stores a static instance, creates the
 * GemManager (which starts its per-tick timer), registers the event listener and the "minecraft06"
 * command executor and tab completer, and adds three crafting recipes for upgrade items. On
 * disable it hides the manager's boss bars.
 */
package me.garmetia.minecraft06;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.plugin.java.JavaPlugin;

public final class Minecraft06 extends JavaPlugin {

    private static Minecraft06 instance;
    private GemManager gemManager;

    @Override
    public void onEnable() {
        instance = this;
        // Must come before registerUpgradeRecipes, which builds each recipe's result through
        // gemManager.createUpgradeItem.
        gemManager = new GemManager(this);

        getServer().getPluginManager().registerEvents(new GemListener(this), this);
        GemCommand cmd = new GemCommand(this);
        getCommand("minecraft06").setExecutor(cmd);
        getCommand("minecraft06").setTabCompleter(cmd);

        registerUpgradeRecipes();

        getLogger().info("Minecraft06 by gemcrafter loaded successfully!");
    }

    /**
     * All three recipes share the echo shard on top, netherite ingots at the middle sides, a
     * nether star in the centre and an amethyst shard at the bottom; tier 2 adds diamonds and tier
     * 3 skeleton skulls in the corners.
     */
    private void registerUpgradeRecipes() {
        ShapedRecipe recipe1 = new ShapedRecipe(new NamespacedKey(this, "gem_prog_1"), gemManager.createUpgradeItem(1));
        recipe1.shape(" E ", "NSN", " A ");
        recipe1.setIngredient('E', Material.ECHO_SHARD);
        recipe1.setIngredient('N', Material.NETHERITE_INGOT);
        recipe1.setIngredient('S', Material.NETHER_STAR);
        recipe1.setIngredient('A', Material.AMETHYST_SHARD);
        getServer().addRecipe(recipe1);

        ShapedRecipe recipe2 = new ShapedRecipe(new NamespacedKey(this, "gem_prog_2"), gemManager.createUpgradeItem(2));
        recipe2.shape("DED", "NSN", "DAD");
        recipe2.setIngredient('D', Material.DIAMOND);
        recipe2.setIngredient('E', Material.ECHO_SHARD);
        recipe2.setIngredient('N', Material.NETHERITE_INGOT);
        recipe2.setIngredient('S', Material.NETHER_STAR);
        recipe2.setIngredient('A', Material.AMETHYST_SHARD);
        getServer().addRecipe(recipe2);

        ShapedRecipe recipe3 = new ShapedRecipe(new NamespacedKey(this, "gem_prog_3"), gemManager.createUpgradeItem(3));
        recipe3.shape("KEK", "NSN", "KAK");
        recipe3.setIngredient('K', Material.SKELETON_SKULL);
        recipe3.setIngredient('E', Material.ECHO_SHARD);
        recipe3.setIngredient('N', Material.NETHERITE_INGOT);
        recipe3.setIngredient('S', Material.NETHER_STAR);
        recipe3.setIngredient('A', Material.AMETHYST_SHARD);
        getServer().addRecipe(recipe3);
    }

    @Override
    public void onDisable() {
        // The null check covers the case where onEnable stopped before gemManager was assigned.
        if (gemManager != null) {
            gemManager.removeAllBars();
        }
        getLogger().info("Minecraft06 disabled.");
    }

    public static Minecraft06 getInstance() {
        return instance;
    }

    public GemManager getGemManager() {
        return gemManager;
    }
}
