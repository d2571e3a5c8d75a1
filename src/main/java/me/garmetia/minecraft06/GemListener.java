/*
 * Implements the gem abilities as a Bukkit listener. Event handlers read each gem's type and level
 * from the item's persistent data, then spend energy and set cooldowns through GemManager before
 * running a per-type handler. Effects that outlast the click live in UUID-keyed sets and maps
 * (shield, no-fall, invulnerability, magnet, held and thrown entities), and onDamage, onMove,
 * onExpGain and onProjectileHit read them to cancel or alter later events. A one-tick repeating
 * task started in the constructor carries held entities, detects impacts of thrown ones, runs the
 * Blue sprint overdrive and pulls gems out of bundles. Inventory, drop, death, respawn and
 * crafting handlers keep gems and upgraders with their owner and allow only single-tier upgrades.
 */
package me.garmetia.minecraft06;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Ambient;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Boss;
import org.bukkit.entity.Display;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Ghast;
import org.bukkit.entity.Golem;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.MagmaCube;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Phantom;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Shulker;
import org.bukkit.entity.Slime;
import org.bukkit.entity.Squid;
import org.bukkit.entity.Villager;
import org.bukkit.entity.WanderingTrader;
import org.bukkit.entity.Warden;
import org.bukkit.entity.WaterMob;
import org.bukkit.entity.Wither;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

public class GemListener implements Listener {

    /**
     * Source of the GemManager used by every handler, and the owner of every task this class
     * schedules.
     */
    private final Minecraft06 plugin;
    /**
     * Public and static, so other classes can switch it. When false, the tick task stops emptying
     * bundles and the click and drag handlers stop blocking storage in bundles and containers.
     */
    public static boolean preventStorage = true;

    // State Tracking
    private final Set<UUID> invulnerablePlayers = new HashSet<>();
    /**
     * Players whose Yellow shield is up. handleYellowGem adds them and its task removes them after
     * 200 runs; onProjectileHit and onMove read the set.
     */
    private final Set<UUID> shieldPlayers = new HashSet<>();
    /**
     * Players frozen by a time stop. onMove consults it only while isTimeStopped is true, and the
     * resume task clears it.
     */
    private final Set<UUID> timeStoppedPlayers = new HashSet<>();
    /**
     * Players whose FALL damage onDamage cancels. Slam, White dash and Purple jump add entries,
     * and each removes its own entry on a timer or on landing.
     */
    private final Set<UUID> noFallDamage = new HashSet<>();
    /**
     * Maps a player with an active magnet to the gem level, which onExpGain uses to scale XP. The
     * magnet task removes the entry when it ends.
     */
    private final Map<UUID, Integer> magnetActivePlayers = new HashMap<>();
    /**
     * The running magnet task per player, kept so a new activation can cancel the previous one.
     */
    private final Map<UUID, BukkitTask> magnetTasks = new HashMap<>();
    /**
     * Gems and upgraders taken out of a player's death drops, held until onRespawn hands them
     * back.
     */
    private final Map<UUID, List<ItemStack>> itemsToRestore = new HashMap<>();
    /**
     * Players carrying the one-hit Overdrive shield from a level 3+ Blue gem. onDamage consumes it
     * on the next damage event, whatever its cause.
     */
    private final Set<UUID> overdriveShield = new HashSet<>();
    /**
     * Consecutive sprinting ticks while a Blue gem is held. The speed ramp and the shield timing
     * both derive from this count, and a reset to 0 restarts both.
     */
    private final Map<UUID, Integer> sprintTicks = new HashMap<>();
    /**
     * Players inside a Speed Burst. While a player is listed, their walk speed is 1.0, and every
     * path that would reset walk speed to 0.2 checks this set first so it does not cut the burst
     * short.
     */
    public static final Set<UUID> activeBlueDash = new HashSet<>();

    // Ability Cooldowns
    public static final Map<UUID, Long> catchCooldowns = new HashMap<>(); // 45s
    /**
     * These maps store the System.currentTimeMillis() of the last use and are read by
     * isCooldownActive. They are separate from GemManager's cooldowns, and onQuit clears all four
     * for a leaving player.
     */
    public static final Map<UUID, Long> slamCooldowns = new HashMap<>();  // 3s
    public static final Map<UUID, Long> swapCooldowns = new HashMap<>(); // 30s
    public static final Map<UUID, Long> vortexCooldowns = new HashMap<>(); // 30s

    // Light Blue Pearl Key
    private final NamespacedKey pearlLevelKey;

    // White Gem / Psycho Logic
    private final Map<UUID, Entity> heldEntities = new HashMap<>();
    /**
     * The entity's location when it was caught, keyed by entity UUID. handlePsychoImpact measures
     * the throw distance from it, and a release without a throw discards it.
     */
    private final Map<UUID, Location> catchOrigins = new HashMap<>();
    /**
     * UUIDs of thrown entities that updateThrownEntities checks each tick until they hit something
     * or stop existing.
     */
    private final Set<UUID> thrownEntities = new HashSet<>();
    /**
     * Maps a thrown entity's UUID to its thrower's UUID, so impact damage is credited to that
     * player.
     */
    private final Map<UUID, UUID> entityThrowers = new HashMap<>();
    /**
     * The time each player's catch was registered. It drives the 5-second hold limit in
     * updateHeldEntities and the 250 ms throw guard in onUseGem.
     */
    private final Map<UUID, Long> psychoCatchTimes = new HashMap<>();
    /**
     * Scoreboard team on the main scoreboard. Putting a held entity into it makes its glow show in
     * aqua.
     */
    private Team psychoTeam;

    // Disabled list, entries are "<uuid>:<ability>"
    public static final Set<String> disabledAbilities = new HashSet<>();

    /**
     * Global flag set for the three seconds of a time stop. While it is true, onDamage cancels
     * every damage event, in any world.
     */
    private boolean isTimeStopped = false;

