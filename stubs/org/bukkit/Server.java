// Stand-in for the Paper server API (stubs/, not the real server): the host with its operations and console.
package org.bukkit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scoreboard.ScoreboardManager;
import org.yaml.snakeyaml.Yaml;

/**
 * Runs the plug-in without a real game: it loads plugin.yml from the classpath, keeps the players
 * in one world, and advances scheduled tasks only when tick is called. Its main method turns each
 * line of standard input into a console action.
 */
public class Server {
    /** Everything the server logs, in order; the console prints it as it comes. */
    public final List<String> log = new ArrayList<>();
    public final World world = new World("world");
    final ScoreboardManager scoreboardManager = new ScoreboardManager();
    final CommandSender console = new CommandSender() {
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean isOp() { return true; }
        @Override public void sendMessage(Component message) { log(PlainTextComponentSerializer.plainText().serialize(message)); }
    };
    private final PluginManager pluginManager = new PluginManager();
    private final List<Player> players = new ArrayList<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, Command> commands = new HashMap<>();
    private final Map<NamespacedKey, ShapedRecipe> recipes = new HashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;
    private PrintStream out;

    private static final class Task {
        final BukkitRunnable runnable;
        final long period;
        long next;
        Task(BukkitRunnable runnable, long next, long period) { this.runnable = runnable; this.next = next; this.period = period; }
    }

    /**
     * Each new Server replaces Bukkit's static server, where Bukkit's setServer refuses a second
     * server.
     */
    public Server() { Bukkit.server = this; }

    /** Reads plugin.yml from the classpath, creates its main class, registers its commands and enables it. */
    @SuppressWarnings("unchecked")
    public <T extends JavaPlugin> T loadPlugin() {
        try (InputStream in = Server.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            Map<String, Object> yml = new Yaml().load(in);
            T plugin = (T) Class.forName((String) yml.get("main")).getDeclaredConstructor().newInstance();
            plugin.setup(this, (String) yml.get("name"));
            Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) yml.getOrDefault("commands", Map.of());
            declared.forEach((name, props) -> {
                Command command = new Command(name);
                commands.put(name.toLowerCase(), command);
                Object aliases = props == null ? null : props.get("aliases");
                if (aliases instanceof List<?> list) list.forEach(a -> commands.put(a.toString().toLowerCase(), command));
                else if (aliases != null) commands.put(aliases.toString().toLowerCase(), command);
            });
            plugins.add(plugin);
            plugin.onEnable();
            return plugin;
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("cannot load the plug-in", e);
        }
    }

    public void shutdown() { plugins.forEach(JavaPlugin::onDisable); }

    public Player join(String name) {
        Player player = new Player(this, name);
        world.getEntities().add(player);
        player.teleport(new Location(world, 0, 64, 0));
        players.add(player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player);
        world.getEntities().remove(player);
    }

    public void tick(int n) { for (int i = 0; i < n; i++) tick(); }

    /** One server tick: runs every scheduled task that is due. */
    public void tick() {
        currentTick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (!task.runnable.isCancelled() && task.next <= currentTick) {
                task.runnable.run();
                task.next += task.period;
            }
            if (task.runnable.isCancelled() || task.period <= 0 && task.next <= currentTick) tasks.remove(task);
        }
    }

    /** Used by BukkitRunnable; a delay of 0 runs on the next tick, a period of 0 runs once. */
    public void schedule(BukkitRunnable runnable, long delay, long period) {
        tasks.add(new Task(runnable, currentTick + Math.max(1, delay), period));
    }

    public PluginManager getPluginManager() { return pluginManager; }
    /**
     * Returns a copy that does not follow later joins and quits, where Bukkit returns a view of
     * the online players.
     */
    public Collection<Player> getOnlinePlayers() { return new ArrayList<>(players); }

    public Player getPlayer(String name) {
        // Matches only the whole name, ignoring case, where Bukkit's getPlayer also accepts the
        // start of a name.
        return players.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public Command getPluginCommand(String name) { return commands.get(name.toLowerCase()); }
    public boolean addRecipe(ShapedRecipe recipe) { return recipes.put(recipe.getKey(), recipe) == null; }
    public ShapedRecipe getRecipe(NamespacedKey key) { return recipes.get(key); }

    /** Runs the plug-in command named by the first word or an alias; any other line goes to the log. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        Command command = commands.get(words[0].toLowerCase());
        // An unknown first word is only logged and the sender gets no message, where a real server
        // tells the sender the command is unknown.
        if (command == null) {
            log("[Server] " + line);
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public void log(String line) {
        log.add(line);
        print(line);
    }

    /** Console output only: nothing is printed unless the console runs. */
    public void print(String line) { if (out != null) out.println(line); }

    public void printInventory(String header, Inventory inventory) {
        print(header);
        for (int i = 0; i < inventory.getSize(); i++) {
            ItemStack item = inventory.getItem(i);
            if (item != null) print("  " + i + ": " + item);
        }
    }

    /** Right-click in the air with the main hand. */
    public void use(Player player) {
        pluginManager.callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, player.getInventory().getItemInMainHand(), EquipmentSlot.HAND));
    }

    public void sneak(Player player) {
        PlayerToggleSneakEvent event = new PlayerToggleSneakEvent(player, !player.isSneaking());
        pluginManager.callEvent(event);
        if (!event.isCancelled()) player.setSneaking(event.isSneaking());
    }

    /** A left click on a raw slot of the player's open inventory view. */
    public void click(Player player, int slot) {
        pluginManager.callEvent(new InventoryClickEvent(player.getOpenInventory(), slot, ClickType.LEFT, InventoryAction.PICKUP_ALL, -1));
    }

    public void console(String line) {
        String[] w = line.trim().split("\\s+");
        if (w[0].isEmpty()) return;
        Player player = w.length > 1 ? getPlayer(w[w[1].startsWith("/") ? 0 : 1]) : null;
        if (w[0].equals("join")) {
            Player joined = join(w[1]);
            if (w.length > 2 && w[2].equalsIgnoreCase("op")) joined.setOp(true);
        } else if (w[0].equals("tick") && w.length > 1) {
            tick(Integer.parseInt(w[1]));
        } else if (player == null) {
            print("Unknown player or line: " + line);
        } else if (w[1].startsWith("/")) {
            dispatchCommand(player, line.substring(line.indexOf('/') + 1));
        } else {
            switch (w[0]) {
                case "quit" -> quit(player);
                case "inv" -> printInventory("[" + player.getName() + "] inventory:", player.getInventory());
                case "click" -> click(player, Integer.parseInt(w[2]));
                case "use" -> use(player);
                case "sneak" -> sneak(player);
                default -> print("Unknown line: " + line);
            }
        }
    }

    /** The console: loads the plug-in, runs standard input line by line, then shuts down. */
    public static void main(String[] args) throws IOException {
        Server server = new Server();
        server.out = System.out;
        server.loadPlugin();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) server.console(line);
        server.shutdown();
    }
}
