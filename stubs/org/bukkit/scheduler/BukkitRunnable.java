// Stand-in for the Paper server API (stubs/, not the real server): a task run on server ticks.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {
    private boolean cancelled;

    public BukkitTask runTaskTimer(JavaPlugin plugin, long delay, long period) { Bukkit.getServer().schedule(this, delay, period); return this::cancel; }
    public void runTaskLater(JavaPlugin plugin, long delay) { Bukkit.getServer().schedule(this, delay, 0); }
    public void cancel() { cancelled = true; }
    public boolean isCancelled() { return cancelled; }
}
