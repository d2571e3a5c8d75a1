/*
 * JUnit tests of the gem abilities and their guards, run against the plugin on the test server.
 * Gems are used through server.use and server.sneak, time is advanced with server.tick, and Bukkit
 * events are built and fired directly, so tests can check cancellation, velocities, health and
 * potion effects. Shared helpers read the first boss bar, count log or chat lines, and find the
 * newest entity of a kind. Idle timeouts and throw timing rely on real clock time, so two tests
 * sleep the thread.
 */
package me.garmetia.minecraft06;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Animals;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Warden;
import org.bukkit.entity.Wither;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;

class GemJobsTest extends ServerTest {

    /**
     * Reads the first boss bar only, so it must run after a tick has given the player a bar.
     */
    float bar(Player player) { return player.getBossBars().iterator().next().progress(); }

    String barName(Player player) { return PlainTextComponentSerializer.plainText().serialize(player.getBossBars().iterator().next().name()); }

    /**
     * Counts server log lines about the tick rate, which shows how many times the red ability
     * changed it.
     */
    long tickRateLines() { return server.log.stream().filter(l -> l.contains("tick rate")).count(); }

    String lastLog() { return server.log.get(server.log.size() - 1); }

    <E extends Event> E fire(E event) { call(event); return event; }

    /**
     * The vector's string form, compared against expected values written to two decimals.
     */
    String vel(Entity entity) { return entity.getVelocity().toString(); }

    <T extends Entity> T newest(Class<T> kind) {
        // Scans from the end of the entity list, so the most recently added match wins. The method
        // returns null when no entity of that kind exists.
        List<Entity> all = server.world.getEntities();
        for (int i = all.size() - 1; i >= 0; i--) if (kind.isInstance(all.get(i))) return kind.cast(all.get(i));
        return null;
    }

    /**
     * Opens a 27-slot chest, so raw slots 0 to 26 are the chest and 27 upward are the player's own
     * inventory.
     */
    InventoryView chest(Player player) { return player.openInventory(Bukkit.createInventory(null, 27, Component.text("Chest"))); }

    long count(Player player, String message) { return player.getMessages().stream().filter(message::equals).count(); }

    @Test
    void hudShowsComboTimerAndUsesLeftThenRegeneratingEnergy() {
        give(alice, "purple", 1);
        server.use(alice);
        server.tick();
        // While a combo is running, the bar shows the combo reset timer and the action bar shows
        // the uses left. Without a gem, the bar falls back to energy and the action bar goes
        // empty.
        assertTrue(barName(alice).startsWith("Combo Reset: "));
        assertEquals("Uses Left: 1", alice.getActionBar());

        alice.getInventory().setItem(0, null);
        server.tick();
        assertEquals("Gem Energy", barName(alice));
        assertEquals(0.765f, bar(alice), 1e-6);
        assertEquals("", alice.getActionBar());
    }

    @Test
    void blueBurstSpeedsUpAndHitsNearbyThenOverdriveRaisesSprintSpeed() {
        give(alice, "blue", 2);
        LivingEntity mob = spawn(Monster.class, 0.5, 0);
        server.use(alice);
        // The burst sets walk speed to 1.0 at once. One tick later the monster half a block away
        // and the untrusted bob have no health left, and the monster is knocked out to x = 1.5.
        assertEquals(1.0f, alice.getWalkSpeed());
        server.tick();
        assertEquals(0, mob.getHealth());
        assertEquals(0, bob.getHealth());
        assertEquals("(1.50, 0.00, 0.00)", vel(mob));

        // After 40 ticks the speed is back to 0.2. Twenty ticks of sprinting then raise it
        // slightly and report the multiplier in chat.
        server.tick(40);
        assertEquals(0.2f, alice.getWalkSpeed());
        alice.setSprinting(true);
        server.tick(20);
        assertEquals(0.21f, alice.getWalkSpeed(), 1e-6);
        assertEquals("Speed Overdrive: 1.1x", last(alice));
    }

    @Test
    void overdriveCapsSpeedAndItsShieldAbsorbsOneHit() {
        give(alice, "blue", 3);
        alice.setSprinting(true);
        // Sprinting for 450 ticks pushes walk speed up to its 0.6 cap. The first hit is absorbed
        // and only resets the speed, while the second hit lands in full and leaves 15 health.
        server.tick(450);
        assertEquals(0.6f, alice.getWalkSpeed());

        alice.damage(5);
        assertEquals(0.2f, alice.getWalkSpeed());
        alice.damage(5);
        assertEquals(15, alice.getHealth());
    }