    /**
     * Creates the pearl key and the PsychoGlow team, then starts the tick task, which runs until
     * the plugin's tasks are cancelled.
     */
    public GemListener(Minecraft06 plugin) {
        this.plugin = plugin;
        this.pearlLevelKey = new NamespacedKey(plugin, "gem_pearl_level");
        Scoreboard board = Bukkit.getScoreboardManager().getMainScoreboard();
        // An existing team with this name is reused, because registerNewTeam rejects a name that
        // is already registered. Setting the colour on every start keeps it aqua either way.
        this.psychoTeam = board.getTeam("PsychoGlow");
        if (psychoTeam == null) {
            psychoTeam = board.registerNewTeam("PsychoGlow");
        }
        psychoTeam.color(NamedTextColor.AQUA);

        // Runs on the main thread every tick (no delay, period 1), like the event handlers, so the
        // shared maps and sets are only ever touched from one thread.
        new BukkitRunnable() {
            @Override
            public void run() {
                updateHeldEntities();
                updateThrownEntities();

                for (Player p : Bukkit.getOnlinePlayers()) {
                    // Speed overdrive
                    ItemStack main = p.getInventory().getItemInMainHand();
                    ItemStack off = p.getInventory().getItemInOffHand();
                    ItemStack blueGem = null;

                    // The main hand wins when both hands hold a Blue gem, and the level is read
                    // from that stack.
                    if (isBlueGem(main)) blueGem = main;
                    else if (isBlueGem(off)) blueGem = off;

                    if (blueGem != null && !disabledAbilities.contains(p.getUniqueId() + ":Overdrive")) {
                        // A gem with no progression tag counts as level 0, which is below the
                        // Overdrive threshold.
                        int level = blueGem.getItemMeta().getPersistentDataContainer().getOrDefault(plugin.getGemManager().PROGRESSION_KEY, PersistentDataType.INTEGER, 0);

                        // Overdrive triggers at Level 2+
                        if (level >= 2 && p.isSprinting()) {
                            // The count keeps rising during a Speed Burst, so the shield can still
                            // arm mid-burst even though the speed ramp is skipped.
                            int ticks = sprintTicks.getOrDefault(p.getUniqueId(), 0) + 1;
                            sprintTicks.put(p.getUniqueId(), ticks);

                            if (!activeBlueDash.contains(p.getUniqueId())) {
                                // Gain per tick: Lvl 2 = 0.0005, higher levels = 0.001
                                // Caps: Lvl 2 = 0.4 (2x), higher levels = 0.6 (3x)
                                float speedGain = (level == 2) ? 0.0005f : 0.001f;
                                float maxSpeed = (level == 2) ? 0.4f : 0.6f;

                                // Worked example: at level 2 after 100 ticks, 0.2 + 100 × 0.0005 =
                                // 0.25, shown as 1.25×. Level 2 reaches its 0.4 cap at tick 400,
                                // and level 3+ reaches 0.6 at tick 400 too (0.2 + 400 × 0.001).
                                float newSpeed = 0.2f + (ticks * speedGain);
                                if (newSpeed > maxSpeed) newSpeed = maxSpeed;

                                p.setWalkSpeed(newSpeed);

                                // While still ramping, a chat message goes out every 20 ticks; at
                                // tick 200 on level 3 the speed is 0.4, shown as "2.0x". Once the
                                // cap is reached, the first branch is skipped and an action bar
                                // message appears every 40 ticks instead.
                                if (ticks % 20 == 0 && newSpeed < maxSpeed) {
                                    // Normal progression message
                                    float multiplier = newSpeed / 0.2f;
                                    p.sendMessage(Component.text("Speed Overdrive: " + String.format("%.1f", multiplier) + "x", NamedTextColor.AQUA));
                                } else if (newSpeed >= maxSpeed && ticks % 40 == 0) {
                                    // Max Speed Warning (Every 2 seconds to avoid spam)
                                    p.sendActionBar(Component.text("⚡ MAXIMUM OVERDRIVE ⚡", NamedTextColor.BLUE));
                                }
                            }

                            // Shield Logic (Level 3+ only)
                            if (level >= 3) {
                                // The equality check grants the shield exactly once per sprint
                                // run. ticks only returns to 0 when sprinting stops, the gem
                                // leaves both hands, Overdrive is disabled, or the shield absorbs
                                // a hit.
                                if (ticks == 60) { // 3 Seconds
                                    overdriveShield.add(p.getUniqueId());
                                    p.playSound(p.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 1f, 2f);
                                    p.sendMessage(Component.text("Overdrive Shield Active!", NamedTextColor.BLUE));
                                }

                                // Sparks appear every 5 ticks once the shield has armed. When the
                                // shield breaks, onDamage resets ticks to 0, which stops them.
                                if (ticks >= 60 && ticks % 5 == 0) {
                                    p.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, p.getLocation().add(0, 1, 0), 2, 0.5, 0.5, 0.5, 0);
                                }
                            }
                        } else if (level >= 2 && !p.isSprinting() && sprintTicks.getOrDefault(p.getUniqueId(), 0) > 0) {
                            // Player stopped sprinting
                            sprintTicks.put(p.getUniqueId(), 0);
                            // During a Speed Burst the walk speed is left at 1.0. The burst's own
                            // task restores 0.2 when it finishes.
                            if (!activeBlueDash.contains(p.getUniqueId())) {
                                p.setWalkSpeed(0.2f);
                            }
                        }
                    } else {
                        // No Blue Gem in either hand, or Overdrive disabled: reset overdrive state
                        if (sprintTicks.getOrDefault(p.getUniqueId(), 0) > 0) {
                            sprintTicks.put(p.getUniqueId(), 0);
                            // Losing the gem or disabling Overdrive also drops any armed shield,
                            // along with the counter.
                            overdriveShield.remove(p.getUniqueId());
                            if (!activeBlueDash.contains(p.getUniqueId())) {
                                p.setWalkSpeed(0.2f);
                            }
                        }
                    }
                }

                // Gems and upgraders are taken out of bundles in every player inventory
                if (preventStorage) {
                    // Every slot of every online player is scanned each tick. The type test
                    // accepts any material whose name ends in BUNDLE.
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        for (int i = 0; i < p.getInventory().getSize(); i++) {
                            ItemStack item = p.getInventory().getItem(i);
                            if (item != null && item.getType().toString().endsWith("BUNDLE") && item.hasItemMeta() && item.getItemMeta() instanceof BundleMeta meta) {
                                // getItemMeta returns a copy, so the filtered list has to be
                                // written back with setItems and then setItemMeta, or the bundle
                                // keeps its contents. Each removed item is dropped at the player's
                                // feet.
                                List<ItemStack> contents = new ArrayList<>(meta.getItems());
                                boolean bundleModified = false;
                                Iterator<ItemStack> it = contents.iterator();
                                while (it.hasNext()) {
                                    ItemStack innerItem = it.next();
                                    if (isGemOrUpgrader(innerItem)) {
                                        it.remove();
                                        bundleModified = true;
                                        p.getWorld().dropItemNaturally(p.getLocation(), innerItem);
                                    }
                                }
                                if (bundleModified) {
                                    meta.setItems(contents);
                                    item.setItemMeta(meta);
                                    p.sendMessage(Component.text("Gems/Upgraders cannot be stored in bundles! They have been dropped.", NamedTextColor.RED));
                                }
                            }
                        }
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Null and AIR return false before GemManager is asked.
     */
    private boolean isGemOrUpgrader(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) return false;
        return plugin.getGemManager().isGem(item) || plugin.getGemManager().isUpgradeItem(item);
    }

    // --- COOLDOWN HELPERS ---

    private boolean isCooldownActive(Player p, Map<UUID, Long> cooldownMap, int seconds, String abilityName) {
        // Returns true and tells the player the time left while the window is open. Example: last
        // use at 10,000 ms, 30 s window, now 25,000 ms gives timeLeft 15,000 and "15.0s". Values
        // round to one decimal, so 12,345 ms shows as 12.3. Entries are never expired here; an old
        // entry just produces a negative timeLeft.
        if (cooldownMap.containsKey(p.getUniqueId())) {
            long lastUse = cooldownMap.get(p.getUniqueId());
            long timeLeft = (lastUse + (seconds * 1000L)) - System.currentTimeMillis();
            if (timeLeft > 0) {
                double secondsLeft = Math.round(timeLeft / 1000.0 * 10.0) / 10.0;
                p.sendMessage(Component.text(abilityName + " is on cooldown! (" + secondsLeft + "s)", NamedTextColor.RED));
                return true;
            }
        }
        return false;
    }

    /**
     * Callers apply this only after every other check has passed, so a refused attempt does not
     * start the cooldown.
     */
    private void applyCooldown(Player p, Map<UUID, Long> cooldownMap) {
        cooldownMap.put(p.getUniqueId(), System.currentTimeMillis());
    }

    // --- YELLOW EXP LOGIC ---

    @EventHandler
    public void onExpGain(PlayerExpChangeEvent e) {
        // Multiplier is 1.5 + level × 0.1. At level 3 it is 1.8, so 5 XP becomes 9. At level 0, 1
        // XP becomes 1.5 and truncates to 1. Math.max keeps at least 1, so even an amount of 0
        // becomes 1.
        if (magnetActivePlayers.containsKey(e.getPlayer().getUniqueId())) {
            int level = magnetActivePlayers.get(e.getPlayer().getUniqueId());
            double multiplier = 1.5 + (level * 0.1);
            int newAmount = (int) Math.max(1, e.getAmount() * multiplier);
            e.setAmount(newAmount);
        }
    }

    // --- SNEAK SLOW FALLING (Light Blue / Purple) ---

    @EventHandler
    public void onSneak(PlayerToggleSneakEvent e) {
        // On pressing sneak, the off hand is tried only when the main hand did not apply the
        // effect. Releasing sneak removes any Slow Falling effect, whatever its source.
        Player p = e.getPlayer();
        if (e.isSneaking()) {
            boolean handled = checkSneakGem(p, p.getInventory().getItemInMainHand());
            if (!handled) checkSneakGem(p, p.getInventory().getItemInOffHand());
        } else {
            if (p.hasPotionEffect(PotionEffectType.SLOW_FALLING)) {
                p.removePotionEffect(PotionEffectType.SLOW_FALLING);
            }
        }
    }

    /**
     * Returns true only when it applied Slow Falling, which lets onSneak fall back to the other
     * hand. The 100000-tick duration lasts until sneak is released, and ambient, particles and
     * icon are all off.
     */
    private boolean checkSneakGem(Player p, ItemStack item) {
        if (plugin.getGemManager().isGem(item)) {
            String type = item.getItemMeta().getPersistentDataContainer().get(plugin.getGemManager().GEM_TYPE_KEY, PersistentDataType.STRING);
            int level = item.getItemMeta().getPersistentDataContainer().getOrDefault(plugin.getGemManager().PROGRESSION_KEY, PersistentDataType.INTEGER, 0);
            if (type == null) return false;

            // --- AIM (Light Blue) ---
            if ("Light Blue".equals(type)) {
                // A disabled ability returns false rather than true, so a gem in the other hand
                // can still apply the effect.
                if (disabledAbilities.contains(p.getUniqueId() + ":Aim")) return false;
                p.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 100000, 0, false, false, false));
                return true;
            }

            // --- JUMP (Purple) ---
            else if ("Purple".equals(type) && level >= 2) {
                if (disabledAbilities.contains(p.getUniqueId() + ":Jump")) return false;
                p.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 100000, 0, false, false, false));
                return true;
            }
        }
        return false;
    }

    // --- INVENTORY HANDLING ---

    @EventHandler
    public void onInventoryClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;

        // Middle-click cloning and double-click collecting are refused whenever either stack is a
        // gem or upgrader. This check comes before the preventStorage and menu tests, so it
        // applies everywhere.
        if (e.getAction() == InventoryAction.CLONE_STACK || e.getAction() == InventoryAction.COLLECT_TO_CURSOR) {
            if (isGemOrUpgrader(e.getCurrentItem()) || isGemOrUpgrader(e.getCursor())) {
                e.setCancelled(true);
                p.updateInventory();
                return;
            }
        }

        String title = null;
        // Colour codes are stripped before comparing titles. A view counts as a menu only if its
        // top inventory has no location, so a real container whose name matches a menu title is
        // still checked.
        if (e.getView().getTitle() != null) title = ChatColor.stripColor(e.getView().getTitle());
        boolean isMenu = title != null && e.getView().getTopInventory().getLocation() == null && (title.equals("Gem Types") || title.equals("Upgraders") || title.equals("Sonic 06 Menu") || title.endsWith(" Selection"));

        if (preventStorage && !isMenu) {
            ItemStack cursor = e.getCursor();
            ItemStack current = e.getCurrentItem();
            boolean cursorRestricted = isGemOrUpgrader(cursor);
            boolean currentRestricted = isGemOrUpgrader(current);
            boolean cursorBundle = (cursor != null && cursor.getType().toString().endsWith("BUNDLE"));
            boolean currentBundle = (current != null && current.getType().toString().endsWith("BUNDLE"));

            // Covers both directions: a gem on the cursor clicked onto a bundle, and a bundle on
            // the cursor clicked onto a gem. A copy of the cursor is set back one tick later and
            // the inventory is resent, so the player keeps what they were holding.
            if ((cursorRestricted && currentBundle) || (currentRestricted && cursorBundle)) {
                e.setCancelled(true);
                p.sendMessage(Component.text("You cannot put Gems or Upgraders in bundles!", NamedTextColor.RED));
                ItemStack savedCursor = (cursor != null) ? cursor.clone() : null;
                new BukkitRunnable() {
                    @Override public void run() {
                        if (savedCursor != null) p.setItemOnCursor(savedCursor);
                        p.updateInventory();
                    }
                }.runTaskLater(plugin, 1L);
                return;
            }

            Inventory top = e.getView().getTopInventory();
            // When the top inventory is the player's own, a crafting grid or a workbench, storage
            // is allowed. Upgrades in the workbench depend on this.
            if (top.getType() == InventoryType.PLAYER || top.getType() == InventoryType.CRAFTING || top.getType() == InventoryType.WORKBENCH) return;

            // Only clicks inside the top inventory can place the cursor item there. Clicks in the
            // player's own half are allowed.
            if (e.getClickedInventory() == top) {
                if (isGemOrUpgrader(e.getCursor())) {
                    e.setCancelled(true);
                    p.sendMessage(Component.text("You cannot put Gems or Upgraders in chests!", NamedTextColor.RED));
                    p.updateInventory();
                    return;
                }
                // A number-key or off-hand swap moves a hotbar or off-hand item into the clicked
                // top slot without using the cursor, so that slot must be checked separately.
                if (e.getClick() == ClickType.NUMBER_KEY || e.getClick() == ClickType.SWAP_OFFHAND) {
                    ItemStack swappedItem = e.getClick() == ClickType.NUMBER_KEY ? p.getInventory().getItem(e.getHotbarButton()) : p.getInventory().getItemInOffHand();
                    if (isGemOrUpgrader(swappedItem)) {
                        e.setCancelled(true);
                        p.sendMessage(Component.text("You cannot put Gems or Upgraders in chests!", NamedTextColor.RED));
                        p.updateInventory();
                        return;
                    }
                }
            }
            // A shift-click on a gem in the player's own inventory would move it into the top
            // container, so it is refused.
            if (e.getAction() == InventoryAction.MOVE_TO_OTHER_INVENTORY) {
                if (isGemOrUpgrader(e.getCurrentItem()) && e.getClickedInventory() == p.getInventory()) {
                    e.setCancelled(true);
                    p.sendMessage(Component.text("You cannot put Gems or Upgraders in chests!", NamedTextColor.RED));
                    p.updateInventory();
                }
            }
        }
    }

    /**
     * A drag can spread the cursor stack over several slots. Raw slots below the top inventory's
     * size belong to the top inventory; with a 27-slot chest, raw slot 30 is in the player's own
     * inventory. One top-inventory slot is enough to cancel the whole drag.
     */
    @EventHandler
    public void onInventoryDrag(InventoryDragEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;

        String title = null;
        if (e.getView().getTitle() != null) title = ChatColor.stripColor(e.getView().getTitle());
        boolean isMenu = title != null && e.getView().getTopInventory().getLocation() == null && (title.equals("Gem Types") || title.equals("Upgraders") || title.equals("Sonic 06 Menu") || title.endsWith(" Selection"));

        if (preventStorage && !isMenu) {
            // The dragged stack is the old cursor; drags of anything else are allowed.
            if (!isGemOrUpgrader(e.getOldCursor())) return;
            Inventory top = e.getView().getTopInventory();
            if (top.getType() == InventoryType.PLAYER || top.getType() == InventoryType.CRAFTING || top.getType() == InventoryType.WORKBENCH) return;
            for (int slot : e.getRawSlots()) {
                if (slot < top.getSize()) {
                    e.setCancelled(true);
                    p.sendMessage(Component.text("You cannot put Gems or Upgraders in chests!", NamedTextColor.RED));
                    p.updateInventory();
                    return;
                }
            }
        }
    }

    // --- MENU EVENTS ---

    @EventHandler
    public void onMenuClick(InventoryClickEvent e) {
        // Handles the plugin's own menus by title. Cancelling the event blocks all moves in the
        // view, including clicks in the player's half. A Back arrow goes up one level. Main-menu
        // entries are matched by display name, the Gem Types icons carry their type in
        // GEM_TYPE_KEY, and the Upgraders and Selection screens hand out a copy of the clicked
        // item.
        if (!(e.getWhoClicked() instanceof Player p)) return;
        String title = ChatColor.stripColor(e.getView().getTitle());
        if (title == null) return;
        // Menus are virtual inventories; block and entity containers have a location
        if (e.getView().getTopInventory().getLocation() != null) return;
        // Any virtual inventory whose title ends in " Selection" counts as a gem selection screen.
        if (title.equals("Gem Types") || title.equals("Upgraders") || title.equals("Sonic 06 Menu") || title.endsWith(" Selection")) e.setCancelled(true);
        ItemStack clicked = e.getCurrentItem();

        if (clicked != null && clicked.hasItemMeta() && clicked.getItemMeta().getDisplayName() != null) {
            String itemName = ChatColor.stripColor(clicked.getItemMeta().getDisplayName());
            // From Gem Types or Upgraders, Back opens the main menu; from a selection screen, it
            // opens the gem type menu. On the main menu, Back only cancels the click.
            if (clicked.getType() == Material.ARROW && itemName.contains("Back")) {
                e.setCancelled(true);
                if (title.equals("Gem Types") || title.equals("Upgraders")) plugin.getGemManager().openMainMenu(p);
                else if (title.endsWith(" Selection")) plugin.getGemManager().openGemTypeMenu(p);
                return;
            }
            if (title.equals("Sonic 06 Menu")) {
                e.setCancelled(true);
                if (itemName.contains("Gems")) plugin.getGemManager().openGemTypeMenu(p);
                else if (itemName.contains("Upgraders")) plugin.getGemManager().openUpgraderMenu(p);
            } else if (title.equals("Gem Types")) {
                e.setCancelled(true);
                String type = clicked.getItemMeta().getPersistentDataContainer().get(plugin.getGemManager().GEM_TYPE_KEY, PersistentDataType.STRING);
                if (type != null) plugin.getGemManager().openGemSelection(p, type);
            } else if (title.equals("Upgraders")) {
                e.setCancelled(true);
                if (plugin.getGemManager().isUpgradeItem(clicked)) {
                    // The copy gets a max stack size of 1, so gems and upgraders handed out never
                    // stack. Anything that does not fit in the inventory is not given.
                    ItemStack giveItem = clicked.clone();
                    giveItem.editMeta(m -> m.setMaxStackSize(1));
                    p.getInventory().addItem(giveItem);
                    p.playSound(p.getLocation(), Sound.ENTITY_ITEM_PICKUP, 1f, 1f);
                }
            } else if (title.endsWith(" Selection")) {
                e.setCancelled(true);
                if (plugin.getGemManager().isGem(clicked)) {
                    ItemStack giveItem = clicked.clone();
                    giveItem.editMeta(m -> m.setMaxStackSize(1));
                    p.getInventory().addItem(giveItem);
                    p.playSound(p.getLocation(), Sound.ENTITY_ITEM_PICKUP, 1f, 1f);
                }
            }
        }
    }

    // --- PLAYER EVENTS ---

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        // GemManager state is reset, then the three progression recipe keys are unlocked. A random
        // gem is given only when the game has started and the player has no gem anywhere in the
        // inventory.
        plugin.getGemManager().resetPlayer(e.getPlayer());
        e.getPlayer().discoverRecipe(new NamespacedKey(plugin, "gem_prog_1"));
        e.getPlayer().discoverRecipe(new NamespacedKey(plugin, "gem_prog_2"));
        e.getPlayer().discoverRecipe(new NamespacedKey(plugin, "gem_prog_3"));
        if (plugin.getGemManager().isGameStarted() && !hasGemInInventory(e.getPlayer())) plugin.getGemManager().giveRandomGem(e.getPlayer());
    }

    /**
     * Checks every slot returned by getContents and stops at the first gem.
     */
    private boolean hasGemInInventory(Player p) {
        for (ItemStack item : p.getInventory().getContents()) if (item != null && plugin.getGemManager().isGem(item)) return true;
        return false;
    }

    /**
     * Clears this player's per-player state. A held entity is released first, so it loses its glow
     * and team entry.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        plugin.getGemManager().removePlayer(e.getPlayer());
        magnetActivePlayers.remove(e.getPlayer().getUniqueId());
        overdriveShield.remove(e.getPlayer().getUniqueId());
        sprintTicks.remove(e.getPlayer().getUniqueId());
        if (heldEntities.containsKey(e.getPlayer().getUniqueId())) {
            releaseEntity(e.getPlayer(), heldEntities.get(e.getPlayer().getUniqueId()), false);
            heldEntities.remove(e.getPlayer().getUniqueId());
        }
        psychoCatchTimes.remove(e.getPlayer().getUniqueId());
        catchCooldowns.remove(e.getPlayer().getUniqueId());
        slamCooldowns.remove(e.getPlayer().getUniqueId());
        swapCooldowns.remove(e.getPlayer().getUniqueId());
        vortexCooldowns.remove(e.getPlayer().getUniqueId());
    }

    /**
     * Cancelling the drop leaves the gem or upgrader in the player's inventory.
     */
    @EventHandler
    public void onDrop(PlayerDropItemEvent e) {
        if (isGemOrUpgrader(e.getItemDrop().getItemStack())) {
            e.setCancelled(true);
            e.getPlayer().sendMessage(Component.text("You cannot drop this!", NamedTextColor.RED));
        }
    }

    /**
     * Gems and upgraders are removed from the drops so they do not fall on the ground, and are
     * stored for onRespawn; an empty list stores nothing. A held entity is let go, and the
     * Overdrive state is cleared.
     */
    @EventHandler
    public void onDeath(PlayerDeathEvent e) {
        List<ItemStack> keepList = new ArrayList<>();
        Iterator<ItemStack> iterator = e.getDrops().iterator();
        while (iterator.hasNext()) {
            ItemStack drop = iterator.next();
            if (isGemOrUpgrader(drop)) {
                keepList.add(drop);
                iterator.remove();
            }
        }
        if (!keepList.isEmpty()) itemsToRestore.put(e.getEntity().getUniqueId(), keepList);
        if (heldEntities.containsKey(e.getEntity().getUniqueId())) {
            releaseEntity(e.getEntity(), heldEntities.get(e.getEntity().getUniqueId()), false);
            heldEntities.remove(e.getEntity().getUniqueId());
        }
        overdriveShield.remove(e.getEntity().getUniqueId());
        sprintTicks.remove(e.getEntity().getUniqueId());
    }

    /**
     * Stored items are added back before GemManager resets the player, and the stored entry is
     * removed so they are given only once.
     */
    @EventHandler
    public void onRespawn(PlayerRespawnEvent e) {
        UUID uid = e.getPlayer().getUniqueId();
        if (itemsToRestore.containsKey(uid)) {
            for (ItemStack item : itemsToRestore.get(uid)) e.getPlayer().getInventory().addItem(item);
            itemsToRestore.remove(uid);
        }
        plugin.getGemManager().resetPlayer(e.getPlayer());
    }

    // --- CRAFTING ---

    @EventHandler
    public void onCraftPrepare(PrepareItemCraftEvent e) {
        // Sets a result only when the grid holds exactly one gem and one upgrader and nothing
        // else. A second gem, a second upgrader or any other item returns without setting one. The
        // gem must be exactly one level below the upgrader's tier, so a level 1 gem plus a tier 2
        // upgrader gives level 2. Rainbow gems and untyped gems are never upgraded.
        ItemStack[] matrix = e.getInventory().getMatrix();
        ItemStack foundGem = null;
        ItemStack foundUpgrade = null;
        GemManager gm = plugin.getGemManager();
        for (ItemStack item : matrix) {
            if (item != null && item.getType() != Material.AIR) {
                if (gm.isGem(item)) { if (foundGem != null) return; foundGem = item; }
                else if (gm.isUpgradeItem(item)) { if (foundUpgrade != null) return; foundUpgrade = item; }
                else return;
            }
        }
        if (foundGem != null && foundUpgrade != null) {
            String type = foundGem.getItemMeta().getPersistentDataContainer().get(gm.GEM_TYPE_KEY, PersistentDataType.STRING);
            if (type == null || type.equals("Rainbow")) return;
            int currentLvl = foundGem.getItemMeta().getPersistentDataContainer().getOrDefault(gm.PROGRESSION_KEY, PersistentDataType.INTEGER, 0);
            int upgradeTier = gm.getUpgradeTier(foundUpgrade);
            if (currentLvl == upgradeTier - 1) {
                int typeIndex = 0;
                for (int i = 0; i < gm.GEM_TYPES.length; i++) { if (gm.GEM_TYPES[i].equals(type)) { typeIndex = i; break; } }
                // Example: a type at index 2 with tier 3 gives 1000 + 8 + 3 = 1011. A type missing
                // from GEM_TYPES keeps index 0.
                int newModelData = 1000 + (typeIndex * 4) + upgradeTier;
                ItemStack result = gm.createGem(type, upgradeTier, newModelData);
                result.editMeta(m -> m.setMaxStackSize(1));
                e.getInventory().setResult(result);
            }
        }
    }

    // --- ENTITY GRABBING LOGIC ---

    private void updateHeldEntities() {
        // For each holder, the entity is released if the player is gone, the entity is gone, no
        // White gem is in either hand, or 5 seconds have passed. Otherwise it is steered toward a
        // point 3 blocks ahead of the player's eyes, and both players get a countdown.
        Iterator<Map.Entry<UUID, Entity>> iter = heldEntities.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<UUID, Entity> entry = iter.next();
            Player p = Bukkit.getPlayer(entry.getKey());
            Entity e = entry.getValue();

            // p can be null here. releaseEntity only uses the player when thrown is true, which it
            // is not here.
            if (p == null || !p.isOnline() || !e.isValid() || e.isDead()) {
                releaseEntity(p, e, false);
                iter.remove();
                psychoCatchTimes.remove(entry.getKey());
                continue;
            }

            ItemStack main = p.getInventory().getItemInMainHand();
            ItemStack off = p.getInventory().getItemInOffHand();

            boolean hasGem = isWhiteGem(main) || isWhiteGem(off);

            if (!hasGem) {
                releaseEntity(p, e, false);
                iter.remove();
                psychoCatchTimes.remove(p.getUniqueId());
                continue;
            }

            // A capture lasts 5 seconds from the catch
            long catchTime = psychoCatchTimes.getOrDefault(p.getUniqueId(), System.currentTimeMillis());
            long elapsed = System.currentTimeMillis() - catchTime;
            long remaining = 5000 - elapsed;

            if (remaining <= 0) {
                releaseEntity(p, e, false);
                iter.remove();
                psychoCatchTimes.remove(p.getUniqueId());
                p.sendMessage(Component.text("Capture expired!", NamedTextColor.RED));
                p.playSound(p.getLocation(), Sound.BLOCK_REDSTONE_TORCH_BURNOUT, 1f, 1f);
                continue;
            }

            String timeStr = String.format("%.1f", remaining / 1000.0);
            p.sendActionBar(Component.text("Holding Entity: " + timeStr + "s", NamedTextColor.AQUA));

            if (e instanceof Player captured) {
                captured.sendActionBar(Component.text("Captured! Releasing in: " + timeStr + "s", NamedTextColor.RED));
            }

            Location eye = p.getEyeLocation();
            Vector direction = eye.getDirection().normalize();
            double holdDistance = 3.0;

            // Fluids are ignored and passable blocks such as grass do not stop the ray.
            RayTraceResult wallHit = p.getWorld().rayTraceBlocks(eye, direction, holdDistance, FluidCollisionMode.NEVER, true);

            Location targetLoc;
            if (wallHit != null && wallHit.getHitBlock() != null) {
                // When a wall is nearer than 3 blocks, the target is pulled back 0.8 blocks along
                // the look direction from the hit point, so the entity is not pressed into the
                // block.
                targetLoc = wallHit.getHitPosition().toLocation(p.getWorld()).subtract(direction.clone().multiply(0.8));
            } else {
                targetLoc = eye.clone().add(direction.clone().multiply(holdDistance));
            }

            // Fall distance is cleared every tick, so a fall built up while being carried does not
            // deal damage after release.
            e.setFallDistance(0);
            Vector toTarget = targetLoc.toVector().subtract(e.getLocation().toVector());
            // Half the remaining gap plus a small lift of 0.08. An entity 2 blocks below its
            // target gets an upward speed of 1.08, so it closes about half the distance each tick.
            Vector holdVelocity = toTarget.multiply(0.5).add(new Vector(0, 0.08, 0));
            e.setVelocity(holdVelocity);
        }
    }

    /**
     * isGem is checked first, and the type is compared as "White".equals(...), so a missing type
     * tag yields false.
     */
    private boolean isWhiteGem(ItemStack item) {
        return plugin.getGemManager().isGem(item) && "White".equals(item.getItemMeta().getPersistentDataContainer().get(plugin.getGemManager().GEM_TYPE_KEY, PersistentDataType.STRING));
    }

    /**
     * Same test as isWhiteGem, but for type "Blue".
     */
    private boolean isBlueGem(ItemStack item) {
        return plugin.getGemManager().isGem(item) && "Blue".equals(item.getItemMeta().getPersistentDataContainer().get(plugin.getGemManager().GEM_TYPE_KEY, PersistentDataType.STRING));
    }

    /**
     * An entity counts as landed when it is on the ground, or when a ray along its velocity, as
     * long as its speed plus 0.5, hits a block. An airborne entity moving at 0.1 or slower waits
     * until it touches ground. Entities that no longer exist are dropped without any impact.
     */
    private void updateThrownEntities() {
        Iterator<UUID> iter = thrownEntities.iterator();
        while(iter.hasNext()) {
            UUID uid = iter.next();
            Entity e = Bukkit.getEntity(uid);
            if (e == null || !e.isValid() || e.isDead()) { iter.remove(); continue; }

            Vector velocity = e.getVelocity();
            double speed = velocity.length();
            boolean impact = e.isOnGround();

            if (!impact && speed > 0.1) {
                RayTraceResult hit = e.getWorld().rayTraceBlocks(e.getLocation(), velocity.normalize(), speed + 0.5, FluidCollisionMode.NEVER, true);
                if (hit != null && hit.getHitBlock() != null) impact = true;
            }

            if (impact) {
                handlePsychoImpact(e);
                iter.remove();
            }
        }
    }

    /**
     * Damage is four times the distance from the catch point, capped at 200, and an unknown origin
     * counts as 10 blocks. For 12 blocks the entity takes 48, then 9 more uncredited damage (12 −
     * 3), and each living entity within 3 blocks takes 24 and is knocked away.
     */
    private void handlePsychoImpact(Entity e) {
        e.setGlowing(false);
        e.setGravity(true);
        psychoTeam.removeEntry(e.getUniqueId().toString());

        Location origin = catchOrigins.remove(e.getUniqueId());
        UUID throwerID = entityThrowers.remove(e.getUniqueId());
        double distance = (origin != null) ? origin.distance(e.getLocation()) : 10.0;

        double kineticDamage = Math.min(200.0, distance * 4.0);

        e.getWorld().spawnParticle(Particle.FLASH, e.getLocation(), 1);
        e.getWorld().playSound(e.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 1f, 1.5f);
        Player attacker = (throwerID != null) ? Bukkit.getPlayer(throwerID) : null;

        if (e instanceof LivingEntity living) {
            // No-damage ticks are zeroed before each hit. Otherwise the entity's invulnerability
            // window after the first hit would absorb the second.
            living.setNoDamageTicks(0);
            living.setInvulnerable(false);
            if (attacker != null) living.damage(kineticDamage, attacker);
            else living.damage(kineticDamage);
            if (distance > 3.0) {
                double fallDmg = distance - 3.0;
                living.setNoDamageTicks(0);
                living.damage(fallDmg);
            }
        }

        // Splash damage is half the impact damage and is credited to the thrower when they are
        // still online. The knockback is horizontal away from the landing point, with a fixed
        // upward 0.5.
        for (Entity nearby : e.getNearbyEntities(3.0, 3.0, 3.0)) {
            if (nearby instanceof LivingEntity nearbyLiving && !nearby.getUniqueId().equals(e.getUniqueId())) {
                nearbyLiving.setNoDamageTicks(0);
                nearbyLiving.setInvulnerable(false);
                if (attacker != null) nearbyLiving.damage(kineticDamage / 2.0, attacker);
                else nearbyLiving.damage(kineticDamage / 2.0);
                Vector dir = nearby.getLocation().toVector().subtract(e.getLocation().toVector()).normalize();
                nearbyLiving.setVelocity(dir.multiply(1.0).setY(0.5));
            }
        }
    }

    /**
     * Undoes the catch visuals and restores gravity. For players, the glow is cleared again one
     * tick later. A throw records the thrower for damage credit and keeps the catch origin for the
     * distance; any other release discards the origin. p is used only when thrown is true.
     */
    private void releaseEntity(Player p, Entity e, boolean thrown) {
        if (e != null) {
            e.setGlowing(false);
            e.setGravity(true);
            psychoTeam.removeEntry(e.getUniqueId().toString());
            if (e instanceof Player) {
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        e.setGlowing(false);
                    }
                }.runTaskLater(plugin, 1L);
            }
            if (thrown) entityThrowers.put(e.getUniqueId(), p.getUniqueId());
            else catchOrigins.remove(e.getUniqueId());
        }
    }

    /**
     * Sneaking plus right-click on an entity with a White gem starts a Psycho Catch. This event
     * fires once per hand, so the off-hand call is skipped when the main hand holds a gem, and the
     * ability runs once per click.
     */
    @EventHandler
    public void onEntityInteract(PlayerInteractEntityEvent e) {
        Player p = e.getPlayer();
        if (!p.isSneaking()) return;

        if (e.getHand() == EquipmentSlot.OFF_HAND && plugin.getGemManager().isGem(p.getInventory().getItemInMainHand())) {
            return;
        }

        ItemStack item = p.getInventory().getItem(e.getHand());
        if (!plugin.getGemManager().isGem(item)) return;

        String type = item.getItemMeta().getPersistentDataContainer().get(plugin.getGemManager().GEM_TYPE_KEY, PersistentDataType.STRING);
        int level = item.getItemMeta().getPersistentDataContainer().getOrDefault(plugin.getGemManager().PROGRESSION_KEY, PersistentDataType.INTEGER, 0);

        if ("White".equals(type)) {
            if (disabledAbilities.contains(p.getUniqueId() + ":Catch")) return;

            // The event is cancelled before the remaining checks, so even a refused catch does not
            // trigger the entity's normal interaction.
            e.setCancelled(true);

            if (heldEntities.containsKey(p.getUniqueId())) {
                p.sendMessage(Component.text("Hand is full!", NamedTextColor.RED));
                return;
            }

            if (isCooldownActive(p, catchCooldowns, 45, "Catch")) return;

            Entity target = e.getRightClicked();
            boolean canGrab = false;

            // Bosses are never grabbable. Level 1 or below takes non-hostile mobs, level 2 adds
            // hostile mobs, and level 3+ adds players. Entities in none of these groups cannot be
            // grabbed at any level.
            boolean isBoss = target instanceof Boss || target instanceof EnderDragon || target instanceof Wither || target instanceof Warden;
            boolean isNonHostile = target instanceof Animals || target instanceof Ambient || target instanceof WaterMob || target instanceof Squid || (target instanceof Golem && !(target instanceof Shulker)) || target instanceof Villager || target instanceof WanderingTrader;
            boolean isHostile = target instanceof Monster || target instanceof Slime || target instanceof Ghast || target instanceof Phantom || target instanceof Shulker || target instanceof MagmaCube;

            if (!isBoss) {
                if (level <= 1 && isNonHostile) canGrab = true;
                if (level == 2 && (isNonHostile || isHostile)) canGrab = true;
                if (level >= 3 && (isNonHostile || isHostile || target instanceof Player)) canGrab = true;
            }

            if (canGrab) {
                // The cooldown starts as soon as the catch is accepted, even if the target becomes
                // invalid during the 2-tick delay.
                applyCooldown(p, catchCooldowns);
                target.setGlowing(false);
                psychoTeam.removeEntry(target.getUniqueId().toString());
                // The hold is registered two ticks later. The catch time recorded then starts the
                // 5-second limit and the 250 ms throw guard.
                new BukkitRunnable() {
                    @Override public void run() {
                        if (target.isValid()) {
                            heldEntities.put(p.getUniqueId(), target);
                            catchOrigins.put(target.getUniqueId(), target.getLocation());
                            psychoCatchTimes.put(p.getUniqueId(), System.currentTimeMillis());
                            target.setGlowing(true);
                            psychoTeam.addEntry(target.getUniqueId().toString());
                            p.playSound(p.getLocation(), Sound.ENTITY_ILLUSIONER_CAST_SPELL, 1f, 2f);
                            p.sendMessage(Component.text("Psycho Catch!", NamedTextColor.AQUA));
                        }
                    }
                }.runTaskLater(plugin, 2L);
            } else {
                p.sendMessage(Component.text("Upgrade Gem to grab this!", NamedTextColor.RED));
            }
        }
    }

    /**
     * Checks run in a fixed order: time stop cancels everything; a held entity ignores suffocation
     * and contact; a holder cannot hit their own held entity. For player victims, the Overdrive
     * shield comes first, so it is consumed even by damage that a later rule would have cancelled,
     * such as a protected fall.
     */
    @EventHandler
    public void onDamage(EntityDamageEvent e) {
        if (isTimeStopped) { e.setCancelled(true); return; }
        if (heldEntities.containsValue(e.getEntity())) {
            if (e.getCause() == EntityDamageEvent.DamageCause.SUFFOCATION || e.getCause() == EntityDamageEvent.DamageCause.CONTACT) {
                e.setCancelled(true); return;
            }
        }
        if (e instanceof EntityDamageByEntityEvent event && event.getDamager() instanceof Player p) {
            if (heldEntities.containsKey(p.getUniqueId()) && heldEntities.get(p.getUniqueId()).equals(e.getEntity())) {
                e.setCancelled(true); return;
            }
        }
        if (e.getEntity() instanceof Player victim) {
            if (overdriveShield.contains(victim.getUniqueId())) {
                // Breaking the shield also resets the sprint count. Overdrive then ramps up from
                // base speed again, and the player must sprint another 60 ticks to re-arm it.
                e.setCancelled(true); overdriveShield.remove(victim.getUniqueId()); sprintTicks.put(victim.getUniqueId(), 0);
                if (!activeBlueDash.contains(victim.getUniqueId())) victim.setWalkSpeed(0.2f);
                victim.playSound(victim.getLocation(), Sound.BLOCK_GLASS_BREAK, 1f, 1f);
                victim.getWorld().spawnParticle(Particle.BLOCK, victim.getLocation().add(0, 1, 0), 30, 0.5, 0.5, 0.5, Bukkit.createBlockData(Material.BLUE_STAINED_GLASS));
                victim.sendMessage(Component.text("Overdrive Shield Shattered!", NamedTextColor.AQUA));
                return;
            }
            ItemStack main = victim.getInventory().getItemInMainHand();
            ItemStack off = victim.getInventory().getItemInOffHand();
            boolean hasPurple = (plugin.getGemManager().isGem(main) && "Purple".equals(main.getItemMeta().getPersistentDataContainer().get(plugin.getGemManager().GEM_TYPE_KEY, PersistentDataType.STRING))) || (plugin.getGemManager().isGem(off) && "Purple".equals(off.getItemMeta().getPersistentDataContainer().get(plugin.getGemManager().GEM_TYPE_KEY, PersistentDataType.STRING)));
            // Holding a Purple gem in either hand gives a 25% chance to dodge any damage.
            if (hasPurple && Math.random() < 0.25) {
                e.setCancelled(true); victim.getWorld().spawnParticle(Particle.POOF, victim.getLocation(), 5); victim.playSound(victim.getLocation(), Sound.ENTITY_ILLUSIONER_MIRROR_MOVE, 1f, 2f); return;
            }
            if (invulnerablePlayers.contains(victim.getUniqueId())) { e.setCancelled(true); return; }
            if (e.getCause() == EntityDamageEvent.DamageCause.FALL && noFallDamage.contains(victim.getUniqueId())) { e.setCancelled(true); return; }
            // Explosion immunity needs a Yellow gem of level 2 or higher in either hand.
            if ((e.getCause() == EntityDamageEvent.DamageCause.ENTITY_EXPLOSION || e.getCause() == EntityDamageEvent.DamageCause.BLOCK_EXPLOSION) && isYellowGemLvl2(main, off)) { e.setCancelled(true); return; }
        }
    }

    /**
     * True if any of the given stacks is a gem of type Yellow at level 2 or higher.
     */
    private boolean isYellowGemLvl2(ItemStack... items) {
        for (ItemStack item : items) {
            if (plugin.getGemManager().isGem(item)) {
                String type = item.getItemMeta().getPersistentDataContainer().get(plugin.getGemManager().GEM_TYPE_KEY, PersistentDataType.STRING);
                int lvl = item.getItemMeta().getPersistentDataContainer().getOrDefault(plugin.getGemManager().PROGRESSION_KEY, PersistentDataType.INTEGER, 0);
                if ("Yellow".equals(type) && lvl >= 2) return true;
            }
        }
        return false;
    }

    /**
     * Left clicks handle Slam and block attacks while an entity is held. Right clicks first throw
     * a held entity, then dispatch to the gem's handler after disabled and cooldown checks.
     */
    @EventHandler
    public void onUseGem(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        if (event.getAction() == Action.LEFT_CLICK_AIR || event.getAction() == Action.LEFT_CLICK_BLOCK) {
            if (heldEntities.containsKey(player.getUniqueId())) { event.setCancelled(true); return; }

            // SLAM
            ItemStack item = player.getInventory().getItemInMainHand();
            // If the main hand holds no gem, the off-hand stack is used, and isGem is checked
            // again below.
            if (!plugin.getGemManager().isGem(item)) item = player.getInventory().getItemInOffHand();

            if (player.isSneaking() && !player.isOnGround() && item != null && plugin.getGemManager().isGem(item)) {
                String type = item.getItemMeta().getPersistentDataContainer().get(plugin.getGemManager().GEM_TYPE_KEY, PersistentDataType.STRING);
                int level = item.getItemMeta().getPersistentDataContainer().getOrDefault(plugin.getGemManager().PROGRESSION_KEY, PersistentDataType.INTEGER, 0);

                if ("Purple".equals(type)) {
                    if (level >= 3) {
                        if (disabledAbilities.contains(player.getUniqueId() + ":Slam")) return;
                        if (isCooldownActive(player, slamCooldowns, 3, "Slam")) return;

                        applyCooldown(player, slamCooldowns);

                        // A straight downward velocity of 3. The starting height is saved so the
                        // landing damage can scale with the drop.
                        player.setVelocity(new Vector(0, -3, 0));
                        player.playSound(player.getLocation(), Sound.ENTITY_WIND_CHARGE_WIND_BURST, 1f, 0.5f);
                        double startY = player.getLocation().getY();
                        noFallDamage.add(player.getUniqueId());
                        new BukkitRunnable() {
                            int safetyCounter = 0;
                            @Override public void run() {
                                // The check runs at most 101 times, about 5 seconds; if the player
                                // never lands, the watch ends without a shockwave.
                                if (safetyCounter++ > 100) { noFallDamage.remove(player.getUniqueId()); cancel(); return; }
                                if (player.isOnGround()) {
                                    player.getWorld().spawnParticle(Particle.EXPLOSION_EMITTER, player.getLocation(), 1);
                                    player.playSound(player.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 1f, 1.2f);
                                    double fallDist = Math.max(0, startY - player.getLocation().getY());
                                    // Example: jumping from Y 80 and landing at Y 64 is a 16-block
                                    // drop, so 6 + 16 × 1.5 = 30 damage to each untrusted living
                                    // entity in a 5×3×5 box. Fall protection lasts another 40
                                    // ticks after landing.
                                    double damage = 6.0 + (fallDist * 1.5);
                                    for (Entity e : player.getNearbyEntities(5, 3, 5)) {
                                        if (e instanceof LivingEntity living && e != player) {
                                            if (e instanceof Player target && plugin.getGemManager().areMutuallyTrusted(player, target)) continue;
                                            living.damage(damage, player);
                                            e.setVelocity(e.getLocation().toVector().subtract(player.getLocation().toVector()).normalize().multiply(1.2).setY(0.5));
                                        }
                                    }
                                    new BukkitRunnable() { @Override public void run() { noFallDamage.remove(player.getUniqueId()); } }.runTaskLater(plugin, 40L);
                                    cancel();
                                }
                            }
                        }.runTaskTimer(plugin, 0L, 1L);
                    } else { player.sendMessage(Component.text("Slam requires Purple Gem Level 3!", NamedTextColor.RED)); }
                }
            }
            return;
        }

        if (event.getAction() == Action.RIGHT_CLICK_AIR || event.getAction() == Action.RIGHT_CLICK_BLOCK) {
            // A held entity is thrown before any ability is used
            if (heldEntities.containsKey(player.getUniqueId())) {
                event.setCancelled(true);
                long catchTime = psychoCatchTimes.getOrDefault(player.getUniqueId(), 0L);
                // A right click within 250 ms of the catch being registered is swallowed without a
                // throw. With no recorded catch time, the default of 0 never blocks.
                if (System.currentTimeMillis() - catchTime < 250L) return;
                Entity held = heldEntities.remove(player.getUniqueId());
                if (held != null && held.isValid()) {
                    releaseEntity(player, held, true);
                    // The throw velocity is four times the look direction. It is applied one tick
                    // after the release restores gravity, and the entity enters thrownEntities at
                    // the same moment, so impact checks start with the throw.
                    Vector throwDir = player.getLocation().getDirection().multiply(4.0);
                    new BukkitRunnable() {
                        @Override public void run() { if (held.isValid()) { held.setVelocity(throwDir); thrownEntities.add(held.getUniqueId()); } }
                    }.runTaskLater(plugin, 1L);
                    player.playSound(player.getLocation(), Sound.ENTITY_WIND_CHARGE_WIND_BURST, 1f, 1f);
                }
                return;
            }

            // Skip the off hand when the main hand holds a gem
            if (event.getHand() == EquipmentSlot.OFF_HAND && plugin.getGemManager().isGem(player.getInventory().getItemInMainHand())) return;

            ItemStack item = event.getItem();
            // Items without meta cannot carry the gem tags, so they are ignored before isGem is
            // asked.
            if (item == null || !item.hasItemMeta()) return;
            if (!plugin.getGemManager().isGem(item)) return;

            GemManager gm = plugin.getGemManager();
            String type = item.getItemMeta().getPersistentDataContainer().get(gm.GEM_TYPE_KEY, PersistentDataType.STRING);
            int level = item.getItemMeta().getPersistentDataContainer().getOrDefault(gm.PROGRESSION_KEY, PersistentDataType.INTEGER, 0);

            // Sneak + right click with a White gem falls through to onEntityInteract. Other gems go on,
            // because sneaking chooses their Shield, Stop or Pull below.
            if (player.isSneaking() && "White".equals(type)) return;

            // Every other right click with a gem is cancelled
            event.setCancelled(true);

            // The ability name depends on type and sneaking and is matched against "<uuid>:<name>"
            // entries. A sneaking Yellow click, for example, checks ":Shield".
            String abilityName = getAbilityName(type, player.isSneaking());
            if (disabledAbilities.contains(player.getUniqueId() + ":" + abilityName)) {
                player.sendMessage(Component.text("Ability Disabled.", NamedTextColor.RED));
                return;
            }

            // Green skips the shared cooldown here because its sneak pull uses the separate vortex
            // cooldown. The Tornado branch in the switch checks the Green cooldown itself. Red and
            // Yellow keep one cooldown per ability, under the key the boss bar shows.
            if (!type.equals("Green")) {
                // Red sneaking checks "Red_Stop" and Yellow non-sneaking checks "Yellow_Magnet";
                // every other type checks its plain type name. These keys match the names the
                // handlers pass to setCooldown.
                if (gm.isOnCooldown(player, type.equals("Red") || type.equals("Yellow") ? type + "_" + abilityName : type)) {
                    player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1f, 0.5f);
                    return;
                }
            }

            // A type not listed here does nothing, but the click is already cancelled.
            switch (type) {
                case "Blue": handleBlueGem(player, level, gm); break;
                case "Red": handleRedGem(player, level, gm); break;
                case "White": handleWhiteGem(player, level, gm); break;
                case "Green":
                    if (player.isSneaking()) handleGreenPull(player, level, gm);
                    else {
                        if (gm.isOnCooldown(player, "Green")) { player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1f, 0.5f); return; }
                        handleGreenGem(player, level, gm);
                    }
                    break;
                case "Purple": handlePurpleGem(player, level, gm); break;
                case "Light Blue": handleLightBlueGem(player, level, gm, item); break;
                case "Yellow": handleYellowGem(player, level, gm); break;
                case "Rainbow": handleRainbowGem(player, level, gm); break;
            }
        }
    }

    /**
     * Maps a gem type and sneak state to the name used in disabledAbilities and in the Red and
     * Yellow cooldown keys. An unknown type returns its own name.
     */
    private String getAbilityName(String type, boolean sneak) {
        return switch (type) {
            case "Yellow" -> sneak ? "Shield" : "Magnet"; case "Red" -> sneak ? "Stop" : "Slow";
            case "Light Blue" -> "Teleport"; case "White" -> sneak ? "Catch" : "Dash";
            case "Purple" -> "Jump"; case "Blue" -> "Speed";
            case "Green" -> sneak ? "Pull" : "Tornado"; case "Rainbow" -> "Super"; default -> type;
        };
    }

    /**
     * Example at level 3: energy cost 100 / 4 = 25, burst 1 + 1.5 = 2.5 s (50 ticks), contact
     * damage 12 + 24 = 36. When energy runs short, it returns before the cooldown is set.
     */
    private void handleBlueGem(Player p, int level, GemManager gm) {
        double cost = 100.0 / (level + 1);
        double duration = 1.0 + (level * 0.5);
        double damage = 12.0 + (level * 8.0);
        if (!gm.useEnergy(p, cost)) return;
        gm.setCooldown(p, "Blue", 10);
        activeBlueDash.add(p.getUniqueId());
        p.setWalkSpeed(1.0f);
        p.playSound(p.getLocation(), Sound.ENTITY_FIREWORK_ROCKET_LAUNCH, 1f, 1f);
        p.sendMessage(Component.text("§9Speed Burst!"));
        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                // The tick budget is duration × 20; level 0 gives 20 runs. The burst also ends
                // when the player goes offline, and in both cases walk speed returns to 0.2.
                if (ticks++ >= (duration * 20) || !p.isOnline()) {
                    activeBlueDash.remove(p.getUniqueId());
                    p.setWalkSpeed(0.2f);
                    cancel();
                    return;
                }
                // Every tick, each untrusted living entity within 1 block takes the burst damage
                // and is knocked straight away from the player.
                for (Entity e : p.getNearbyEntities(1, 1, 1)) {
                    if (e instanceof LivingEntity living && e != p) {
                        if (e instanceof Player target && gm.areMutuallyTrusted(p, target)) continue;
                        living.damage(damage, p);
                        Vector knock = e.getLocation().toVector().subtract(p.getLocation().toVector()).normalize().multiply(1.5);
                        e.setVelocity(knock);
                    }
                }
                p.getWorld().spawnParticle(Particle.DUST, p.getLocation(), 2, new Particle.DustOptions(Color.BLUE, 1.0f));
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Launches a hidden pearl sped up by 1.5 + 0.5 × level (2.5× at level 2) and stamps its level
     * on it, which lets onPearlLand recognise it. An ItemDisplay showing the gem follows the pearl
     * each tick and is removed once the pearl is gone.
     */
    private void handleLightBlueGem(Player p, int level, GemManager gm, ItemStack gemStack) {
        if (!gm.useEnergy(p, 100)) return;
        gm.setCooldown(p, "Light Blue", 30);

        EnderPearl pearl = p.launchProjectile(EnderPearl.class);
        pearl.setVisibleByDefault(false);

        double speedMultiplier = 1.5 + (level * 0.5);
        pearl.setVelocity(pearl.getVelocity().multiply(speedMultiplier));
        pearl.getPersistentDataContainer().set(pearlLevelKey, PersistentDataType.INTEGER, level);
        p.playSound(p.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 1f, 2f);

        ItemStack visualItem;
        // The display shows a one-item copy of the gem. An amethyst shard is used when no stack is
        // available.
        if (gemStack != null && gemStack.getType() != Material.AIR) {
            visualItem = gemStack.clone();
            visualItem.setAmount(1);
        } else {
            visualItem = new ItemStack(Material.AMETHYST_SHARD);
        }

        ItemDisplay display = pearl.getWorld().spawn(pearl.getLocation(), ItemDisplay.class);
        display.setItemStack(visualItem);
        display.setBillboard(Display.Billboard.CENTER);
        // Lifts the display 0.25 blocks and scales it to three quarters, with no rotation.
        display.setTransformation(new Transformation(
                new Vector3f(0.0f, 0.25f, 0.0f),
                new AxisAngle4f(),
                new Vector3f(0.75f, 0.75f, 0.75f),
                new AxisAngle4f()
        ));

        new BukkitRunnable() {
            @Override
            public void run() {
                // Remove the display once the pearl is gone
                if (pearl.isDead() || !pearl.isValid()) {
                    display.remove();
                    cancel();
                    return;
                }

                // The display follows the pearl
                display.setTeleportDuration(1);
                display.teleport(pearl.getLocation());
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Only pearls carrying the level key are handled. On an entity hit, the target is moved to
     * where the shooter stands when the pearl lands, if level and Swap cooldown allow. On a block
     * hit at level 1+, a shockwave goes off around the shooter six ticks later.
     */
    @EventHandler
    public void onPearlLand(ProjectileHitEvent e) {
        if (e.getEntity() instanceof EnderPearl pearl) {
            if (!pearl.getPersistentDataContainer().has(pearlLevelKey, PersistentDataType.INTEGER)) return;
            int level = pearl.getPersistentDataContainer().get(pearlLevelKey, PersistentDataType.INTEGER);
            Entity hitEntity = e.getHitEntity();
            Entity shooterEntity = (Entity) pearl.getShooter();
            if (hitEntity != null && shooterEntity instanceof Player shooter) {
                if (disabledAbilities.contains(shooter.getUniqueId() + ":Swap")) return;
                if (isCooldownActive(shooter, swapCooldowns, 30, "Swap")) return;
                boolean canSwap = false;
                // Animals, ambient and water mobs can be swapped at any level; non-boss monsters
                // from level 1; players from level 2.
                if (level >= 0 && (hitEntity instanceof Animals || hitEntity instanceof Ambient || hitEntity instanceof WaterMob)) canSwap = true;
                else if (level >= 1 && hitEntity instanceof Monster && !(hitEntity instanceof Boss)) canSwap = true;
                else if (level >= 2 && hitEntity instanceof Player) canSwap = true;
                if (canSwap) {
                    // The Swap cooldown starts only when a swap actually happens, so a target that
                    // is too strong costs nothing.
                    applyCooldown(shooter, swapCooldowns);
                    Location shooterLoc = shooter.getLocation();
                    shooter.getWorld().playSound(shooterLoc, Sound.ENTITY_ILLUSIONER_MIRROR_MOVE, 1f, 2f);
                    hitEntity.getWorld().spawnParticle(Particle.PORTAL, hitEntity.getLocation(), 10);
                    shooter.getWorld().spawnParticle(Particle.REVERSE_PORTAL, shooterLoc, 10);
                    hitEntity.teleport(shooterLoc);
                    shooter.sendMessage(Component.text("Swapped!", NamedTextColor.AQUA));
                    if (hitEntity instanceof Player targetPlayer) targetPlayer.sendMessage(Component.text("Swapped!", NamedTextColor.AQUA));
                } else shooter.sendMessage(Component.text("Gem Level too low to swap with this target!", NamedTextColor.RED));
            } else if (shooterEntity instanceof Player shooterPlayer) {
                // Radius is 5 + 2 × level: 7 blocks at level 1, 11 at level 3. Measured six ticks
                // after landing, from the shooter's position at that moment.
                double radius = 5.0 + (level * 2.0);
                if (level >= 1) {
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            if (!shooterPlayer.isOnline()) return;
                            Location landLoc = shooterPlayer.getLocation();
                            landLoc.getWorld().spawnParticle(Particle.SONIC_BOOM, landLoc.clone().add(0, 1, 0), 1);
                            landLoc.getWorld().playSound(landLoc, Sound.ENTITY_WARDEN_SONIC_BOOM, 5f, 1f);
                            for (Entity ent : landLoc.getWorld().getNearbyEntities(landLoc, radius, radius, radius)) {
                                if (ent instanceof LivingEntity living && !ent.getUniqueId().equals(shooterPlayer.getUniqueId())) {
                                    Vector dir = ent.getLocation().toVector().subtract(landLoc.toVector());
                                    // An entity at exactly the centre has no direction, so it is
                                    // pushed along straight up instead of normalising a zero
                                    // vector.
                                    if (dir.lengthSquared() > 0) dir = dir.normalize();
                                    else dir = new Vector(0, 1, 0);
                                    living.setVelocity(dir.multiply(2.0).setY(0.5));
                                }
                            }
                        }
                    }.runTaskLater(plugin, 6L);
                }
            }
            for (Entity passenger : pearl.getPassengers()) {
                passenger.remove();
            }
        }
    }

    /**
     * Duration is 20, 30, 40 or 45 ticks for levels 0, 1, 2 and 3+, and damage is 15.2 + 2 ×
     * level. Damage lands on even ticks only, so level 0 gives 10 pulses and level 3 gives 23.
     * onUseGem has already checked the Green cooldown before this runs.
     */
    private void handleGreenGem(Player p, int level, GemManager gm) {
        int durationTicks = (level == 0) ? 20 : (level == 1) ? 30 : (level == 2) ? 40 : 45;
        double damage = 15.2 + (level * 2.0);
        if (!gm.useEnergy(p, 100)) return;
        gm.setCooldown(p, "Green", 35);
        p.sendMessage(Component.text("§aTornado Kick!"));
        new BukkitRunnable() {
            int tick = 0;
            @Override
            public void run() {
                if (tick >= durationTicks) { cancel(); return; }
                p.getWorld().spawnParticle(Particle.SWEEP_ATTACK, p.getLocation().add(0,1,0), 1);
                p.getWorld().spawnParticle(Particle.CLOUD, p.getLocation().add(0,0.5,0), 2, 0.5, 0, 0.5, 0.1);
                if (tick % 2 == 0) {
                    for (Entity e : p.getNearbyEntities(3, 2, 3)) {
                        if (e instanceof LivingEntity living && e != p) {
                            if (e instanceof Player target && gm.areMutuallyTrusted(p, target)) continue;
                            living.damage(damage, p);
                            // Setting the velocity replaces any knockback with a small lift, which
                            // keeps targets inside the 3×2×3 box for the next pulse.
                            e.setVelocity(new Vector(0, 0.15, 0));
                        }
                    }
                }
                tick++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Sneak variant of Green. It requires level 3 and uses its own 30 s vortex cooldown instead of
     * GemManager's. The cooldown is checked before energy and applied only after the energy is
     * spent.
     */
    private void handleGreenPull(Player p, int level, GemManager gm) {
        if (level < 3) { p.sendMessage(Component.text("Vortex Pull requires Green Gem Level 3!", NamedTextColor.RED)); return; }
        if (isCooldownActive(p, vortexCooldowns, 30, "Vortex Pull")) return;
        if (!gm.useEnergy(p, 50)) return;
        applyCooldown(p, vortexCooldowns);
        p.getWorld().spawnParticle(Particle.SWEEP_ATTACK, p.getLocation(), 10, 5, 1, 5);
        p.playSound(p.getLocation(), Sound.ENTITY_ENDER_DRAGON_FLAP, 1f, 0.5f);
        p.sendMessage(Component.text("§2Vortex Pull!"));
        // Every untrusted living entity in a 15-block box is flung toward the player at 1.5 with
        // an upward 0.5.
        for (Entity e : p.getNearbyEntities(15, 15, 15)) {
            if (e instanceof LivingEntity && e != p) {
                if (e instanceof Player target && gm.areMutuallyTrusted(p, target)) continue;
                Vector dir = p.getLocation().toVector().subtract(e.getLocation().toVector()).normalize();
                e.setVelocity(dir.multiply(1.5).setY(0.5));
            }
        }
    }

    /**
     * Dash with charges. Each use costs 25 energy and hits nearby untrusted entities for 16 + 6 ×
     * level. After level + 1 uses, the cooldown starts and the count resets. Level 2 allows 3
     * dashes, then waits 25 s. Levels outside the table use 33 s.
     */
    private void handleWhiteGem(Player p, int level, GemManager gm) {
        if (!gm.useEnergy(p, 25)) return;
        p.setVelocity(p.getLocation().getDirection().multiply(1.6).setY(0.2));
        p.playSound(p.getLocation(), Sound.ENTITY_WIND_CHARGE_WIND_BURST, 1f, 1.5f);
        p.spawnParticle(Particle.CLOUD, p.getLocation(), 15, 0.3, 0.3, 0.3, 0.05);
        // Fall damage is ignored for 40 ticks after the dash.
        noFallDamage.add(p.getUniqueId());
        new BukkitRunnable() { @Override public void run() { noFallDamage.remove(p.getUniqueId()); } }.runTaskLater(plugin, 40L);
        for (Entity e : p.getNearbyEntities(2.5, 2.5, 2.5)) {
            if (e instanceof LivingEntity living && e != p) {
                if (e instanceof Player target && gm.areMutuallyTrusted(p, target)) continue;
                living.damage(16.0 + (level * 6.0), p);
                e.setVelocity(p.getLocation().getDirection().multiply(0.8));
            }
        }
        int[] cooldowns = {10, 18, 25, 33};
        int cooldownSeconds = (level >= 0 && level < cooldowns.length) ? cooldowns[level] : 33;
        gm.addUse(p, "White");
        if (gm.getUses(p, "White") >= 1 + level) { gm.setCooldown(p, "White", cooldownSeconds); gm.resetUses(p, "White"); }
    }

    /**
     * Jump with level + 1 charges. Once a charge has been spent, a click more than 10 s after the
     * last use ends the chain: the cooldown starts and no jump happens. Level 1 allows 2 jumps,
     * then waits 18 s.
     */
    private void handlePurpleGem(Player p, int level, GemManager gm) {
        int maxUses = level + 1;
        long lastUse = gm.getLastUseTime(p, "Purple");
        int currentUses = gm.getUses(p, "Purple");
        int[] cooldowns = {10, 18, 25, 33};
        int cooldownSeconds = (level >= 0 && level < cooldowns.length) ? cooldowns[level] : 33;
        if (currentUses > 0) {
            if (System.currentTimeMillis() - lastUse > 10000) {
                gm.setCooldown(p, "Purple", cooldownSeconds); gm.resetUses(p, "Purple"); p.sendMessage(Component.text("Ability Timed Out!", NamedTextColor.RED)); return;
            }
        }
        if (!gm.useEnergy(p, 25)) return;
        p.setVelocity(p.getLocation().getDirection().multiply(0.5).setY(1.2));
        p.playSound(p.getLocation(), Sound.ENTITY_BAT_TAKEOFF, 1f, 1.5f);
        p.spawnParticle(Particle.WITCH, p.getLocation(), 10);
        noFallDamage.add(p.getUniqueId());
        // The landing watch first runs after 20 ticks, then every 5, so standing on the ground at
        // launch does not end the fall protection at once.
        new BukkitRunnable() { @Override public void run() { if (p.isOnGround() || !p.isOnline()) { noFallDamage.remove(p.getUniqueId()); cancel(); } } }.runTaskTimer(plugin, 20L, 5L);
        gm.addUse(p, "Purple");
        if (gm.getUses(p, "Purple") >= maxUses) { gm.setCooldown(p, "Purple", cooldownSeconds); gm.resetUses(p, "Purple"); }
    }

    /**
     * Sneaking stops time (level 3, 100 energy, 60 s). Otherwise the server tick rate drops to
     * max(1, 10 − 2 × level): 10 at level 0, 4 at level 3, and the floor of 1 from level 5.
     */
    private void handleRedGem(Player p, int level, GemManager gm) {
        if (p.isSneaking()) {
            if (level < 3) { p.sendMessage(Component.text("§cTime Stop requires Lvl 3!")); return; }
            if (!gm.useEnergy(p, 100)) return;
            gm.setCooldown(p, "Red_Stop", 60);
            activateTimeStop(p, gm);
        } else {
            int targetTPS = Math.max(1, 10 - (2 * level));
            if (!gm.useEnergy(p, 20)) return;
            gm.setCooldown(p, "Red_Slow", 30);
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "tick rate " + targetTPS);
            p.sendMessage(Component.text("§cTime Slowed!"));
            // The restore delay is counted in slowed ticks, so 5 × targetTPS ticks is about five
            // real seconds. At level 3 that is 20 ticks at 4 per second.
            long delayTicks = 5L * targetTPS;
            new BukkitRunnable() { @Override public void run() { Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "tick rate 20"); p.sendMessage(Component.text("§cTime Resumed.")); } }.runTaskLater(plugin, delayTicks);
        }
    }

    /**
     * Sets the global damage block and turns off AI for the world's living entities, skipping the
     * caster, trusted players and entities without AI. After 60 ticks, the flag and the
     * frozen-player set are cleared and AI comes back on.
     */
    private void activateTimeStop(Player caster, GemManager gm) {
        isTimeStopped = true;
        caster.sendMessage(Component.text("§4§lTIME STOPPED!", NamedTextColor.DARK_RED));
        caster.playSound(caster.getLocation(), Sound.BLOCK_BEACON_DEACTIVATE, 2f, 0.5f);
        // Only the caster's world is frozen. Mutually trusted players and the caster keep their
        // AI, and so do mobs that had none. Frozen players are also recorded so that onMove can
        // cancel their movement.
        List<LivingEntity> frozen = new ArrayList<>();
        for(LivingEntity e : caster.getWorld().getLivingEntities()) {
            if (e == caster || !e.hasAI()) continue;
            if (e instanceof Player target && gm.areMutuallyTrusted(caster, target)) continue;
            e.setAI(false);
            frozen.add(e);
            if(e instanceof Player) timeStoppedPlayers.add(e.getUniqueId());
        }
        new BukkitRunnable() {
            @Override
            public void run() {
                isTimeStopped = false; timeStoppedPlayers.clear();
                // Resuming turns AI back on for exactly the entities this ability froze, even if
                // the caster has changed worlds.
                for(LivingEntity e : frozen) e.setAI(true);
                caster.sendMessage(Component.text("§cTime Resumed."));
                caster.playSound(caster.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 2f, 2f);
            }
        }.runTaskLater(plugin, 60L);
    }

    /**
     * Sneaking raises a pushing shield (level 3, 100 energy, 60 s); otherwise it starts a magnet
     * (30 energy, 10 s). The shield task runs 200 times at 2-tick intervals, about 20 seconds. The
     * magnet runs 300 times at 2-tick intervals, about 30 seconds.
     */
    private void handleYellowGem(Player p, int level, GemManager gm) {
        if (p.isSneaking()) {
            if (level < 3) { p.sendMessage(Component.text("§eShield requires Gem Level 3!")); return; }
            if (!gm.useEnergy(p, 100)) return;
            gm.setCooldown(p, "Yellow_Shield", 60);
            shieldPlayers.add(p.getUniqueId());
            p.sendMessage(Component.text("§eShield Active!"));
            new BukkitRunnable() {
                int ticks = 0;
                @Override
                public void run() {
                    if (ticks++ >= 200) { shieldPlayers.remove(p.getUniqueId()); p.sendMessage(Component.text("§eShield Deactivated.")); cancel(); return; }
                    double radius = 6.0;
                    // The sphere samples 7 polar by 13 azimuth angles in 0.5-radian steps, 91
                    // particles per run at radius 6 around the chest.
                    for (double i = 0; i < Math.PI; i += 0.5) {
                        for (double j = 0; j < Math.PI * 2; j += 0.5) {
                            double x = radius * Math.sin(i) * Math.cos(j);
                            double y = radius * Math.cos(i);
                            double z = radius * Math.sin(i) * Math.sin(j);
                            p.getWorld().spawnParticle(Particle.DUST, p.getLocation().add(0, 1, 0).add(x, y, z), 1, new Particle.DustOptions(Color.YELLOW, 1.0f));
                        }
                    }
                    for (Entity e : p.getNearbyEntities(radius, radius, radius)) {
                        if (e instanceof LivingEntity && e != p) {
                            if (e instanceof Player target && gm.areMutuallyTrusted(p, target)) continue;
                            // The box search is narrowed to a true 6-block distance before
                            // untrusted entities are pushed outward at 0.5.
                            if (e.getLocation().distance(p.getLocation()) < radius) e.setVelocity(e.getLocation().toVector().subtract(p.getLocation().toVector()).normalize().multiply(0.5));
                        }
                    }
                }
            }.runTaskTimer(plugin, 0L, 2L);
        } else {
            if (!gm.useEnergy(p, 30)) return;
            gm.setCooldown(p, "Yellow_Magnet", 10);
            // Level 1+ pulls from a 20-block box, level 0 from 15. Items and XP orbs are drawn
            // toward the player at 0.5.
            int radius = (level > 0) ? 20 : 15;
            magnetActivePlayers.put(p.getUniqueId(), level);
            p.sendMessage(Component.text("§eMagnet Active (XP Boosted)!"));
            // A new activation replaces a magnet that is still running, so the old one cannot end
            // the boost early.
            BukkitTask previousMagnet = magnetTasks.put(p.getUniqueId(), new BukkitRunnable() {
                int ticks = 0;
                @Override
                public void run() {
                    if (ticks++ >= 300) {
                        magnetActivePlayers.remove(p.getUniqueId());
                        cancel(); return;
                    }
                    p.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, p.getLocation().add(0, 1, 0), 2);
                    for (Entity e : p.getNearbyEntities(radius, radius, radius)) {
                        if (e instanceof Item || e instanceof ExperienceOrb) e.setVelocity(p.getLocation().toVector().subtract(e.getLocation().toVector()).normalize().multiply(0.5));
                    }
                }
            }.runTaskTimer(plugin, 0L, 2L));
            // The old task is cancelled after the new one is stored, so it never reaches its own
            // removal of the magnetActivePlayers entry set above.
            if (previousMagnet != null) previousMagnet.cancel();
        }
    }

    /**
     * Costs 100 energy with a 120 s cooldown. Grants Strength III and Speed III (amplifier 2) for
     * 200 ticks without particles, and damage immunity through invulnerablePlayers for the task's
     * 200 runs, about 10 seconds.
     */
    private void handleRainbowGem(Player p, int level, GemManager gm) {
        if (!gm.useEnergy(p, 100)) return;
        gm.setCooldown(p, "Rainbow", 120);
        p.sendMessage(Component.text("§6§lSUPER STATE!", NamedTextColor.GOLD));
        p.playSound(p.getLocation(), Sound.ITEM_TOTEM_USE, 1f, 1f);
        invulnerablePlayers.add(p.getUniqueId());
        p.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, 200, 2, false, false, false));
        p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 200, 2, false, false, false));
        new BukkitRunnable() {
            int ticks = 0;
            @Override public void run() { if (ticks++ >= 200) { invulnerablePlayers.remove(p.getUniqueId()); p.sendMessage(Component.text("§6Super State Ended.")); cancel(); return; } p.getWorld().spawnParticle(Particle.DUST, p.getLocation().add(0, 1, 0), 5, 0.5, 1, 0.5, new Particle.DustOptions(Color.YELLOW, 1.0f)); }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Projectile damage to a player with an active Yellow shield, or holding a Yellow gem of level
     * 2+, is cancelled. The projectile is sent back toward the shooter's mid-height at its current
     * speed; a shooter 1.8 tall is aimed at 0.9 above the feet. Without a separate entity shooter,
     * the velocity is simply reversed.
     */
    @EventHandler
    public void onProjectileHit(EntityDamageByEntityEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        if (!(e.getDamager() instanceof Projectile proj)) return;
        boolean hasYellow = isYellowGemLvl2(p.getInventory().getItemInMainHand(), p.getInventory().getItemInOffHand());
        if (shieldPlayers.contains(p.getUniqueId()) || hasYellow) {
            e.setCancelled(true); p.getWorld().playSound(p.getLocation(), Sound.BLOCK_ANVIL_LAND, 1f, 2f); p.sendMessage(Component.text("§eProjectile Reflected!"));
            if (proj.getShooter() instanceof Entity shooter && shooter != p) {
                Vector dir = shooter.getLocation().add(0, shooter.getHeight()/2, 0).toVector().subtract(proj.getLocation().toVector()).normalize();
                proj.setVelocity(dir.multiply(proj.getVelocity().length()));
            } else proj.setVelocity(proj.getVelocity().multiply(-1));
        }
    }

    /**
     * Movement by players frozen in a time stop is cancelled. Any untrusted player whose
     * destination is within 6.5 blocks of a shield owner is pushed outward at 0.8 with an upward
     * 0.2, slightly beyond the shield task's own 6-block push.
     */
    @EventHandler
    public void onMove(PlayerMoveEvent e) {
        if (isTimeStopped && timeStoppedPlayers.contains(e.getPlayer().getUniqueId())) e.setCancelled(true);
        for (UUID shielderUUID : shieldPlayers) {
            Player shieldOwner = Bukkit.getPlayer(shielderUUID);
            if (shieldOwner != null && !shieldOwner.equals(e.getPlayer())) {
                if (plugin.getGemManager().areMutuallyTrusted(shieldOwner, e.getPlayer())) continue;
                if (e.getTo().distance(shieldOwner.getLocation()) < 6.5) e.getPlayer().setVelocity(e.getPlayer().getLocation().toVector().subtract(shieldOwner.getLocation().toVector()).normalize().multiply(0.8).setY(0.2));
            }
        }
    }

    /**
     * Ender pearl teleports go through even if a handler that ran before this one cancelled them,
     * and fall distance is cleared so the teleported player starts with none.
     */
    @EventHandler
    public void onTeleport(PlayerTeleportEvent e) { if (e.getCause() == PlayerTeleportEvent.TeleportCause.ENDER_PEARL) { e.setCancelled(false); e.getPlayer().setFallDistance(0); } }
}
