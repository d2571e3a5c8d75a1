/*
 * JUnit tests that drive the plugin's /m06 command (also reachable as /minecraft06) on the test
 * server and check what each subcommand changes. Command lines run as alice, whose operator-only
 * commands succeed, or as bob, who gets the operator message. Results are read back through chat
 * messages, inventory slots, tab completions, open-inventory titles and GemListener's static
 * state: its per-ability cooldown maps, the storage rule and the disabled-ability set. The gem and
 * slot helpers turn item stacks into short "type level model" strings so that whole inventories
 * can be compared as lists of text.
 */
package me.garmetia.minecraft06;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.IntStream;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Animals;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

class CommandJobsTest extends ServerTest {

    /**
     * Exact text a non-operator receives for any operator-only subcommand. Tests compare whole
     * message lists against copies of it.
     */
    private static final String OP_ONLY = "You must be an Operator to use this command.";

    /** "Type level model" for a gem, "Upgrader tier model" for an upgrader. */
    private String gem(ItemStack item) {
        // A missing stack maps to null, so expected slot lists can hold null entries through
        // Arrays.asList.
        if (item == null) return null;
        PersistentDataContainer data = item.getItemMeta().getPersistentDataContainer();
        // Whether UPGRADE_KEY is present decides the kind: gems carry no tier, so they fall
        // through to type and progression. For example, a level 2 purple gem with model 1018 reads
        // "Purple 2 1018", and a tier-1 upgrader with model 1 reads "Upgrader 1 1".
        Integer tier = data.get(gm.UPGRADE_KEY, PersistentDataType.INTEGER);
        String kind = tier != null ? "Upgrader " + tier : data.get(gm.GEM_TYPE_KEY, PersistentDataType.STRING) + " " + data.get(gm.PROGRESSION_KEY, PersistentDataType.INTEGER);
        return kind + " " + item.getItemMeta().getCustomModelData();
    }

    private String slot(Player player, int slot) { return gem(player.getInventory().getItem(slot)); }

    /**
     * Lists every string a random level 0 gem may produce: the first seven GEM_TYPES entries, each
     * with a model of 1000 + 4 * index. For example, index 2 gives model 1008. The range stops at
     * index 6, so no later entry of GEM_TYPES is accepted.
     */
    private List<String> randomGems() { return IntStream.range(0, 7).mapToObj(i -> gm.GEM_TYPES[i] + " 0 " + (1000 + 4 * i)).toList(); }

    private void hold(Player player, String type, int level) {
        // Slot 0 is cleared first because give fills successive free slots, as the remove tests
        // show. Clearing it makes the new gem land in slot 0, the main hand.
        player.getInventory().setItem(0, null);
        give(player, type, level);
    }

    /**
     * The command line doubles as the assertion message, so a failure names the line that answered
     * wrongly.
     */
    private void says(Player player, String line, String expected) {
        run(player, line);
        assertEquals(expected, last(player), line);
    }

    /**
     * Calls the command's tab completer directly with the "m06" label and the given argument
     * array. The last argument is the word being completed.
     */
    private List<String> tab(Player player, String... args) { return server.getPluginCommand("m06").tabComplete(player, "m06", args); }

    /**
     * Gathers the four per-player ability cooldown maps keyed by UUID, so a test can fill or check
     * all of them in one pass.
     */
    private List<Map<UUID, Long>> abilityCooldowns() {
        return List.of(GemListener.catchCooldowns, GemListener.slamCooldowns, GemListener.swapCooldowns, GemListener.vortexCooldowns);
    }

    /**
     * Returns the title of whichever view is open after the click, which lets menu navigation be
     * asserted step by step.
     */
    private String clickTo(Player player, int slot) {
        server.click(player, slot);
        return player.getOpenInventory().getTitle();
    }

