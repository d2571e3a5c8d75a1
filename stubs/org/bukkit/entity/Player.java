// Stand-in for the Paper server API (stubs/, not the real server): an online player; it records what it is sent.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Chat lines go into a list and are echoed to the server output, the action bar keeps only the
 * last text, and boss bars sit in a set. Sounds, particles and updateInventory do nothing, and
 * opening or closing an inventory fires no event, unlike the server, where an open can be
 * cancelled and return null.
 */
public class Player extends LivingEntity implements CommandSender {
    private final Server server;
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final CraftingInventory crafting = new CraftingInventory(this);
    private final Set<NamespacedKey> recipes = new HashSet<>();
    private final List<String> messages = new ArrayList<>();
    private final Set<BossBar> bossBars = new LinkedHashSet<>();
    private String actionBar = "";
    private boolean op, sneaking, sprinting;
    private float walkSpeed = 0.2f;
    private ItemStack cursor;
    private InventoryView view;

    public Player(Server server, String name) {
        this.server = server;
        this.name = name;
        height = 1.8;
        closeInventory();
    }

    @Override public String getName() { return name; }
    @Override public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }
    public boolean isOnline() { return server.getOnlinePlayers().contains(this); }
    public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    public float getWalkSpeed() { return walkSpeed; }
    public void setWalkSpeed(float speed) { walkSpeed = speed; }

    public PlayerInventory getInventory() { return inventory; }
    public ItemStack getItemOnCursor() { return cursor; }
    public void setItemOnCursor(ItemStack item) { cursor = item; }
    public void updateInventory() {}
    public InventoryView getOpenInventory() { return view; }

    public InventoryView openInventory(Inventory top) {
        view = new InventoryView(this, top, inventory);
        server.printInventory("[" + name + "] opened " + view.getTitle() + ":", top);
        return view;
    }

    /** Back to the player's own view: the crafting grid on top. */
    public void closeInventory() { view = new InventoryView(this, crafting, inventory); }

    public boolean discoverRecipe(NamespacedKey key) { return recipes.add(key); }
    public boolean hasDiscoveredRecipe(NamespacedKey key) { return recipes.contains(key); }

    @Override
    public void sendMessage(Component message) {
        String text = PlainTextComponentSerializer.plainText().serialize(message);
        messages.add(text);
        server.print("[" + name + "] " + text);
    }

    /** The chat messages received, as plain text, in order. */
    public List<String> getMessages() { return messages; }
    @Override public void sendActionBar(Component message) { actionBar = PlainTextComponentSerializer.plainText().serialize(message); }
    public String getActionBar() { return actionBar; }
    @Override public void showBossBar(BossBar bar) { bossBars.add(bar); }
    @Override public void hideBossBar(BossBar bar) { bossBars.remove(bar); }
    public Set<BossBar> getBossBars() { return bossBars; }

    public void playSound(Location at, Sound sound, float volume, float pitch) {}
    public void spawnParticle(Particle particle, Location at, int count, Object... data) {}
}
