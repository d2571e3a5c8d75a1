// Stand-in for the Paper server API (stubs/, not the real server): a scheduled task.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