    @Test
    void pluginEnablesFromPluginYmlAndHidesEveryEnergyBarOnDisable() {
        assertTrue(server.log.contains("[Minecraft06] Minecraft06 by gemcrafter loaded successfully!"));
        // Each recipe gem_prog_1 to gem_prog_3 must yield an upgrader whose tier and model both
        // equal t.
        for (int t = 1; t <= 3; t++) assertEquals("Upgrader " + t + " " + t, gem(server.getRecipe(new NamespacedKey(plugin, "gem_prog_" + t)).getResult()));
        assertTrue(bob.hasDiscoveredRecipe(new NamespacedKey(plugin, "gem_prog_1")));
        // Both command labels on their own are operator-only, so bob gets the same message twice.
        run(bob, "minecraft06");
        run(bob, "m06");
        assertEquals(List.of(OP_ONLY, OP_ONLY), bob.getMessages());
        assertEquals(List.of("ability", "trust", "untrust"), server.getPluginCommand("minecraft06").tabComplete(bob, "minecraft06", new String[] {""}));

        // One tick is enough for alice to get a boss bar. Shutting down must then leave no bar on
        // any player.
        server.tick();
        assertEquals(1, alice.getBossBars().size());
        server.shutdown();
        assertTrue(alice.getBossBars().isEmpty() && bob.getBossBars().isEmpty());
    }

    @Test
    void joinResetsEnergyQuitClearsStateAndJoinAfterStartGetsARandomGem() {
        // Alice spends energy first. After the join event, useEnergy(alice, 100) can only succeed
        // if joining refilled the energy.
        give(alice, "blue", 0);
        server.use(alice);
        call(new PlayerJoinEvent(alice));
        assertTrue(gm.useEnergy(alice, 100));

        give(bob, "blue", 0);
        server.use(bob);
        // Every ability cooldown map is seeded for bob, so the checks after quit show that
        // quitting removes his entries, the gem cooldown and the spent energy.
        abilityCooldowns().forEach(m -> m.put(bob.getUniqueId(), System.currentTimeMillis()));
        server.quit(bob);
        assertFalse(gm.isOnCooldown(bob, "Blue"));
        assertTrue(gm.useEnergy(bob, 100));
        abilityCooldowns().forEach(m -> assertFalse(m.containsKey(bob.getUniqueId())));

        run(alice, "m06 game-cycle start");
        // Forty joiners give many random draws. Each must be one of the allowed level 0 gems, and
        // each joiner must know all three upgrader recipes.
        for (int i = 0; i < 40; i++) {
            Player player = server.join("P" + i);
            assertTrue(randomGems().contains(slot(player, 0)), slot(player, 0));
            for (int t = 1; t <= 3; t++) assertTrue(player.hasDiscoveredRecipe(new NamespacedKey(plugin, "gem_prog_" + t)));
        }
    }

    @Test
    void mutualTrustIsAnnouncedToBothAndSparesFromAreaAbilities() {
        // Trust that only one side has given reaches only the sender. The mutual announcement goes
        // to both players once the second side trusts back.
        says(alice, "m06 trust Bob", "Trusted Bob");
        assertTrue(bob.getMessages().isEmpty());
        run(bob, "m06 trust Alice");
        assertEquals(List.of("Trusted Alice", "You are now MUTUALLY TRUSTED with Alice!"), bob.getMessages());
        assertEquals("You are now MUTUALLY TRUSTED with Bob!", last(alice));

        // The zombie stands half a block away, within reach of the blue ability. Bob is left at
        // full health because the trust is mutual, while the zombie is hurt.
        Monster zombie = spawn(Monster.class, 0.5, 0);
        give(alice, "blue", 0);
        server.use(alice);
        server.tick();
        assertEquals(20, bob.getHealth());
        assertTrue(zombie.getHealth() < 20);

        says(alice, "m06 untrust Bob", "Untrusted Bob");
        assertFalse(gm.areMutuallyTrusted(alice, bob));
    }