    @Test
    void disabledOverdriveKeepsWalkSpeedAndGrantsNoShield() {
        give(alice, "blue", 3);
        run(alice, "m06 ability Overdrive disable");
        alice.setSprinting(true);
        server.tick(60);
        assertEquals(0.2f, alice.getWalkSpeed());

        alice.damage(5);
        assertEquals(15, alice.getHealth());
    }

    @Test
    void redSlowsTheTickRateThenTimeStopFreezesUntrustedEntities() {
        give(alice, "red", 3);
        LivingEntity mob = spawn(Monster.class, 5, 0);
        LivingEntity still = spawn(Monster.class, 6, 0);
        still.setAI(false);
        server.use(alice);
        // Time slow logs a tick rate of 4, and 20 ticks later the rate is logged back at 20.
        assertEquals("[Server] tick rate 4", lastLog());
        server.tick(20);
        assertEquals("[Server] tick rate 20", lastLog());

        // Sneaking and using again starts time stop: untrusted entities, bob included, lose AI
        // while alice keeps hers. Damage to frozen mobs and bob's movement are cancelled.
        server.sneak(alice);
        server.use(alice);
        assertFalse(mob.hasAI());
        assertFalse(bob.hasAI());
        assertTrue(alice.hasAI());
        mob.damage(5);
        assertEquals(20, mob.getHealth());
        assertTrue(fire(new PlayerMoveEvent(bob, bob.getLocation(), bob.getLocation().add(1, 0, 0))).isCancelled());

        // Sending alice to another world and waiting 60 ticks ends the stop. Only entities the
        // stop froze get AI back, so "still", whose AI was off beforehand, stays frozen.
        alice.teleport(new Location(new World("nether"), 0, 64, 0));
        server.tick(60);
        assertTrue(mob.hasAI());
        assertFalse(still.hasAI());
        mob.damage(5);
        assertEquals(15, mob.getHealth());
    }

    @Test
    void redTimeSlowOnCooldownDispatchesNothingAndSpendsNoEnergy() {
        give(alice, "red", 1);
        server.use(alice);
        server.use(alice);
        alice.setSneaking(true); // the bar then shows energy, not the Time Slow cooldown
        server.tick();

        // The second use during the cooldown dispatched no second tick-rate change.
        assertEquals(1, tickRateLines());
        assertEquals(0.8f, bar(alice), 1e-6);
    }

    @Test
    void greenTornadoHitsOverItsDurationAndVortexPullsInward() {
        give(alice, "green", 3);
        LivingEntity near = spawn(Monster.class, 2, 0), far = spawn(Monster.class, 10, 0);
        near.setHealth(1000);
        server.use(alice);
        server.tick(60);
        // Over 60 ticks the monster two blocks away takes 23 hits of 21.2, ending at 1000 - 487.6
        // = 512.4. The monster ten blocks away is outside the tornado and stays untouched.
        assertEquals(1000 - 23 * 21.2, near.getHealth(), 1e-6);
        assertEquals(20, far.getHealth());

        server.sneak(alice);
        server.use(alice);
        // The vortex pulls the far monster toward alice along -x and lifts it by 0.5.
        assertEquals("(-1.50, 0.50, 0.00)", vel(far));
    }

