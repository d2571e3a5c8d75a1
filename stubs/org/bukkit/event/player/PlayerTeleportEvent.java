// Stand-in for the Paper server API (stubs/, not the real server).
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerTeleportEvent extends PlayerEvent {
    private final Location from, to;
    private final TeleportCause cause;

    public enum TeleportCause { COMMAND, ENDER_PEARL, PLUGIN }

    public PlayerTeleportEvent(Player player, Location from, Location to, TeleportCause cause) {
        super(player); this.from = from; this.to = to; this.cause = cause;
    }

    public Location getFrom() { return from; }
    public Location getTo() { return to; }
    public TeleportCause getCause() { return cause; }
}
