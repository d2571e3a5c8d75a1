// Stand-in for the Paper server API (stubs/, not the real server).
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.entity.Player;

public class PlayerInteractEntityEvent extends PlayerEvent {
    private final Entity clicked;
    private final EquipmentSlot hand;

    public PlayerInteractEntityEvent(Player player, Entity clicked, EquipmentSlot hand) { super(player); this.clicked = clicked; this.hand = hand; }

    public Entity getRightClicked() { return clicked; }
    public EquipmentSlot getHand() { return hand; }
}
