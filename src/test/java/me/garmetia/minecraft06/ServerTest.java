/*
 * Base class for the plug-in's JUnit tests. Before each test it builds a new Server, loads the
 * plug-in from plugin.yml, and joins Alice as an operator and Bob as a plain player. After each
 * test it disables the plug-in and sets the static GemListener.preventStorage to true, because a
 * static field would otherwise carry over into the next test. Subclasses act through the helpers
 * here: they dispatch commands, fire events, read chat and spawn entities.
 */
package me.garmetia.minecraft06;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/** Loads the plug-in on a new stand-in server with an operator Alice and a player Bob at (0, 64, 0). */
abstract class ServerTest {
    Server server;
    Minecraft06 plugin;
    GemManager gm;
    Player alice, bob;

    @BeforeEach
    void start() {
        // The Server constructor points Bukkit's static server at this instance, so it must run
        // before loadPlugin and join use Bukkit.
        server = new Server();
        plugin = server.loadPlugin();
        gm = plugin.getGemManager();
        alice = server.join("Alice");
        // Server.join fires PlayerJoinEvent before this line runs, so the plug-in sees Alice as a
        // non-operator when she joins.
        alice.setOp(true);
        bob = server.join("Bob");
    }

    @AfterEach
    void stop() {
        server.shutdown();
        GemListener.preventStorage = true;
    }

    void run(Player player, String line) { Bukkit.dispatchCommand(player, line); }

    /** Alice gives the player a gem through /m06 give; returns the stack it landed in. */
    ItemStack give(Player player, String type, int level) {
        // The first empty slot is found before the command runs, on the premise that the gem fills
        // it; the method returns whatever that slot holds afterwards.
        int slot = 0;
        while (player.getInventory().getItem(slot) != null) slot++;
        run(alice, "m06 give " + player.getName() + " " + type + " " + level);
        return player.getInventory().getItem(slot);
    }

    void call(Event event) { server.getPluginManager().callEvent(event); }

    String last(Player player) {
        List<String> messages = player.getMessages();
        // A player with no messages gives "", so assertions need no null check.
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1);
    }

    <T extends Entity> T spawn(Class<T> kind, double x, double z) {
        // Entities spawn at height 64, the same height as the joined players.
        return server.world.spawn(new Location(server.world, x, 64, z), kind);
    }
}
