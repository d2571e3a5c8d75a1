/*
 * Handles the /m06 command and its tab completion for players only. The trust, untrust and ability
 * subcommands are open to any player. Storage, give, remove, game-cycle, menu, reset and progress
 * need operator status. Most work is passed to the plugin's GemManager. The ability toggles, the
 * storage flag and the cooldown maps are static state on GemListener, and this class writes them
 * directly. A gem type is resolved by its position in the cmdTypes array. That index picks the
 * matching GemManager.GEM_TYPES entry and feeds the custom model data formula used by both give
 * and replaceGemInHand. Tab completion follows the same split and offers operator subcommands only
 * to operators.
 */
package me.garmetia.minecraft06;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements both the executor and the tab completer, so both share one plugin reference and reach
 * GemManager through it on every call.
 */
public class GemCommand implements CommandExecutor, TabCompleter {

    private final Minecraft06 plugin;

    public GemCommand(Minecraft06 plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Any sender that is not a player gets no message. Returning true keeps Bukkit from
        // printing the usage text.
        if (!(sender instanceof Player player)) return true;

        // This block is checked before the operator gate, so any player may use these three
        // subcommands. Every other first argument, and no argument at all, falls through to the
        // gate below.
        if (args.length >= 1) {
            String subCommand = args[0].toLowerCase();

            if (subCommand.equals("trust")) {
                if (args.length != 2) {
                    player.sendMessage(Component.text("Usage: /m06 trust <player>", NamedTextColor.RED));
                    return true;
                }
                Player target = Bukkit.getPlayer(args[1]);
                // Rejects offline names and trusting yourself. The untrust branch below has no
                // self check.
                if (target == null || target.equals(player)) {
                    player.sendMessage(Component.text("Invalid player.", NamedTextColor.RED));
                    return true;
                }

                // The mutual check runs after addTrust, so the new entry already counts. While the
                // pair is mutual, each repeat of the command notifies both players again.
                plugin.getGemManager().addTrust(player, target.getUniqueId());
                player.sendMessage(Component.text("Trusted " + target.getName(), NamedTextColor.GREEN));

                if (plugin.getGemManager().areMutuallyTrusted(player, target)) {
                    player.sendMessage(Component.text("You are now MUTUALLY TRUSTED with " + target.getName() + "!", NamedTextColor.AQUA));
                    target.sendMessage(Component.text("You are now MUTUALLY TRUSTED with " + player.getName() + "!", NamedTextColor.AQUA));
                }
                return true;
            }

            if (subCommand.equals("untrust")) {
                if (args.length != 2) {
                    player.sendMessage(Component.text("Usage: /m06 untrust <player>", NamedTextColor.RED));
                    return true;
                }
                Player target = Bukkit.getPlayer(args[1]);
                if (target == null) {
                    player.sendMessage(Component.text("Player not found.", NamedTextColor.YELLOW));
                    return true;
                }
                plugin.getGemManager().removeTrust(player, target.getUniqueId());
                player.sendMessage(Component.text("Untrusted " + target.getName(), NamedTextColor.YELLOW));
                return true;
            }

            if (subCommand.equals("ability")) {
                if (args.length != 3) {
                    player.sendMessage(Component.text("Usage: /m06 ability <ability_name> <enable/disable>", NamedTextColor.RED));
                    return true;
                }
                String ability = args[1];
                String state = args[2].toLowerCase();
                if (!state.equals("enable") && !state.equals("disable")) {
                    player.sendMessage(Component.text("State must be 'enable' or 'disable'.", NamedTextColor.RED));
                    return true;
                }

                // The key is the sender's UUID joined with the ability name exactly as typed. The
                // name is not validated and is case-sensitive: "ability Speed disable" stores a
                // key ending in ":Speed", which "speed" would not match.
                String key = player.getUniqueId() + ":" + ability;
                if (state.equals("disable")) {
                    GemListener.disabledAbilities.add(key);
                    player.sendMessage(Component.text("Disabled ability: " + ability, NamedTextColor.RED));
                } else {
                    // Enabling removes the key. If the ability was never disabled, nothing changes
                    // but success is still reported.
                    GemListener.disabledAbilities.remove(key);
                    player.sendMessage(Component.text("Enabled ability: " + ability, NamedTextColor.GREEN));
                }
                return true;
            }
        }

        // Reached for empty args and for any first argument that was not handled above.
        if (!player.isOp()) {
            player.sendMessage(Component.text("You must be an Operator to use this command.", NamedTextColor.RED));
            return true;
        }

        // args is lowercased again here because it may be empty at this point. The empty string
        // matches no branch, so an operator with no arguments reaches the final return with no
        // message.
        String subCommand = args.length > 0 ? args[0].toLowerCase() : "";

        if (subCommand.equals("storage")) {
            if (args.length != 2) {
                player.sendMessage(Component.text("Usage: /m06 storage <enable/disable>", NamedTextColor.RED));
                return true;
            }
            if (args[1].equalsIgnoreCase("enable")) {
                // The flag is inverted relative to the word: "enable" clears preventStorage and
                // "disable" sets it. It is static, so it applies to every player at once.
                GemListener.preventStorage = false;
                player.sendMessage(Component.text("Gem & Upgrader storage is now ENABLED.", NamedTextColor.GREEN));
            } else if (args[1].equalsIgnoreCase("disable")) {
                GemListener.preventStorage = true;
                player.sendMessage(Component.text("Gem & Upgrader storage is now DISABLED.", NamedTextColor.RED));
            } else {
                player.sendMessage(Component.text("Usage: /m06 storage <enable/disable>", NamedTextColor.RED));
            }
            return true;
        }

        if (subCommand.equals("give")) {
            if (args.length < 3) {
                player.sendMessage(Component.text("Usage: /m06 give <player> <type> [level]", NamedTextColor.RED));
                return true;
            }
            Player target = Bukkit.getPlayer(args[1]);
            if (target == null) {
                player.sendMessage(Component.text("Player not found.", NamedTextColor.RED));
                return true;
            }

            String typeRaw = args[2].toLowerCase();
            // cmdTypes runs parallel to GemManager.GEM_TYPES. The order sets typeIndex and so the
            // model data, and "remove" keeps the same cmdTypes.
            String[] cmdTypes = {"blue", "red", "green", "white", "purple", "light_blue", "yellow", "rainbow"};

            String finalType = null;
            int typeIndex = -1;

            // Accepts "upgrader", or a color with or without "_gem", in any case because the input
            // was lowercased. For example, "Light_Blue_Gem" becomes "light_blue_gem" and matches
            // index 5.
            if (typeRaw.equals("upgrader")) {
                finalType = "Upgrader";
            } else {
                for (int i = 0; i < cmdTypes.length; i++) {
                    if (typeRaw.equals(cmdTypes[i] + "_gem") || typeRaw.equals(cmdTypes[i])) {
                        finalType = plugin.getGemManager().GEM_TYPES[i];
                        typeIndex = i;
                        break;
                    }
                }
            }

            if (finalType == null) {
                player.sendMessage(Component.text("Invalid Type. Use the Tab Completer to select a Gem.", NamedTextColor.RED));
                return true;
            }

            // Rainbow ignores the level argument. Give with level 3 still yields a level 0 gem
            // with model data 1028, which is where the formula below lands for index 7 at level 0.
            if (finalType.equals("Rainbow")) {
                int modelData = 1028;
                ItemStack gem = plugin.getGemManager().createGem("Rainbow", 0, modelData);
                gem.editMeta(meta -> meta.setMaxStackSize(1));

                // addItem returns a map of the stacks that did not fit. A non-empty map means the
                // gem was not placed.
                if (!target.getInventory().addItem(gem).isEmpty()) {
                    player.sendMessage(Component.text(target.getName() + "'s inventory is full.", NamedTextColor.RED));
                    return true;
                }
                player.sendMessage(Component.text("Gave Rainbow Gem to " + target.getName(), NamedTextColor.GREEN));
                return true;
            }

            // Every type except Rainbow needs a level, so this usage text marks it as required.
            if (args.length < 4) {
                player.sendMessage(Component.text("Usage: /m06 give <player> <type> <level>", NamedTextColor.RED));
                return true;
            }

            int level;
            try {
                level = Integer.parseInt(args[3]);
                // Upgraders start at level 1 while gems allow level 0, and both stop at 3. That
                // cap keeps the model data formula inside the four slots each type owns.
                if (finalType.equals("Upgrader") && (level < 1 || level > 3)) {
                    player.sendMessage(Component.text("Upgrader Level must be 1-3.", NamedTextColor.RED));
                    return true;
                }
                if (!finalType.equals("Upgrader") && (level < 0 || level > 3)) {
                    player.sendMessage(Component.text("Gem Level must be 0-3.", NamedTextColor.RED));
                    return true;
                }
            } catch (NumberFormatException e) {
                player.sendMessage(Component.text("Level must be a number.", NamedTextColor.RED));
                return true;
            }

            ItemStack itemToGive;
            if (finalType.equals("Upgrader")) {
                itemToGive = plugin.getGemManager().createUpgradeItem(level);
            } else {
                // Each type owns four consecutive slots starting at 1000. Blue (index 0) at level
                // 0 is 1000; Yellow (index 6) at level 3 is 1000 + 24 + 3 = 1027.
                int modelData = 1000 + (typeIndex * 4) + level;
                itemToGive = plugin.getGemManager().createGem(finalType, level, modelData);
            }

            // If GemManager returns null, nothing is given and no message is sent.
            if (itemToGive != null) {
                // A max stack size of 1 is set on each given item, so every gem or upgrader takes
                // its own slot.
                itemToGive.editMeta(meta -> meta.setMaxStackSize(1));
                if (!target.getInventory().addItem(itemToGive).isEmpty()) {
                    player.sendMessage(Component.text(target.getName() + "'s inventory is full.", NamedTextColor.RED));
                    return true;
                }
                player.sendMessage(Component.text("Gave " + finalType + " (Lvl " + level + ") to " + target.getName(), NamedTextColor.GREEN));
            }
            return true;
        }

        if (subCommand.equals("remove")) {
            if (args.length < 3) {
                player.sendMessage(Component.text("Usage: /m06 remove <player> <type>", NamedTextColor.RED));
                return true;
            }
            Player target = Bukkit.getPlayer(args[1]);
            if (target == null) {
                player.sendMessage(Component.text("Player not found.", NamedTextColor.RED));
                return true;
            }

            // Parsing matches give, but only the type is kept. Level plays no part in the match,
            // so items of that type at every level are removed.
            String typeRaw = args[2].toLowerCase();
            String[] cmdTypes = {"blue", "red", "green", "white", "purple", "light_blue", "yellow", "rainbow"};

            String typeToRemove = null;
            if (typeRaw.equals("upgrader")) typeToRemove = "Upgrader";
            else {
                for (int i = 0; i < cmdTypes.length; i++) {
                    if (typeRaw.equals(cmdTypes[i] + "_gem") || typeRaw.equals(cmdTypes[i])) {
                        typeToRemove = plugin.getGemManager().GEM_TYPES[i];
                        break;
                    }
                }
            }

            if (typeToRemove == null) {
                player.sendMessage(Component.text("Invalid Type. Use the Tab Completer to select a Gem.", NamedTextColor.RED));
                return true;
            }

            boolean removed = false;
            // Walks every slot index up to getSize and clears each match instead of stopping at
            // the first. removed then reports whether at least one slot was cleared.
            for (int i = 0; i < target.getInventory().getSize(); i++) {
                ItemStack item = target.getInventory().getItem(i);
                if (item == null) continue;

                // The upgrader test applies only when removing upgraders. Otherwise the item must
                // be a gem whose stored type equals the resolved name, ignoring case.
                if (typeToRemove.equals("Upgrader") && plugin.getGemManager().isUpgradeItem(item)) {
                    target.getInventory().setItem(i, null);
                    removed = true;
                } else if (plugin.getGemManager().isGem(item)) {
                    String gemType = item.getItemMeta().getPersistentDataContainer().get(plugin.getGemManager().GEM_TYPE_KEY, PersistentDataType.STRING);
                    if (gemType != null && gemType.equalsIgnoreCase(typeToRemove)) {
                        target.getInventory().setItem(i, null);
                        removed = true;
                    }
                }
            }

            if (removed) player.sendMessage(Component.text("Removed all " + typeToRemove + " items from " + target.getName(), NamedTextColor.GREEN));
            else player.sendMessage(Component.text(target.getName() + " does not have any " + typeToRemove + " items.", NamedTextColor.RED));
            return true;
        }

        if (subCommand.equals("game-cycle")) {
            if (args.length != 2) {
                player.sendMessage(Component.text("Usage: /m06 game-cycle <start/stop>", NamedTextColor.RED));
                return true;
            }
            // Only "start" and "stop" do anything. Any other word returns with no message.
            if (args[1].equalsIgnoreCase("start")) {
                plugin.getGemManager().setGameStarted(true);
                Bukkit.broadcast(Component.text("§6§lThe Game has Started! Random gems distributed!", NamedTextColor.GOLD));
                // Each online player's inventory contents are scanned for a gem of any type. Only
                // players with none receive a random gem, so starting a second time gives nothing
                // extra to those who already have one.
                for (Player p : Bukkit.getOnlinePlayers()) {
                    boolean hasGem = false;
                    for (ItemStack item : p.getInventory().getContents()) {
                        if (item != null && plugin.getGemManager().isGem(item)) {
                            hasGem = true;
                            break;
                        }
                    }
                    if (!hasGem) plugin.getGemManager().giveRandomGem(p);
                }
            } else if (args[1].equalsIgnoreCase("stop")) {
                plugin.getGemManager().setGameStarted(false);
                Bukkit.broadcast(Component.text("§c§lThe Game has Stopped.", NamedTextColor.RED));
            }
            return true;
        }

        if (subCommand.equals("menu")) {
            plugin.getGemManager().openMainMenu(player);
            return true;
        }

        if (subCommand.equals("reset")) {
            // With no name, the operator resets themself. An offline name leaves target null, and
            // the command ends with no message.
            Player target = args.length > 1 ? Bukkit.getPlayer(args[1]) : player;
            if (target != null) {
                plugin.getGemManager().resetPlayer(target);
                // The four cooldown maps are static on GemListener and keyed by UUID. Removing the
                // target's entries here is separate from whatever resetPlayer does.
                GemListener.catchCooldowns.remove(target.getUniqueId());
                GemListener.slamCooldowns.remove(target.getUniqueId());
                GemListener.swapCooldowns.remove(target.getUniqueId());
                GemListener.vortexCooldowns.remove(target.getUniqueId());
                player.sendMessage(Component.text("Reset " + target.getName() + " and cleared cooldowns.", NamedTextColor.GREEN));
            }
            return true;
        }

        if (subCommand.equals("progress")) {
            if (args.length != 3) {
                player.sendMessage(Component.text("Usage: /m06 progress <player> <level>", NamedTextColor.RED));
                return true;
            }
            Player target = Bukkit.getPlayer(args[1]);
            if (target != null) {
                try {
                    int level = Integer.parseInt(args[2]);
                    // Uses the same 0-3 range as gem levels in give. The check sits inside the
                    // try, so both a non-number and an out-of-range value leave the held item
                    // unchanged.
                    if (level < 0 || level > 3) {
                        player.sendMessage(Component.text("Level must be between 0 and 3.", NamedTextColor.RED));
                        return true;
                    }
                    // Acts on the target's main hand, not the operator's.
                    if (replaceGemInHand(target, level)) player.sendMessage(Component.text("Replaced " + target.getName() + "'s gem with Level " + level, NamedTextColor.GREEN));
                    else player.sendMessage(Component.text(target.getName() + " is not holding a gem.", NamedTextColor.RED));
                } catch (NumberFormatException e) {
                    player.sendMessage(Component.text("Level must be a number.", NamedTextColor.RED));
                }
            } else {
                player.sendMessage(Component.text("Player not found.", NamedTextColor.RED));
            }
            return true;
        }

        return true;
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Every sender is offered the three open subcommands; operators are also offered the rest.
        if (args.length == 1) {
            List<String> list = new ArrayList<>(List.of("ability", "trust", "untrust"));
            if (sender.isOp()) {
                list.addAll(List.of("give", "remove", "menu", "reset", "progress", "game-cycle", "storage"));
            }
            return list;
        }

        String sub = args[0].toLowerCase();
        // Ability names come from the gem in the sender's main hand, matched exactly against the
        // stored type string, including the space in "Light Blue". No gem, or an unknown type,
        // gives no suggestions.
        if (sub.equals("ability") && sender instanceof Player player) {
            if (args.length == 2) {
                ItemStack item = player.getInventory().getItemInMainHand();
                if (plugin.getGemManager().isGem(item)) {
                    String type = item.getItemMeta().getPersistentDataContainer().get(plugin.getGemManager().GEM_TYPE_KEY, PersistentDataType.STRING);
                    if (type != null) {
                        return switch (type) {
                            case "Blue" -> List.of("Speed", "Overdrive");
                            case "Red" -> List.of("Slow", "Stop");
                            case "Green" -> List.of("Tornado", "Pull");
                            case "White" -> List.of("Catch", "Dash");
                            case "Purple" -> List.of("Jump", "Slam");
                            case "Light Blue" -> List.of("Swap", "Teleport");
                            case "Yellow" -> List.of("Magnet", "Shield");
                            case "Rainbow" -> List.of("Super");
                            default -> List.of();
                        };
                    }
                }
                return List.of();
            }
            if (args.length == 3) {
                return List.of("enable", "disable");
            }
        }

        if (sender.isOp()) {
            if (args.length == 2 && (sub.equals("give") || sub.equals("remove") || sub.equals("progress"))) {
                return Bukkit.getOnlinePlayers().stream().map(Player::getName).collect(Collectors.toList());
            }
            if (sub.equals("storage") && args.length == 2) {
                return List.of("enable", "disable");
            }
            if (sub.equals("give") && args.length == 3) {
                return List.of("Blue_Gem", "Red_Gem", "Green_Gem", "White_Gem", "Purple_Gem", "Light_Blue_Gem", "Yellow_Gem", "Rainbow_Gem", "Upgrader");
            }
            // No level is suggested once the typed type contains "rainbow", matching give's
            // handling of Rainbow.
            if (sub.equals("give") && args.length == 4 && !args[2].toLowerCase().contains("rainbow")) {
                return List.of("0", "1", "2", "3");
            }
            if (sub.equals("remove") && args.length == 3) {
                return List.of("Blue_Gem", "Red_Gem", "Green_Gem", "White_Gem", "Purple_Gem", "Light_Blue_Gem", "Yellow_Gem", "Rainbow_Gem", "Upgrader");
            }
            if (sub.equals("progress") && args.length == 3) return List.of("0", "1", "2", "3");
            if (sub.equals("game-cycle") && args.length == 2) return List.of("start", "stop");
        }

        // Returning an empty list rather than null stops Bukkit from falling back to its default
        // online-player name suggestions.
        return List.of();
    }

