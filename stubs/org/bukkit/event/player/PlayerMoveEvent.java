// Stand-in for the Paper server API (stubs/, not the real server).
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerMoveEvent extends PlayerEvent {
    private final Location to;

    public PlayerMoveEvent(Player player, Location from, Location to) { super(player); this.to = to; }

    public Location getTo() { return to; }
}