    @Test
    void whiteDashesUntilCooldownThenCatchesAndThrowsForDistanceDamage() throws InterruptedException {
        give(alice, "white", 2);
        LivingEntity mob = spawn(Monster.class, 2, 0);
        mob.setHealth(1000);
        // Four uses produce only three hits of 28 (1000 - 84 = 916), because the dash cooldown
        // blocks the fourth.
        for (int i = 0; i < 4; i++) server.use(alice);
        assertEquals(1000 - 3 * 28, mob.getHealth());

        LivingEntity pig = spawn(Animals.class, 5, 0);
        pig.setHealth(100);
        // A sneaking right-click on the pig catches it. It glows and the message arrives within
        // two ticks.
        alice.setSneaking(true);
        call(new PlayerInteractEntityEvent(alice, pig, EquipmentSlot.HAND));
        server.tick(2);
        assertEquals("Psycho Catch!", last(alice));
        assertTrue(pig.isGlowing());

        server.use(alice);
        server.tick();
        assertEquals("(-2.50, 0.89, 1.50)", vel(pig));
        pig.setOnGround(false);
        // The real-time pause separates the second throw from the first, and the second throw
        // gives the pig a z velocity of 4.
        Thread.sleep(300);
        server.use(alice);
        server.tick();
        assertEquals(4, pig.getVelocity().getZ());
        // Moving the pig 12 blocks along z and setting it on the ground lands the throw. It loses
        // 48 + 9 = 57 health.
        pig.teleport(new Location(server.world, 5, 64, 12));
        pig.setOnGround(true);
        server.tick();
        assertEquals(100 - 48 - 9, pig.getHealth());
    }

    @Test
    void whiteCatchTiersByLevelNeverBosses() {
        String grabbed = "";
        for (int level = 1; level <= 3; level++) {
            for (Class<? extends LivingEntity> kind : List.of(Wither.class, Warden.class, Player.class, Monster.class, Animals.class)) {
                // A fresh player joins for each attempt, named after how many results have been
                // recorded so far ("P0" to "P14"), so no cooldown carries over. Glowing shows
                // whether the catch worked.
                Player p = server.join("P" + grabbed.length());
                give(p, "white", level);
                p.setSneaking(true);
                Entity target = kind == Player.class ? bob : spawn(kind, 1, 0);
                call(new PlayerInteractEntityEvent(p, target, EquipmentSlot.HAND));
                server.tick(2);
                grabbed += target.isGlowing() ? 1 : 0;
            }
        }
        // Level 1 catches only animals, level 2 also catches monsters, and level 3 also catches
        // players. Withers and wardens are never caught.
        assertEquals("00001" + "00011" + "00111", grabbed);
    }

    @Test
    void gemsStayOutOfChestsAndBundlesAndCannotBeDropped() {
        ItemStack gem = give(alice, "red", 0);
        ItemStack bundle = new ItemStack(Material.BUNDLE);
        bundle.editMeta(m -> ((BundleMeta) m).addItem(gem));
        alice.getInventory().setItem(5, bundle);
        // One tick empties the bundle, and the gem appears as the newest dropped item entity.
        server.tick();
        assertTrue(((BundleMeta) alice.getInventory().getItem(5).getItemMeta()).getItems().isEmpty());
        assertEquals(gem, newest(Item.class).getItemStack());

        InventoryView view = chest(alice);
        alice.setItemOnCursor(gem);
        assertTrue(fire(new InventoryClickEvent(view, 0, ClickType.LEFT, InventoryAction.PLACE_ALL, -1)).isCancelled());
        assertEquals("You cannot put Gems or Upgraders in chests!", last(alice));
        // A drag is cancelled when any of the slots it covers (raw slot 2 here) lies in the chest.
        assertTrue(fire(new InventoryDragEvent(view, gem, Set.of(30, 2))).isCancelled());
        assertTrue(fire(new PlayerDropItemEvent(alice, server.world.dropItemNaturally(alice.getLocation(), gem))).isCancelled());
        assertEquals("You cannot drop this!", last(alice));
    }

    @Test
    void numberKeyShiftClickBundleClickCloneAndCollectAreBlockedForGems() {
        ItemStack gem = give(alice, "red", 0);
        InventoryView view = chest(alice);
        // The number-key swap moves hotbar slot 0, which holds the gem, into chest slot 3.
        assertTrue(fire(new InventoryClickEvent(view, 3, ClickType.NUMBER_KEY, InventoryAction.HOTBAR_SWAP, 0)).isCancelled());
        // Slot 40 is the off hand, so the gem there is the item an offhand swap would move.
        alice.getInventory().setItem(40, gem);
        assertTrue(fire(new InventoryClickEvent(view, 3, ClickType.SWAP_OFFHAND, InventoryAction.HOTBAR_SWAP, -1)).isCancelled());
        alice.getInventory().setItem(40, null);
        assertTrue(fire(new InventoryClickEvent(view, 27, ClickType.SHIFT_LEFT, InventoryAction.MOVE_TO_OTHER_INVENTORY, -1)).isCancelled());
        assertTrue(fire(new InventoryClickEvent(view, 27, ClickType.MIDDLE, InventoryAction.CLONE_STACK, -1)).isCancelled());
        alice.setItemOnCursor(gem);
        assertTrue(fire(new InventoryClickEvent(view, 3, ClickType.DOUBLE_CLICK, InventoryAction.COLLECT_TO_CURSOR, -1)).isCancelled());
        // With a bundle in slot 1, the cursor swap answers with the bundle message rather than the
        // chest message.
        alice.getInventory().setItem(1, new ItemStack(Material.BUNDLE));
        assertTrue(fire(new InventoryClickEvent(view, 28, ClickType.LEFT, InventoryAction.SWAP_WITH_CURSOR, -1)).isCancelled());
        assertEquals("You cannot put Gems or Upgraders in bundles!", last(alice));
    }