    @Test
    void disabledAbilityAnswersAbilityDisabledForEveryRightClickName() {
        // Each entry is "type ability", plus a third word "s" when the ability needs sneaking.
        // That third word sets setSneaking at the next step, so the right-click reaches the named
        // ability.
        for (String c : List.of("blue Speed", "red Slow", "red Stop s", "green Tornado", "green Pull s", "white Dash", "purple Jump", "purple Jump s",
                "light_blue Teleport", "light_blue Teleport s", "yellow Magnet", "yellow Shield s", "rainbow Super")) {
            String[] w = c.split(" ");
            hold(alice, w[0], 3);
            alice.setSneaking(w.length > 2);
            says(alice, "m06 ability " + w[1] + " disable", "Disabled ability: " + w[1]);
            server.use(alice);
            assertEquals("Ability Disabled.", last(alice), c);
        }
        // Enabling Super again must restore it, which shows that disable is not permanent.
        says(alice, "m06 ability Super enable", "Enabled ability: Super");
        server.use(alice);
        assertTrue(last(alice).endsWith("SUPER STATE!"));
    }

    @Test
    void disabledCatchSlamAndSwapDoNotFire() {
        // Catch, Slam and Swap are all disabled. The rest of the test then tries each one: a
        // sneaking right-click on the cow, an airborne left-click and a pearl hit on the cow.
        for (String name : List.of("Catch", "Slam", "Swap")) run(alice, "m06 ability " + name + " disable");
        Animals cow = spawn(Animals.class, 1, 0);
        hold(alice, "white", 3);
        alice.setSneaking(true);
        call(new PlayerInteractEntityEvent(alice, cow, EquipmentSlot.HAND));
        hold(alice, "purple", 3);
        // Alice is made airborne because a left-click in the air only counts as a slam while she
        // is off the ground, as the purple tests show.
        alice.setOnGround(false);
        call(new PlayerInteractEvent(alice, Action.LEFT_CLICK_AIR, alice.getInventory().getItemInMainHand(), EquipmentSlot.HAND));
        hold(alice, "light_blue", 3);
        // Without sneaking, using the light blue gem throws a pearl. Its hit on the cow would
        // normally swap places with it, so the cow staying at x = 1 shows that Swap stayed off.
        alice.setSneaking(false);
        server.use(alice);
        EnderPearl pearl = server.world.getEntities().stream().filter(e -> e instanceof EnderPearl).map(e -> (EnderPearl) e).findFirst().orElseThrow();
        call(new ProjectileHitEvent(pearl, cow));
        server.tick(3);

        assertTrue(abilityCooldowns().stream().noneMatch(m -> m.containsKey(alice.getUniqueId())));
        assertEquals(1, cow.getLocation().getX());
    }

    @Test
    void nonOpsGetTheOperatorMessageForEveryOpSubcommand() {
        give(alice, "blue", 1);
        // Covers every operator subcommand, including the bare label. Each one must answer with
        // exactly one operator message and change nothing, as the checks below confirm.
        List<String> lines = List.of("m06", "m06 give Bob blue 1", "m06 remove Alice blue", "m06 game-cycle start", "m06 menu", "m06 reset", "m06 progress Alice 3", "m06 storage enable");
        lines.forEach(line -> run(bob, line));
        assertEquals(lines.stream().map(l -> OP_ONLY).toList(), bob.getMessages());
        assertNull(bob.getInventory().getItem(0));
        assertEquals("Blue 1 1001", slot(alice, 0));
        assertFalse(gm.isGameStarted());
        assertTrue(GemListener.preventStorage);
        // The view stays the default crafting view, so the menu subcommand did not open its menu
        // for bob.
        assertEquals("Crafting", bob.getOpenInventory().getTitle());
    }

