// Stand-in for the Paper server API (stubs/, not the real server).
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public class PlayerDeathEvent extends Event {
    private final Player player;
    private final List<ItemStack> drops;

    /** The drops list is the one the handlers change. */
    public PlayerDeathEvent(Player player, List<ItemStack> drops) { this.player = player; this.drops = drops; }

    public Player getEntity() { return player; }
    public List<ItemStack> getDrops() { return drops; }
}