    @Test
    void storageEnableLetsGemsIntoChestsAndBundles() {
        run(alice, "m06 storage enable");
        ItemStack gem = give(alice, "red", 0);
        ItemStack bundle = new ItemStack(Material.BUNDLE);
        bundle.editMeta(m -> ((BundleMeta) m).addItem(gem));
        alice.getInventory().setItem(5, bundle);
        server.tick();
        // With storage enabled, the bundle keeps the gem after a tick, and every chest and bundle
        // move below goes through.
        assertEquals(1, ((BundleMeta) alice.getInventory().getItem(5).getItemMeta()).getItems().size());

        InventoryView view = chest(alice);
        alice.setItemOnCursor(gem);
        assertFalse(fire(new InventoryClickEvent(view, 0, ClickType.LEFT, InventoryAction.PLACE_ALL, -1)).isCancelled());
        assertFalse(fire(new InventoryDragEvent(view, gem, Set.of(2))).isCancelled());
        assertFalse(fire(new InventoryClickEvent(view, 28, ClickType.LEFT, InventoryAction.SWAP_WITH_CURSOR, -1)).isCancelled());
    }

    @Test
    void purpleJumpsFloatsWhileSneakingAndSlamsFromTheAir() {
        ItemStack gem = give(alice, "purple", 3);
        LivingEntity mob = spawn(Monster.class, 2, 0);
        mob.setHealth(100);
        server.use(alice);
        // The jump sets an upward velocity of 1.2. Sneaking then gives slow falling with a very
        // long duration, which the second sneak removes.
        assertEquals(1.2, alice.getVelocity().getY());
        server.sneak(alice);
        assertEquals(100000, alice.getPotionEffect(PotionEffectType.SLOW_FALLING).getDuration());

        alice.teleport(new Location(server.world, 0, 74, 0));
        alice.setOnGround(false);
        // A left-click while airborne slams alice down at -3. Landing on the next tick deals 21
        // damage to the monster two blocks away.
        call(new PlayerInteractEvent(alice, Action.LEFT_CLICK_AIR, gem, EquipmentSlot.HAND));
        assertEquals(-3, alice.getVelocity().getY());
        alice.teleport(new Location(server.world, 0, 64, 0));
        alice.setOnGround(true);
        server.tick();
        assertEquals(100 - 21, mob.getHealth());

        server.sneak(alice);
        assertFalse(alice.hasPotionEffect(PotionEffectType.SLOW_FALLING));
    }

    @Test
    void purpleCarriedOutsideTheHandsNeverDodges() {
        give(alice, "blue", 0);
        give(alice, "purple", 0);
        // The purple gem sits outside the hands, so no hit is dodged: 40 hits of 0.5 remove all 20
        // health.
        for (int i = 0; i < 40; i++) alice.damage(0.5);
        assertEquals(0, alice.getHealth());
    }