    @Test
    void storageSwitchesTheChestRuleOffAndOn() {
        give(alice, "blue", 1);
        // Putting the gem on the cursor with a chest open makes the click on raw slot 0 an attempt
        // to place the gem into the chest.
        alice.setItemOnCursor(alice.getInventory().getItem(0));
        alice.openInventory(Bukkit.createInventory(null, 27, Component.text("Chest")));
        String blocked = "You cannot put Gems or Upgraders in chests!";
        server.click(alice, 0);
        assertEquals(blocked, last(alice));

        says(alice, "m06 storage enable", "Gem & Upgrader storage is now ENABLED.");
        assertFalse(GemListener.preventStorage);
        server.click(alice, 0);
        // Once storage is enabled the click produces no new message, so the last one is still the
        // enable confirmation.
        assertEquals("Gem & Upgrader storage is now ENABLED.", last(alice));

        says(alice, "m06 storage disable", "Gem & Upgrader storage is now DISABLED.");
        server.click(alice, 0);
        assertEquals(blocked, last(alice));
    }

    @Test
    void giveGemPutsItIntoTheTargetsInventoryWithItsModelData() {
        run(alice, "m06 give Bob purple 2");

        ItemMeta meta = bob.getInventory().getItem(0).getItemMeta();
        // Model 1018 is the purple base of 1016 plus level 2, and the stack size is capped at 1.
        assertEquals(1018, meta.getCustomModelData());
        assertEquals("Purple", meta.getPersistentDataContainer().get(gm.GEM_TYPE_KEY, PersistentDataType.STRING));
        assertEquals(2, meta.getPersistentDataContainer().get(gm.PROGRESSION_KEY, PersistentDataType.INTEGER));
        assertEquals(1, bob.getInventory().getItem(0).getMaxStackSize());
        assertEquals("Gave Purple (Lvl 2) to Bob", last(alice));
    }

    @Test
    void giveAnswersUsageUnknownPlayerTypeAndLevelErrorsAndGivesNothing() {
        // A missing type and a missing level give different usage texts, "[level]" versus
        // "<level>". Range and number checks only apply once a level is given.
        says(alice, "m06 give Bob", "Usage: /m06 give <player> <type> [level]");
        says(alice, "m06 give Nobody blue 1", "Player not found.");
        says(alice, "m06 give Bob pink 1", "Invalid Type. Use the Tab Completer to select a Gem.");
        says(alice, "m06 give Bob blue", "Usage: /m06 give <player> <type> <level>");
        says(alice, "m06 give Bob blue 4", "Gem Level must be 0-3.");
        says(alice, "m06 give Bob blue -1", "Gem Level must be 0-3.");
        says(alice, "m06 give Bob blue two", "Level must be a number.");
        assertTrue(Arrays.stream(bob.getInventory().getContents()).allMatch(Objects::isNull));
    }

    @Test
    void giveRainbowTakesNoLevelAndUpgraderTakesLevelsOneToThree() {
        // The rainbow gem takes no level argument and always arrives at progression 0 with model
        // 1028.
        says(alice, "m06 give Bob rainbow_gem", "Gave Rainbow Gem to Bob");
        assertEquals("Rainbow 0 1028", slot(bob, 0));
        assertEquals(1, bob.getInventory().getItem(0).getMaxStackSize());
        for (int t = 1; t <= 3; t++) {
            says(alice, "m06 give Bob upgrader " + t, "Gave Upgrader (Lvl " + t + ") to Bob");
            // Slot 0 already holds the rainbow gem, so upgrader t lands in slot t.
            assertEquals("Upgrader " + t + " " + t, slot(bob, t));
        }
        says(alice, "m06 give Bob upgrader 0", "Upgrader Level must be 1-3.");
        says(alice, "m06 give Bob upgrader 4", "Upgrader Level must be 1-3.");
        assertNull(bob.getInventory().getItem(4));
    }

    @Test
    void removeTakesEveryMatchingStackAndSaysWhenThereIsNone() {
        give(bob, "light_blue", 2);
        give(bob, "blue", 1);
        give(bob, "light_blue", 0);
        give(bob, "upgrader", 1);
        // The type name is matched regardless of case and with or without the "_Gem" suffix, and
        // every matching stack is removed. The gems in slots 0 and 2 go, while the blue gem and
        // the upgrader stay.
        says(alice, "m06 remove Bob Light_Blue_Gem", "Removed all Light Blue items from Bob");
        assertEquals(Arrays.asList(null, "Blue 1 1001", null, "Upgrader 1 1"), IntStream.range(0, 4).mapToObj(i -> slot(bob, i)).toList());
        says(alice, "m06 remove Bob light_blue", "Bob does not have any Light Blue items.");
    }

