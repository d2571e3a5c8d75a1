// Stand-in for the Paper server API (stubs/, not the real server): a recipe as the server keeps it.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;

public class ShapedRecipe {
    private final NamespacedKey key;
    private final ItemStack result;
    private final Map<Character, Material> ingredients = new LinkedHashMap<>();
    private String[] shape;

    public ShapedRecipe(NamespacedKey key, ItemStack result) { this.key = key; this.result = result.clone(); }

    /**
     * Any rows pass here; Paper throws unless there are one to three rows of equal length.
     */
    public ShapedRecipe shape(String... rows) { shape = rows.clone(); return this; }
    public ShapedRecipe setIngredient(char symbol, Material material) { ingredients.put(symbol, material); return this; }
    public NamespacedKey getKey() { return key; }
    public ItemStack getResult() { return result.clone(); }
    public String[] getShape() { return shape.clone(); }
    public Map<Character, Material> getIngredientMap() { return ingredients; }
}
