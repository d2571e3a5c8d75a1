// Stand-in for the Paper server API (stubs/, not the real server).
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerTeleportEvent extends PlayerEvent {
    private final TeleportCause cause;

    public enum TeleportCause { COMMAND, ENDER_PEARL, PLUGIN }

    public PlayerTeleportEvent(Player player, Location from, Location to, TeleportCause cause) {
        super(player); this.cause = cause;
    }

    public TeleportCause getCause() { return cause; }
}