    @Test
    void removeAnswersUsageUnknownPlayerAndTypeAndRemovingUpgradersLeavesGems() {
        says(alice, "m06 remove Bob", "Usage: /m06 remove <player> <type>");
        says(alice, "m06 remove Nobody blue", "Player not found.");
        says(alice, "m06 remove Bob pink", "Invalid Type. Use the Tab Completer to select a Gem.");
        give(bob, "upgrader", 2);
        give(bob, "red", 1);
        give(bob, "upgrader", 3);
        says(alice, "m06 remove Bob upgrader", "Removed all Upgrader items from Bob");
        // Removing "upgrader" clears both upgrader slots and leaves the red gem in slot 1.
        assertEquals(Arrays.asList(null, "Red 1 1005", null), IntStream.range(0, 3).mapToObj(i -> slot(bob, i)).toList());
    }

    @Test
    void gameCycleStartBroadcastsAndGivesEveryoneARandomGemAndStopBroadcasts() {
        run(alice, "m06 game-cycle start");
        assertTrue(gm.isGameStarted());
        for (Player player : List.of(alice, bob)) {
            assertTrue(player.getMessages().get(0).endsWith("The Game has Started! Random gems distributed!"));
            String gem = slot(player, 0);
            assertTrue(randomGems().contains(gem), gem);
            // The gem's name is cut from its "Type 0 model" string. For example, "Green 0 1008"
            // gives "You received a Green Gem!".
            assertEquals("You received a " + gem.substring(0, gem.indexOf(" 0 ")) + " Gem!", last(player));
        }
        run(alice, "m06 game-cycle stop");
        assertFalse(gm.isGameStarted());
        assertTrue(last(bob).endsWith("The Game has Stopped."));
        // Once the game has stopped, a new joiner receives nothing.
        assertNull(server.join("Carol").getInventory().getItem(0));
    }

    @Test
    void gameCycleAnswersUsageAndGivesNothingToAGemHolder() {
        says(alice, "m06 game-cycle", "Usage: /m06 game-cycle <start/stop>");
        assertFalse(gm.isGameStarted());
        // Alice already holds a gem, so she gets nothing in slot 1. Bob holds only an upgrader,
        // which does not count as a gem, so he gets a random gem.
        give(alice, "red", 2);
        give(bob, "upgrader", 1);
        run(alice, "m06 game-cycle start");
        assertNull(alice.getInventory().getItem(1));
        assertTrue(randomGems().contains(slot(bob, 1)));
    }

    @Test
    void storageAnswersUsageAndKeepsTheRule() {
        says(alice, "m06 storage", "Usage: /m06 storage <enable/disable>");
        // Any word other than enable or disable repeats the usage and leaves the chest rule on.
        says(alice, "m06 storage on", "Usage: /m06 storage <enable/disable>");
        assertTrue(GemListener.preventStorage);
    }

    @Test
    void menuLeadsToAGemAtTheClickedLevelAndToAnUpgrader() {
        run(alice, "m06 menu");
        assertEquals("Sonic 06 Menu", alice.getOpenInventory().getTitle());
        // Main menu slot 11 opens Gem Types, slot 5 there opens the Green selection, and slot 14
        // there gives a level 2 green gem.
        assertEquals("Gem Types", clickTo(alice, 11));
        assertEquals("Green Selection", clickTo(alice, 5));
        server.click(alice, 14);
        assertEquals("Green 2 1010", slot(alice, 0));
        assertEquals(1, alice.getInventory().getItem(0).getMaxStackSize());

        run(alice, "m06 menu");
        // Main menu slot 15 opens Upgraders, and slot 13 there gives a tier 2 upgrader. It lands
        // in slot 1 because the green gem holds slot 0.
        assertEquals("Upgraders", clickTo(alice, 15));
        server.click(alice, 13);
        assertEquals("Upgrader 2 2", slot(alice, 1));
    }