    /**
     * Builds a fresh gem of the held gem's type at the given level and puts it in the main hand.
     * Nothing from the old item's meta is carried over. Returns false if no gem is held.
     */
    private boolean replaceGemInHand(Player p, int level) {
        ItemStack item = p.getInventory().getItemInMainHand();
        // An empty hand, or an item without meta, counts as no gem here.
        if (item == null || !item.hasItemMeta()) return false;

        ItemMeta meta = item.getItemMeta();
        GemManager gm = plugin.getGemManager();

        // A gem is recognized here only by carrying the GEM_TYPE_KEY string, not through isGem.
        if (meta.getPersistentDataContainer().has(gm.GEM_TYPE_KEY, PersistentDataType.STRING)) {
            String typeRaw = meta.getPersistentDataContainer().get(gm.GEM_TYPE_KEY, PersistentDataType.STRING);

            // If the stored type matches no GEM_TYPES entry, these defaults turn the item into a
            // Blue gem with model data 1000 + level.
            int typeIndex = 0;
            String type = "Blue";

            for (int i = 0; i < gm.GEM_TYPES.length; i++) {
                if (gm.GEM_TYPES[i].equalsIgnoreCase(typeRaw)) {
                    typeIndex = i;
                    type = gm.GEM_TYPES[i];
                    break;
                }
            }

            // Same layout as in "give": for example, White (index 3) at level 1 gives 1013. Rainbow,
            // as in "give", is always level 0 in its slot 1028.
            if (type.equals("Rainbow")) level = 0;
            int modelData = 1000 + (typeIndex * 4) + level;
            ItemStack newGem = gm.createGem(type, level, modelData);
            newGem.editMeta(m -> m.setMaxStackSize(1));
            p.getInventory().setItemInMainHand(newGem);
            // Resends the inventory to the client so the new item shows in the hand.
            p.updateInventory();
            return true;
        }
        return false;
    }
}
