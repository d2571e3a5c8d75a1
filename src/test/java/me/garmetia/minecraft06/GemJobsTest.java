package me.garmetia.minecraft06;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class GemJobsTest extends ServerTest {

    float bar(Player player) { return player.getBossBars().iterator().next().progress(); }

    long tickRateLines() { return server.log.stream().filter(l -> l.contains("tick rate")).count(); }

    @Test
    void redTimeSlowOnCooldownDispatchesNothingAndSpendsNoEnergy() {
        give(alice, "red", 1);
        server.use(alice);
        server.use(alice);
        alice.setSneaking(true); // the bar then shows energy, not the Time Slow cooldown
        server.tick();

        assertEquals(1, tickRateLines());
        assertEquals(0.8f, bar(alice), 1e-6);
    }

    @Test
    void disabledOverdriveKeepsWalkSpeedAndGrantsNoShield() {
        give(alice, "blue", 3);
        run(alice, "m06 ability Overdrive disable");
        alice.setSprinting(true);
        server.tick(60);
        assertEquals(0.2f, alice.getWalkSpeed());

        alice.damage(5);
        assertEquals(15, alice.getHealth());
    }
}
