/*
 * Keeps per-player gem state in memory, keyed by player UUID: energy, ability cooldowns, per-gem
 * use counts with last-use times, and one-way trust sets. It also builds the gem, upgrade and menu
 * items, and marks them with persistent-data keys so that isGem and isUpgradeItem can recognise
 * them later. The constructor starts a timer that runs every tick and, for each online player,
 * refreshes the boss bar, then the action bar, then regenerates energy. The boss bar shows the
 * first of these that applies: an active cooldown for the held gem's ability key, a combo
 * countdown for White or Purple gems within 10 seconds of last use, or the energy level.
 */
package me.garmetia.minecraft06;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitRunnable;

public class GemManager {

    private final Minecraft06 plugin;
    private final Map<UUID, BossBar> energyBars = new HashMap<>();
    /**
     * Energy runs from 0 to 100; a player with no entry counts as full (100.0) everywhere it is
     * read.
     */
    private final Map<UUID, Double> energy = new HashMap<>();

    /**
     * Only stored and returned here; nothing in this class checks it.
     */
    private boolean gameStarted = false;

    /**
     * Trust is one-way per entry (owner UUID to the set of trusted UUIDs); areMutuallyTrusted
     * needs both directions.
     */
    private final Map<UUID, Set<UUID>> trustMap = new HashMap<>();
    /**
     * cooldownEnds holds absolute epoch-millisecond end times per ability key, and cooldownTotals
     * holds the full duration, which is used to scale boss bar progress.
     */
    private final Map<UUID, Map<String, Long>> cooldownEnds = new HashMap<>();
    private final Map<UUID, Map<String, Long>> cooldownTotals = new HashMap<>();
    /**
     * currentUses counts uses in the current combo; lastUseTime holds the time of each gem type's
     * latest addUse and drives the 10-second combo window.
     */
    private final Map<UUID, Map<String, Integer>> currentUses = new HashMap<>();
    private final Map<UUID, Map<String, Long>> lastUseTime = new HashMap<>();

    public final NamespacedKey GEM_TYPE_KEY;
    public final NamespacedKey PROGRESSION_KEY;
    public final NamespacedKey UPGRADE_KEY;

    /**
     * Formats milliseconds divided by 1000 with one decimal, e.g. 7500 ms gives "7.5".
     */
    private final DecimalFormat df = new DecimalFormat("0.0");
    private final Random random = new Random();

    /**
     * Order matters: the type at index i owns custom model data 1000 + 4*i through 1000 + 4*i + 3,
     * one value per level 0 to 3, and openGemTypeMenu has exactly one slot per entry.
     */
    public final String[] GEM_TYPES = {
            "Blue", "Red", "Green", "White", "Purple", "Light Blue", "Yellow", "Rainbow"
    };

