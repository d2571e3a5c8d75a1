// Stand-in for the Paper server API (stubs/, not the real server): a command declared in plugin.yml.
package org.bukkit.command;

import java.util.List;

public class Command {
    private final String name;
    private CommandExecutor executor;
    private TabCompleter completer;

    public Command(String name) { this.name = name; }

    public String getName() { return name; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    public boolean execute(CommandSender sender, String label, String[] args) { return executor.onCommand(sender, this, label, args); }
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) { return completer.onTabComplete(sender, this, alias, args); }
}