    @Test
    void lightBluePearlSwapsWithItsTargetAndLandingBlastsNearbyMobs() {
        give(alice, "light_blue", 1);
        LivingEntity pig = spawn(Animals.class, 0, 10);
        server.use(alice);
        EnderPearl pearl = newest(EnderPearl.class);
        // The pearl is hidden by default and flies at 3 blocks per tick along z. An item display
        // rides it with model 1010 + 11.
        assertFalse(pearl.isVisibleByDefault());
        assertEquals(3.0, pearl.getVelocity().getZ(), 1e-9);
        assertEquals(1010 + 11, newest(ItemDisplay.class).getItemStack().getItemMeta().getCustomModelData());
        call(new ProjectileHitEvent(pearl, pig));
        assertEquals("Swapped!", last(alice));
        // The swap puts the pig at alice's former spot, z = 0. Removing the pearl clears the
        // display on the next tick.
        assertEquals(0, pig.getLocation().getZ());
        pearl.remove();
        server.tick();
        assertNull(newest(ItemDisplay.class));

        give(bob, "light_blue", 1);
        LivingEntity mob = spawn(Monster.class, 3, 0);
        server.use(bob);
        // A pearl that hits no entity blasts nearby mobs outward six ticks later: the monster
        // three blocks away gets x velocity 2 and y velocity 0.5.
        call(new ProjectileHitEvent(newest(EnderPearl.class), null));
        server.tick(6);
        assertEquals("(2.00, 0.50, 0.00)", vel(mob));

        server.sneak(bob);
        assertTrue(bob.hasPotionEffect(PotionEffectType.SLOW_FALLING));
        bob.setFallDistance(9);
        // An ender pearl teleport clears the fall distance built up before it.
        call(new PlayerTeleportEvent(bob, bob.getLocation(), pig.getLocation(), TeleportCause.ENDER_PEARL));
        assertEquals(0, bob.getFallDistance());
    }

    @Test
    void lightBlueSwapTiersByLevelNeverBosses() {
        // Bob stands three blocks out like the spawned targets, so a swap shows as the target
        // moving to x = 0, where the thrower stands.
        bob.teleport(new Location(server.world, 3, 64, 0));
        String swapped = "";
        for (int level = 0; level <= 2; level++) {
            for (Class<? extends LivingEntity> kind : List.of(Wither.class, Player.class, Monster.class, Animals.class)) {
                Player p = server.join("P" + swapped.length());
                give(p, "light_blue", level);
                server.use(p);
                Entity target = kind == Player.class ? bob : spawn(kind, 3, 0);
                call(new ProjectileHitEvent(newest(EnderPearl.class), target));
                swapped += target.getLocation().getX() == 0 ? 1 : 0;
            }
        }
        // Level 0 swaps only with animals, level 1 also with monsters, and level 2 also with
        // players. Withers are never swapped.
        assertEquals("0001" + "0011" + "0111", swapped);
    }

    @Test
    void yellowMagnetPullsLootAndBoostsXpAndShieldPushesAndReflects() {
        give(alice, "yellow", 3);
        Item item = spawn(Item.class, 10, 0);
        ExperienceOrb orb = spawn(ExperienceOrb.class, 0, -10);
        server.use(alice);
        server.tick();
        // The magnet pulls the item at x = 10 and the orb at z = -10 toward alice at 0.5 per tick,
        // and 10 experience becomes 18.
        assertEquals("(-0.50, 0.00, 0.00)", vel(item));
        assertEquals("(0.00, 0.00, 0.50)", vel(orb));
        assertEquals(18, fire(new PlayerExpChangeEvent(alice, 10)).getAmount());

        // After 20 ticks, sneaking and using raises the shield. It pushes the monster three blocks
        // away outward, reflects and cancels the arrow hit, and cancels explosion damage.
        server.tick(20);
        LivingEntity mob = spawn(Monster.class, 3, 0);
        server.sneak(alice);
        server.use(alice);
        server.tick();
        assertEquals("(0.50, 0.00, 0.00)", vel(mob));
        Projectile arrow = spawn(Projectile.class, 0, 5);
        arrow.setVelocity(new Vector(0, 0, -2));
        assertTrue(fire(new EntityDamageByEntityEvent(arrow, alice, DamageCause.PROJECTILE, 4)).isCancelled());
        assertEquals("§eProjectile Reflected!", last(alice));
        assertTrue(fire(new EntityDamageEvent(alice, DamageCause.ENTITY_EXPLOSION, 4)).isCancelled());
    }

