// Stand-in for the Paper server API (stubs/, not the real server): static access to the stand-in server.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.scoreboard.ScoreboardManager;

public final class Bukkit {
    static Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }
    public static Collection<Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayer(String name) { return server.getPlayer(name); }

    public static Player getPlayer(UUID id) {
        return server.getOnlinePlayers().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public static Entity getEntity(UUID id) {
        return server.world.getEntities().stream().filter(e -> e.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    /** A chest with no location: the holder is not kept. */
    public static Inventory createInventory(Object holder, int size, Component title) {
        return new Inventory(InventoryType.CHEST, size, title, null);
    }

    public static int broadcast(Component message) {
        server.getOnlinePlayers().forEach(p -> p.sendMessage(message));
        return server.getOnlinePlayers().size();
    }

    public static boolean dispatchCommand(CommandSender sender, String line) { return server.dispatchCommand(sender, line); }
    public static CommandSender getConsoleSender() { return server.console; }
    public static ScoreboardManager getScoreboardManager() { return server.scoreboardManager; }
    /** Block data is only handed to particles, which draw nothing here. */
    public static Object createBlockData(Material material) { return material; }
}
