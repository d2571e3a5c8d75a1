// Stand-in for the Paper server API (stubs/, not the real server): the base of a plug-in that the server loads from plugin.yml.
package org.bukkit.plugin.java;

import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;

public abstract class JavaPlugin {
    private Server server;
    private String name;
    private Logger logger;

    /** Called by Server.loadPlugin before onEnable: the plug-in's logger writes to the server log. */
    public final void setup(Server server, String name) {
        this.server = server;
        this.name = name;
        logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) { server.log("[" + name + "] " + record.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
    }

    public Server getServer() { return server; }
    public String getName() { return name; }
    public Logger getLogger() { return logger; }
    public Command getCommand(String command) { return server.getPluginCommand(command); }
    public void onEnable() {}
    public void onDisable() {}
}