    @Test
    void rainbowSuperStateGivesInvulnerabilityStrengthAndSpeedFor200Ticks() {
        give(alice, "rainbow", 0);
        server.use(alice);
        // Strength and speed both have amplifier 2, and speed lasts 200 ticks. Damage is cancelled
        // until the state ends after 201 ticks.
        assertEquals(2, alice.getPotionEffect(PotionEffectType.STRENGTH).getAmplifier());
        assertEquals(200, alice.getPotionEffect(PotionEffectType.SPEED).getDuration());
        assertEquals(2, alice.getPotionEffect(PotionEffectType.SPEED).getAmplifier());
        alice.damage(5);
        assertEquals(20, alice.getHealth());

        server.tick(201);
        assertEquals("§6Super State Ended.", last(alice));
        alice.damage(5);
        assertEquals(15, alice.getHealth());
    }

    @Test
    void blueCooldownBlocksReuseAndShowsOnTheBar() {
        give(alice, "blue", 3);
        server.use(alice);
        // A second use after 60 ticks falls inside the blue cooldown. The speed stays at 0.2, the
        // burst message appears only once, and the bar shows the cooldown.
        server.tick(60);
        server.use(alice);
        assertEquals(0.2f, alice.getWalkSpeed());
        assertEquals(1, count(alice, "§9Speed Burst!"));
        assertTrue(barName(alice).startsWith("Cooldown: "));
    }

    @Test
    void gemAndNextTierUpgraderCraftTheGemOneLevelUp() {
        // The default open view is the player's crafting view, whose top inventory is the crafting
        // grid.
        CraftingInventory grid = (CraftingInventory) alice.getOpenInventory().getTopInventory();
        // A level 1 gem combined with a tier 2 upgrader gives the same gem at level 2, with model
        // 1008 + 2. An empty cell between them does not matter.
        grid.setMatrix(give(alice, "green", 1), null, give(alice, "upgrader", 2));
        call(new PrepareItemCraftEvent(grid));
        assertEquals(1010, grid.getResult().getItemMeta().getCustomModelData());
        assertEquals(2, grid.getResult().getItemMeta().getPersistentDataContainer().get(gm.PROGRESSION_KEY, PersistentDataType.INTEGER));
    }

    @Test
    void upgradeCraftingLeavesTheResultForAnyOtherMix() {
        CraftingInventory grid = (CraftingInventory) alice.getOpenInventory().getTopInventory();
        ItemStack gem = give(alice, "green", 1), up1 = give(alice, "upgrader", 1), up2 = give(alice, "upgrader", 2);
        // Wrong tier, an extra gem, a rainbow gem and an extra stone each leave the result empty.
        List<ItemStack[]> mixes = List.of(new ItemStack[] {gem, give(alice, "upgrader", 3)}, new ItemStack[] {gem, give(alice, "red", 1), up2},
                new ItemStack[] {give(alice, "rainbow", 0), up1}, new ItemStack[] {gem, up2, new ItemStack(Material.STONE)});
        for (ItemStack[] mix : mixes) {
            grid.setMatrix(mix);
            call(new PrepareItemCraftEvent(grid));
            assertNull(grid.getResult());
        }
    }

    @Test
    void gemsAndUpgradersSkipTheDeathDropsAndReturnOnRespawnWithFreshState() {
        ItemStack gem = give(alice, "blue", 0), up = give(alice, "upgrader", 1), stone = new ItemStack(Material.STONE);
        server.use(alice);
        List<ItemStack> drops = new ArrayList<>(List.of(gem, stone, up));
        call(new PlayerDeathEvent(alice, drops));
        // The gem and the upgrader are removed from the drop list, so only the stone stays.
        assertEquals(List.of(stone), drops);

        alice.getInventory().setItem(0, null);
        alice.getInventory().setItem(1, null);
        // Respawning puts the same stacks back in slots 0 and 1. The next tick shows a full energy
        // bar even though energy was spent before death.
        call(new PlayerRespawnEvent(alice));
        assertEquals(gem, alice.getInventory().getItem(0));
        assertEquals(up, alice.getInventory().getItem(1));
        server.tick();
        assertEquals("Gem Energy", barName(alice));
        assertEquals(1f, bar(alice));
    }

    @Test
    void abilityShortOfEnergySaysSoAndSpendsNothing() {
        give(alice, "blue", 1);
        server.use(alice);
        alice.getInventory().setItem(0, null);
        give(alice, "rainbow", 0);
        // The rainbow use fails for lack of energy after the blue use. It applies no strength, and
        // the bar shows the energy still left.
        server.use(alice);
        assertEquals("Not enough energy!", last(alice));
        assertFalse(alice.hasPotionEffect(PotionEffectType.STRENGTH));
        server.tick();
        assertEquals(0.5f, bar(alice));
    }

