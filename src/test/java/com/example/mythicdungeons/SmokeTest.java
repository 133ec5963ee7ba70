package com.example.mythicdungeons;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class SmokeTest {
    @Test
    void createNovice() throws Exception {
        long t0 = System.currentTimeMillis();
        try (TestServer s = TestServer.start()) {
            long t1 = System.currentTimeMillis();
            Player alice = s.joinOp("Alice");
            s.command(alice, "dungeon create novice");
            long t2 = System.currentTimeMillis();
            s.tick(40);
            long t3 = System.currentTimeMillis();
            System.out.println("TIMING enable=" + (t1 - t0) + " create=" + (t2 - t1) + " tick40=" + (t3 - t2));
            assertTrue(alice.getWorld().getName().startsWith("md_instance_"), alice.getReceived().toString());
        }
    }
}
