/*
 * Exercises the ready bookkeeping and timer of one PartyReadyCheck per test method, because JUnit
 * builds a new test instance for each method. In these tests the last two constructor arguments
 * act as a start of 1,000 ms and a deadline of 46,000 ms. markReady and markUnready return true
 * only when they change a player's state. isFullyReady needs every listed player to be ready.
 */
package com.example.mythicdungeons.party;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mythicdungeons.dungeon.DungeonTier;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class PartyReadyCheckTest {
    private final UUID leader = UUID.randomUUID();
    private final UUID member = UUID.randomUUID();
    private final PartyReadyCheck check =
            new PartyReadyCheck(UUID.randomUUID(), leader, DungeonTier.NOVICE, false, 1_000L, 46_000L);

    @Test
    void readyAndUnreadyReportOnlyChanges() {
        assertTrue(check.markReady(leader));
        assertFalse(check.markReady(leader));
        assertFalse(check.isFullyReady(List.of(leader, member)));

        assertTrue(check.markReady(member));
        assertTrue(check.isFullyReady(List.of(leader, member)));

        assertTrue(check.markUnready(member));
        assertFalse(check.markUnready(member));
        assertFalse(check.isReady(member));
        assertFalse(check.isFullyReady(List.of(leader, member)));
    }

    @Test
    void expiryAndRemainingSeconds() {
        // At the start 45,000 ms remain, which is reported as 45 seconds.
        assertEquals(45L, check.getRemainingSeconds(1_000L));
        // 46,000 − 36,100 = 9,900 ms comes out as 9, so a partial second is dropped.
        assertEquals(9L, check.getRemainingSeconds(36_100L));
        assertFalse(check.isExpired(45_999L));
        // Expiry is inclusive: the deadline instant itself already counts as expired.
        assertTrue(check.isExpired(46_000L));
        assertEquals(0L, check.getRemainingSeconds(46_000L));
        // Past the deadline the count stays at 0 and does not go negative.
        assertEquals(0L, check.getRemainingSeconds(60_000L));
    }
}