    @Test
    void slamCooldownBlocksReuseWithTheTimeLeft() {
        ItemStack gem = give(alice, "purple", 3);
        alice.setSneaking(true);
        alice.setOnGround(false);
        call(new PlayerInteractEvent(alice, Action.LEFT_CLICK_AIR, gem, EquipmentSlot.HAND));
        // Velocity is zeroed after the first slam, so a zero y afterwards shows that the blocked
        // second slam pushed nothing.
        alice.setVelocity(new Vector(0, 0, 0));
        call(new PlayerInteractEvent(alice, Action.LEFT_CLICK_AIR, gem, EquipmentSlot.HAND));
        assertEquals("Slam is on cooldown! (3.0s)", last(alice));
        assertEquals(0, alice.getVelocity().getY());
    }

    @Test
    void areaAbilitiesSpareOnlyMutuallyTrustedPlayers() {
        give(alice, "white", 3);
        run(alice, "m06 trust Bob");
        // Trust from alice alone does not spare bob, and the white ability kills him. Once bob
        // trusts back he is spared and only the monster dies.
        server.use(alice);
        assertEquals(0, bob.getHealth());

        bob.setHealth(20);
        run(bob, "m06 trust Alice");
        LivingEntity mob = spawn(Monster.class, 1, 0);
        server.use(alice);
        assertEquals(20, bob.getHealth());
        assertEquals(0, mob.getHealth());
    }

    @Test
    void disabledAbilitiesDoNotFire() {
        give(alice, "white", 1);
        run(alice, "m06 ability Dash disable");
        run(alice, "m06 ability Catch disable");
        server.use(alice);
        assertEquals("Ability Disabled.", last(alice));
        alice.setSneaking(true);
        LivingEntity pig = spawn(Animals.class, 1, 0);
        call(new PlayerInteractEntityEvent(alice, pig, EquipmentSlot.HAND));
        server.tick(2);
        assertFalse(pig.isGlowing());
        // The disabled catch did not glow the pig and spent no energy, so the bar is still full.
        assertEquals(1f, bar(alice));

        give(bob, "purple", 2);
        run(bob, "m06 ability Jump disable");
        // With Jump disabled, sneaking grants no slow falling.
        server.sneak(bob);
        assertFalse(bob.hasPotionEffect(PotionEffectType.SLOW_FALLING));
    }

    @Test
    void combosResetAfterTenIdleSecondsAsCooldownsAndCapturesEnd() throws InterruptedException {
        give(alice, "white", 1);
        give(bob, "purple", 1);
        Player carol = server.join("Carol");
        give(carol, "blue", 3);
        server.use(alice);
        server.use(bob);
        server.use(carol);
        server.tick();
        assertEquals("Uses Left: 1", alice.getActionBar());
        assertEquals("Uses Left: 1", bob.getActionBar());
        LivingEntity pig = spawn(Animals.class, 1, 0);
        alice.setSneaking(true);
        call(new PlayerInteractEntityEvent(alice, pig, EquipmentSlot.HAND));
        server.tick(2);
        alice.setSneaking(false);

        // Sleeping just past ten seconds lets the idle window end. Bob's next use times out, and
        // on the next tick alice's capture expires and her combo display clears.
        Thread.sleep(10_050);
        server.use(bob);
        assertEquals("Ability Timed Out!", last(bob));
        server.tick();
        assertEquals("Capture expired!", last(alice));
        assertFalse(pig.isGlowing());
        assertEquals("", alice.getActionBar());
        assertEquals("Gem Energy", barName(alice));
        assertTrue(barName(bob).startsWith("Cooldown: "));
        // After the timeout, alice's combo starts over from its first use. Her second use then
        // puts the gem on cooldown.
        server.use(alice);
        server.tick();
        assertEquals("Uses Left: 1", alice.getActionBar());
        server.use(alice);
        server.tick();
        assertTrue(barName(alice).startsWith("Cooldown: "));
        server.tick(60);
        // Once 60 ticks have let the blue cooldown end, carol's second burst fires, making two
        // burst messages in total.
        server.use(carol);
        assertEquals(2, count(carol, "§9Speed Burst!"));
    }
}