    @Test
    void menuBackButtonsReturnAndEveryMenuClickIsCancelled() {
        run(alice, "m06 menu");
        // Trace: 11 opens Gem Types, 1 opens Blue Selection, 18 goes back to Gem Types, 18 goes
        // back to the main menu, 15 opens Upgraders and 18 returns again. Slots 0 and 27 leave the
        // main menu as it is.
        int[] slots = {11, 1, 18, 18, 15, 18, 0, 27};
        List<String> titles = List.of("Gem Types", "Blue Selection", "Gem Types", "Sonic 06 Menu", "Upgraders", "Sonic 06 Menu", "Sonic 06 Menu", "Sonic 06 Menu");
        for (int i = 0; i < slots.length; i++) {
            InventoryClickEvent click = new InventoryClickEvent(alice.getOpenInventory(), slots[i], ClickType.LEFT, InventoryAction.PICKUP_ALL, -1);
            call(click);
            assertTrue(click.isCancelled(), "slot " + slots[i]);
            assertEquals(titles.get(i), alice.getOpenInventory().getTitle());
        }
        // Every click is cancelled and none of them gives an item.
        assertNull(alice.getInventory().getItem(0));
    }

    @Test
    void resetClearsEnergyCooldownsCombosAndAbilityCooldownMaps() {
        give(bob, "blue", 0);
        server.use(bob);
        // The combo count is kept per gem type, so a White count can be set while bob holds blue,
        // and reset must clear it.
        gm.addUse(bob, "White");
        abilityCooldowns().forEach(m -> m.put(bob.getUniqueId(), System.currentTimeMillis()));
        says(alice, "m06 reset Bob", "Reset Bob and cleared cooldowns.");
        assertFalse(gm.isOnCooldown(bob, "Blue"));
        assertEquals(0, gm.getUses(bob, "White"));
        abilityCooldowns().forEach(m -> assertFalse(m.containsKey(bob.getUniqueId())));
        assertTrue(gm.useEnergy(bob, 100));
    }

    @Test
    void resetWithoutANameResetsTheSenderAndAnUnknownNameDoesNothing() {
        give(alice, "blue", 0);
        server.use(alice);
        int before = alice.getMessages().size();
        // An unknown name sends no message at all and keeps the sender's cooldown.
        run(alice, "m06 reset Nobody");
        assertEquals(before, alice.getMessages().size());
        assertTrue(gm.isOnCooldown(alice, "Blue"));
        says(alice, "m06 reset", "Reset Alice and cleared cooldowns.");
        assertFalse(gm.isOnCooldown(alice, "Blue"));
    }

    @Test
    void progressReplacesTheHeldGemWithTheSameTypeAtTheLevel() {
        give(bob, "white", 1);
        // The held white gem is replaced by one of the same type at level 3, with model 1012 + 3
        // and a stack cap of 1.
        says(alice, "m06 progress Bob 3", "Replaced Bob's gem with Level 3");
        assertEquals("White 3 1015", slot(bob, 0));
        assertEquals(1, bob.getInventory().getItem(0).getMaxStackSize());
    }

    @Test
    void progressAnswersUsageUnknownPlayerRangeAndNonNumber() {
        give(bob, "white", 1);
        says(alice, "m06 progress Bob", "Usage: /m06 progress <player> <level>");
        says(alice, "m06 progress Nobody 1", "Player not found.");
        says(alice, "m06 progress Bob 4", "Level must be between 0 and 3.");
        says(alice, "m06 progress Bob -1", "Level must be between 0 and 3.");
        says(alice, "m06 progress Bob x", "Level must be a number.");
        // Each rejected line leaves bob's level 1 white gem unchanged.
        assertEquals("White 1 1013", slot(bob, 0));
    }

