// Stand-in for the Paper server API (stubs/, not the real server): players and the console.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    String getName();
    boolean isOp();
}