    public GemManager(Minecraft06 plugin) {
        this.plugin = plugin;
        GEM_TYPE_KEY = new NamespacedKey(plugin, "gem_type");
        PROGRESSION_KEY = new NamespacedKey(plugin, "progression");
        UPGRADE_KEY = new NamespacedKey(plugin, "gem_upgrade_tier");

        // Delay 0 and period 1 tick, so this runs every server tick; the boss bar is drawn before
        // regenEnergy, so it shows the value from before this tick's regeneration.
        new BukkitRunnable() {
            public void run() {
                for (Player p : plugin.getServer().getOnlinePlayers()) {
                    updateBossBar(p);
                    updateActionBar(p);
                    regenEnergy(p);
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    public void setGameStarted(boolean started) { this.gameStarted = started; }
    public boolean isGameStarted() { return gameStarted; }

    /**
     * Picks uniformly from the seven non-Rainbow types and gives a progression-0 gem at the type's
     * base model data, e.g. "Green" at index 2 gives 1000 + 2*4 = 1008.
     */
    public void giveRandomGem(Player p) {
        List<String> pool = new ArrayList<>();
        for (String type : GEM_TYPES) {
            if (!type.equals("Rainbow")) {
                pool.add(type);
            }
        }

        String type = pool.get(random.nextInt(pool.size()));
        // The chosen type always comes from GEM_TYPES, so the loop always finds it; the default of
        // 0 is never used here.
        int index = 0;
        for (int i = 0; i < GEM_TYPES.length; i++) {
            if (GEM_TYPES[i].equals(type)) {
                index = i;
                break;
            }
        }

        int modelData = 1000 + (index * 4);

        ItemStack gem = createGem(type, 0, modelData);
        p.getInventory().addItem(gem);
        p.sendMessage(Component.text("You received a " + type + " Gem!", NamedTextColor.GREEN));
    }

    /**
     * Stores type and progression in persistent data, and isGem and getGemItem rely on that type
     * key; Rainbow gems get no progression lore but still carry the progression value.
     */
    public ItemStack createGem(String type, int progression, int customModelData) {
        ItemStack gem = new ItemStack(Material.AMETHYST_SHARD);
        ItemMeta meta = gem.getItemMeta();
        meta.displayName(Component.text(type + " Gem", getGemColor(type)));

        if (!type.equals("Rainbow")) {
            List<Component> lore = new ArrayList<>();
            lore.add(Component.text("Progression: " + progression, NamedTextColor.GRAY));
            meta.lore(lore);
        }

        meta.setCustomModelData(customModelData);
        meta.getPersistentDataContainer().set(GEM_TYPE_KEY, PersistentDataType.STRING, type);
        meta.getPersistentDataContainer().set(PROGRESSION_KEY, PersistentDataType.INTEGER, progression);
        gem.setItemMeta(meta);
        return gem;
    }

    /**
     * Builds a 27-slot chest GUI with the Gems button at slot 11 and the Upgraders button at slot
     * 15.
     */
    public void openMainMenu(Player p) {
        Inventory inv = Bukkit.createInventory(null, 27, Component.text("Sonic 06 Menu"));
        ItemStack gemsBtn = new ItemStack(Material.AMETHYST_CLUSTER);
        ItemMeta gMeta = gemsBtn.getItemMeta();
        gMeta.displayName(Component.text("Gems", NamedTextColor.LIGHT_PURPLE));
        gemsBtn.setItemMeta(gMeta);
        inv.setItem(11, gemsBtn);

        ItemStack upgBtn = new ItemStack(Material.HEART_OF_THE_SEA);
        ItemMeta uMeta = upgBtn.getItemMeta();
        uMeta.displayName(Component.text("Upgraders", NamedTextColor.GOLD));
        upgBtn.setItemMeta(uMeta);
        inv.setItem(15, upgBtn);

        p.openInventory(inv);
    }

    public void openGemTypeMenu(Player p) {
        Inventory inv = Bukkit.createInventory(null, 27, Component.text("Gem Types"));
        // Exactly eight slots, matching the eight GEM_TYPES; a longer type array would index past
        // this array.
        int[] slots = {1, 3, 5, 7, 19, 21, 23, 25};

        for (int i = 0; i < GEM_TYPES.length; i++) {
            String type = GEM_TYPES[i];
            int modelData = 1000 + (i * 4);
            inv.setItem(slots[i], createGuiIcon(type, modelData));
        }

        inv.setItem(18, createBackButton());
        p.openInventory(inv);
    }
    /**
     * For a type not in GEM_TYPES, typeIndex stays 0, so its items use Blue's model data range
     * under the given name.
     */
    public void openGemSelection(Player p, String type) {
        Inventory inv = Bukkit.createInventory(null, 27, Component.text(type + " Selection"));

        int typeIndex = 0;
        for (int i = 0; i < GEM_TYPES.length; i++) {
            if (GEM_TYPES[i].equals(type)) {
                typeIndex = i;
                break;
            }
        }

        if (type.equals("Rainbow")) {
            int modelData = 1000 + (typeIndex * 4);
            inv.setItem(13, createGem("Rainbow", 0, modelData));
        } else {
            // Levels 0 to 3 go to slots 10, 12, 14 and 16 with model data base + level, e.g. Red
            // (index 1) at level 2 gives 1000 + 4 + 2 = 1006.
            int[] slots = {10, 12, 14, 16};
            for (int lvl = 0; lvl <= 3; lvl++) {
                int modelData = 1000 + (typeIndex * 4) + lvl;
                inv.setItem(slots[lvl], createGem(type, lvl, modelData));
            }
        }
        inv.setItem(18, createBackButton());
        p.openInventory(inv);
    }
    public void openUpgraderMenu(Player p) {
        Inventory inv = Bukkit.createInventory(null, 27, Component.text("Upgraders"));
        inv.setItem(11, createUpgradeItem(1));
        inv.setItem(13, createUpgradeItem(2));
        inv.setItem(15, createUpgradeItem(3));
        inv.setItem(18, createBackButton());
        p.openInventory(inv);
    }

    public ItemStack createBackButton() {
        ItemStack item = new ItemStack(Material.ARROW);
        ItemMeta meta = item.getItemMeta();
        meta.setMaxStackSize(1);
        meta.displayName(Component.text("Back", NamedTextColor.RED));
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Rainbow and any unrecognised type fall through to gold.
     */
    private NamedTextColor getGemColor(String type) {
        return switch (type) {
            case "Blue" -> NamedTextColor.BLUE;
            case "Red" -> NamedTextColor.RED;
            case "Green" -> NamedTextColor.GREEN;
            case "White" -> NamedTextColor.WHITE;
            case "Purple" -> NamedTextColor.LIGHT_PURPLE;
            case "Light Blue" -> NamedTextColor.AQUA;
            case "Yellow" -> NamedTextColor.YELLOW;
            default -> NamedTextColor.GOLD;
        };
    }

    /**
     * Like createGem but with no lore and no progression key; it still carries GEM_TYPE_KEY, so
     * isGem returns true for these icons.
     */
    public ItemStack createGuiIcon(String type, int customModelData) {
        ItemStack gem = new ItemStack(Material.AMETHYST_SHARD);
        ItemMeta meta = gem.getItemMeta();
        meta.displayName(Component.text(type + " Gem", getGemColor(type)));
        meta.setCustomModelData(customModelData);
        meta.getPersistentDataContainer().set(GEM_TYPE_KEY, PersistentDataType.STRING, type);
        gem.setItemMeta(meta);
        return gem;
    }

    /**
     * The tier serves as both custom model data and the UPGRADE_KEY value; the lore names the step
     * into that tier, e.g. tier 2 reads "Level 1 -> 2".
     */
    public ItemStack createUpgradeItem(int tier) {
        ItemStack item = new ItemStack(Material.HEART_OF_THE_SEA);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text("Gem Progression " + tier, NamedTextColor.GOLD));
        meta.setCustomModelData(tier);
        meta.getPersistentDataContainer().set(UPGRADE_KEY, PersistentDataType.INTEGER, tier);

        List<Component> lore = new ArrayList<>();
        lore.add(Component.text("Upgrades a Gem from", NamedTextColor.GRAY));
        lore.add(Component.text("Level " + (tier - 1) + " -> " + tier, NamedTextColor.YELLOW));
        meta.lore(lore);

        item.setItemMeta(meta);
        return item;
    }

    public boolean isUpgradeItem(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        return item.getItemMeta().getPersistentDataContainer().has(UPGRADE_KEY, PersistentDataType.INTEGER);
    }

    /**
     * Returns -1 for anything that is not an upgrade item, so callers can test the sign instead of
     * checking for null.
     */
    public int getUpgradeTier(ItemStack item) {
        if (!isUpgradeItem(item)) return -1;
        return item.getItemMeta().getPersistentDataContainer().get(UPGRADE_KEY, PersistentDataType.INTEGER);
    }

    /**
     * The main hand wins when both hands hold gems; returns null when neither does.
     */
    public ItemStack getGemItem(Player p) {
        ItemStack main = p.getInventory().getItemInMainHand();
        if (isGem(main)) return main;
        ItemStack off = p.getInventory().getItemInOffHand();
        if (isGem(off)) return off;
        return null;
    }

    public boolean isGem(ItemStack item) {
        return item != null && item.hasItemMeta() && item.getItemMeta().getPersistentDataContainer().has(GEM_TYPE_KEY, PersistentDataType.STRING);
    }

    /**
     * Clears energy, cooldown, use-count and bar entries for the player; trust sets and last-use
     * times remain in their maps.
     */
    public void removePlayer(Player p) {
        energyBars.remove(p.getUniqueId());
        energy.remove(p.getUniqueId());
        cooldownEnds.remove(p.getUniqueId());
        cooldownTotals.remove(p.getUniqueId());
        currentUses.remove(p.getUniqueId());
    }

    /**
     * Adds one direction of trust; the set ignores duplicates.
     */
    public void addTrust(Player p, UUID target) {
        trustMap.computeIfAbsent(p.getUniqueId(), k -> new HashSet<>()).add(target);
    }

    public void removeTrust(Player p, UUID target) {
        if (trustMap.containsKey(p.getUniqueId())) {
            trustMap.get(p.getUniqueId()).remove(target);
        }
    }

    /**
     * A player always trusts themselves; otherwise each player must have added the other.
     */
    public boolean areMutuallyTrusted(Player p1, Player p2) {
        if (p1.equals(p2)) return true;
        Set<UUID> p1Trusts = trustMap.getOrDefault(p1.getUniqueId(), Collections.emptySet());
        Set<UUID> p2Trusts = trustMap.getOrDefault(p2.getUniqueId(), Collections.emptySet());
        return p1Trusts.contains(p2.getUniqueId()) && p2Trusts.contains(p1.getUniqueId());
    }

    /**
     * The long multiplier keeps the product out of int range, e.g. 30 s becomes 30000 ms; a new
     * call replaces any running cooldown for the same key.
     */
    public void setCooldown(Player p, String key, int seconds) {
        long durationMillis = seconds * 1000L;
        cooldownEnds.computeIfAbsent(p.getUniqueId(), k -> new HashMap<>()).put(key, System.currentTimeMillis() + durationMillis);
        cooldownTotals.computeIfAbsent(p.getUniqueId(), k -> new HashMap<>()).put(key, durationMillis);
    }

    public boolean isOnCooldown(Player p, String key) {
        if (!cooldownEnds.containsKey(p.getUniqueId())) return false;
        Long end = cooldownEnds.get(p.getUniqueId()).get(key);
        return end != null && end > System.currentTimeMillis();
    }

    /**
     * Remaining milliseconds, clamped to 0 once the end time has passed or when no cooldown
     * exists.
     */
    public long getCooldownTime(Player p, String key) {
        if (!cooldownEnds.containsKey(p.getUniqueId())) return 0;
        Long end = cooldownEnds.get(p.getUniqueId()).get(key);
        if (end == null) return 0;
        return Math.max(0, end - System.currentTimeMillis());
    }

    /**
     * As a side effect, this creates the player's inner map, which addUse relies on when it calls
     * get without a null check.
     */
    public int getUses(Player p, String gemType) {
        return currentUses.computeIfAbsent(p.getUniqueId(), k -> new HashMap<>()).getOrDefault(gemType, 0);
    }

    /**
     * Calling getUses first guarantees that currentUses has this player's inner map before put.
     */
    public void addUse(Player p, String gemType) {
        int u = getUses(p, gemType);
        currentUses.get(p.getUniqueId()).put(gemType, u + 1);
        lastUseTime.computeIfAbsent(p.getUniqueId(), k -> new HashMap<>()).put(gemType, System.currentTimeMillis());
    }

    public void resetUses(Player p, String gemType) {
        currentUses.computeIfAbsent(p.getUniqueId(), k -> new HashMap<>()).put(gemType, 0);
    }

    /**
     * Returns 0 for a gem type never used, which makes the computed time-since very large, so the
     * combo display stays off.
     */
    public long getLastUseTime(Player p, String gemType) {
        return lastUseTime.computeIfAbsent(p.getUniqueId(), k -> new HashMap<>()).getOrDefault(gemType, 0L);
    }

    /**
     * Only White and Purple show remaining uses, and only within 10 s of the last use; the maximum
     * is level + 1, e.g. level 2 with 1 use shows "Uses Left: 2".
     */
    private void updateActionBar(Player p) {
        ItemStack item = getGemItem(p);
        if (item == null) {
            p.sendActionBar(Component.empty());
            return;
        }

        // Never null here, because getGemItem only returns items that carry GEM_TYPE_KEY.
        String type = item.getItemMeta().getPersistentDataContainer().get(GEM_TYPE_KEY, PersistentDataType.STRING);
        int level = item.getItemMeta().getPersistentDataContainer().getOrDefault(PROGRESSION_KEY, PersistentDataType.INTEGER, 0);

        if (type.equals("White") || type.equals("Purple")) {
            int maxUses = level + 1;
            int current = getUses(p, type);
            long timeSince = System.currentTimeMillis() - getLastUseTime(p, type);

            if (current > 0 && timeSince < 10000) {
                p.sendActionBar(Component.text("Uses Left: " + (maxUses - current), NamedTextColor.YELLOW));
            } else {
                p.sendActionBar(Component.empty());
            }
        } else {
            p.sendActionBar(Component.empty());
        }
    }

    /**
     * Lazily creates and shows one boss bar per player, then picks what to show in priority order:
     * cooldown, then combo timer, then energy.
     */
    private void updateBossBar(Player p) {
        if (!energyBars.containsKey(p.getUniqueId())) {
            BossBar bar = BossBar.bossBar(Component.text("Gem Energy"), 1.0f, BossBar.Color.BLUE, BossBar.Overlay.PROGRESS);
            energyBars.put(p.getUniqueId(), bar);
            p.showBossBar(bar);
        }

        BossBar bar = energyBars.get(p.getUniqueId());

        ItemStack item = getGemItem(p);
        String type = null;
        if (item != null) {
            type = item.getItemMeta().getPersistentDataContainer().get(GEM_TYPE_KEY, PersistentDataType.STRING);
        }

        if (type != null) {
            String key = type;
            // Yellow and Red each have two cooldown keys, and the one shown depends on whether the
            // player is sneaking.
            if (type.equals("Yellow")) key = p.isSneaking() ? "Yellow_Shield" : "Yellow_Magnet";
            if (type.equals("Red")) key = p.isSneaking() ? "Red_Stop" : "Red_Slow";

            if (isOnCooldown(p, key)) {
                long timeLeft = getCooldownTime(p, key);
                // A key on cooldown always has a total from setCooldown; e.g. 7500 ms left of
                // 10000 ms shows "Cooldown: 7.5s" at progress 0.75.
                long total = cooldownTotals.get(p.getUniqueId()).getOrDefault(key, 1000L);

                bar.name(Component.text("Cooldown: " + df.format(timeLeft / 1000.0) + "s", NamedTextColor.AQUA));
                bar.color(BossBar.Color.BLUE);
                bar.progress(Math.max(0.0f, Math.min(1.0f, ((float) timeLeft / (float) total))));
                return;
            }
        }

        if (type != null && (type.equals("White") || type.equals("Purple"))) {
            int uses = getUses(p, type);
            long timeSince = System.currentTimeMillis() - getLastUseTime(p, type);

            // e.g. 2500 ms since the last use leaves 7500 ms, so the bar shows "Combo Reset: 7.5s"
            // at progress 0.75.
            if (uses > 0 && timeSince < 10000) {
                float prog = (float)(10000 - timeSince) / 10000f;
                bar.name(Component.text("Combo Reset: " + df.format((10000-timeSince)/1000.0) + "s", NamedTextColor.YELLOW));
                bar.color(BossBar.Color.YELLOW);
                bar.progress(Math.max(0.0f, Math.min(1.0f, prog)));
                return;
            } else if (uses > 0 && timeSince >= 10000) {
                resetUses(p, type);
            }
        }

        // Missing energy counts as full; progress is cur / 100, e.g. 40.0 gives 0.4.
        double cur = energy.getOrDefault(p.getUniqueId(), 100.0);
        bar.name(Component.text("Gem Energy"));
        bar.color(BossBar.Color.BLUE);
        bar.progress((float) (cur / 100.0));
    }

    /**
     * Adds 1.5 per tick, capped at 100, so an empty bar refills in 67 ticks (100 / 1.5 ≈ 66.7,
     * rounded up); at full energy nothing is written.
     */
    private void regenEnergy(Player p) {
        double cur = energy.getOrDefault(p.getUniqueId(), 100.0);
        if (cur < 100) {
            cur += 1.5;
            if (cur > 100) cur = 100;
            energy.put(p.getUniqueId(), cur);
        }
    }

    /**
     * Deducts only when the full amount is available; otherwise energy is left unchanged, the
     * player gets a message and the method returns false.
     */
    public boolean useEnergy(Player p, double amount) {
        double cur = energy.getOrDefault(p.getUniqueId(), 100.0);
        if (cur >= amount) {
            energy.put(p.getUniqueId(), cur - amount);
            return true;
        }
        p.sendMessage(Component.text("Not enough energy!", NamedTextColor.RED));
        return false;
    }

    /**
     * Refills energy and clears cooldowns and use counts; setting the progress here shows a full
     * bar at once, before the next tick redraws it.
     */
    public void resetPlayer(Player p) {
        energy.put(p.getUniqueId(), 100.0);
        cooldownEnds.remove(p.getUniqueId());
        cooldownTotals.remove(p.getUniqueId());
        currentUses.remove(p.getUniqueId());
        BossBar bar = energyBars.get(p.getUniqueId());
        if (bar != null) bar.progress(1.0f);
    }

    /**
     * Hides every stored bar from every online player, then empties the map, so updateBossBar
     * would build fresh bars if it runs again.
     */
    public void removeAllBars() {
        for (BossBar bar : energyBars.values()) {
            plugin.getServer().getOnlinePlayers().forEach(p -> p.hideBossBar(bar));
        }
        energyBars.clear();
    }
}