    @Test
    void progressChangesOnlyAGemInTheMainHand() {
        give(bob, "upgrader", 1);
        give(bob, "red", 0);
        // The first call finds an upgrader in the main hand and the second finds the hand empty.
        // Neither call changes anything, so the red gem keeps level 0.
        run(alice, "m06 progress Bob 2");
        bob.getInventory().setItem(2, bob.getInventory().getItem(0));
        bob.getInventory().setItem(0, null);
        run(alice, "m06 progress Bob 2");
        assertEquals(Arrays.asList(null, "Red 0 1004", "Upgrader 1 1"), IntStream.range(0, 3).mapToObj(i -> slot(bob, i)).toList());
    }

    @Test
    void tabCompletesSubcommandsPlayersTypesLevelsAndStatesForOps() {
        assertEquals(List.of("ability", "trust", "untrust", "give", "remove", "menu", "reset", "progress", "game-cycle", "storage"), tab(alice, ""));
        assertEquals(List.of("Alice", "Bob"), tab(alice, "give", ""));
        List<String> types = tab(alice, "give", "Bob", "");
        // Nine completable types are offered for both give and remove. Every one of them must be
        // accepted by give with level 1.
        assertEquals(9, types.size());
        assertEquals(types, tab(alice, "remove", "Bob", ""));
        for (String type : types) {
            run(alice, "m06 give Bob " + type + " 1");
            assertTrue(last(alice).startsWith("Gave "), type);
        }
        // Level completion appears for the "Blue_Gem" spelling that tab completion offers.
        assertEquals(List.of("0", "1", "2", "3"), tab(alice, "give", "Bob", "Blue_Gem", ""));
        assertEquals(List.of("0", "1", "2", "3"), tab(alice, "progress", "Bob", ""));
        assertEquals(List.of("start", "stop"), tab(alice, "game-cycle", ""));
        assertEquals(List.of("enable", "disable"), tab(alice, "storage", ""));
        assertEquals(List.of("enable", "disable"), tab(alice, "ability", "Speed", ""));
    }

    @Test
    void tabHidesOpToolsFromNonOpsAndOffersAbilitiesByTheHeldGem() {
        assertEquals(List.of("ability", "trust", "untrust"), tab(bob, ""));
        // Non-operators get no completions after an operator subcommand, or after "ability" when
        // no gem is held.
        assertEquals(List.of(), tab(bob, "give", ""));
        assertEquals(List.of(), tab(bob, "ability", ""));
        // The rainbow gem takes no level, so nothing is offered after it.
        assertEquals(List.of(), tab(alice, "give", "Bob", "Rainbow_Gem", ""));
        Map.of("blue", List.of("Speed", "Overdrive"), "red", List.of("Slow", "Stop"), "green", List.of("Tornado", "Pull"), "white", List.of("Catch", "Dash"),
                "purple", List.of("Jump", "Slam"), "light_blue", List.of("Swap", "Teleport"), "yellow", List.of("Magnet", "Shield"), "rainbow", List.of("Super"))
                .forEach((type, names) -> {
                    // The ability names offered depend only on the type of the gem in the main
                    // hand.
                    hold(bob, type, 1);
                    assertEquals(names, tab(bob, "ability", ""), type);
                });
    }

    @Test
    void trustUntrustAndAbilityAnswerUsageAndInvalidTargets() {
        says(bob, "m06 trust", "Usage: /m06 trust <player>");
        says(bob, "m06 trust Nobody", "Invalid player.");
        // Trusting oneself counts as an invalid player. Untrust reports an unknown name with
        // different text than trust does.
        says(bob, "m06 trust Bob", "Invalid player.");
        says(bob, "m06 untrust", "Usage: /m06 untrust <player>");
        says(bob, "m06 untrust Nobody", "Player not found.");
        says(bob, "m06 ability Speed", "Usage: /m06 ability <ability_name> <enable/disable>");
        says(bob, "m06 ability Speed off", "State must be 'enable' or 'disable'.");
        assertFalse(GemListener.disabledAbilities.contains(bob.getUniqueId() + ":Speed"));
    }
}
