package com.example.mythicdungeons.party;

import com.example.mythicdungeons.dungeon.DungeonTier;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * One pending ready check before a party dungeon starts. It remembers the requested tier and mode
 * so the dungeon can be created once every member is ready, and expires at a fixed time.
 */
public class PartyReadyCheck {
    private final UUID partyId;
    private final UUID leaderId;
    private final DungeonTier tier;
    private final boolean hardMode;
    private final long startedAtMillis;
    private final long expiresAtMillis;
    /**
     * A plain HashSet, unlike the copy-on-write Party roster. It offers no safe iteration across
     * threads, so read and change it on one thread.
     */
    private final Set<UUID> readyMembers;
    private boolean finalWarningSent;

    /**
     * expiresAtMillis is absolute epoch milliseconds. It is compared with the now passed to
     * isExpired and getRemainingSeconds, so all three must use the same clock.
     */
    public PartyReadyCheck(UUID partyId, UUID leaderId, DungeonTier tier, boolean hardMode,
                           long startedAtMillis, long expiresAtMillis) {
        this.partyId = partyId;
        this.leaderId = leaderId;
        this.tier = tier;
        this.hardMode = hardMode;
        this.startedAtMillis = startedAtMillis;
        this.expiresAtMillis = expiresAtMillis;
        this.readyMembers = new HashSet<>();
        this.finalWarningSent = false;
    }

    /**
     * Returns true only when the player was not ready before, so a repeated click changes nothing
     * and the caller does not broadcast twice.
     */
    public boolean markReady(UUID playerId) {
        return readyMembers.add(playerId);
    }

    /**
     * Returns true only when the player was ready before.
     */
    public boolean markUnready(UUID playerId) {
        return readyMembers.remove(playerId);
    }

    public boolean isReady(UUID playerId) {
        return readyMembers.contains(playerId);
    }

    /**
     * Expired from the expiry moment itself on, so a check with 0 seconds left is already over.
     */
    public boolean isExpired(long now) {
        return now >= expiresAtMillis;
    }

    /**
     * Whole seconds left, rounded down and never negative. Example: 9.9s left gives 9.
     */
    public long getRemainingSeconds(long now) {
        return Math.max(0L, (expiresAtMillis - now) / 1000L);
    }

    public boolean isFinalWarningSent() {
        return finalWarningSent;
    }

    /**
     * The caller sets this after sending the last warning, so the warning goes out once per check.
     * Nothing in this class resets it.
     */
    public void setFinalWarningSent(boolean finalWarningSent) {
        this.finalWarningSent = finalWarningSent;
    }

    /**
     * True when every given member is ready; ready players who are no longer members do not
     * count.
     */
    public boolean isFullyReady(Collection<UUID> members) {
        // An empty collection counts as fully ready, because containsAll of nothing is true.
        return readyMembers.containsAll(members);
    }

    public UUID getLeaderId() {
        return leaderId;
    }

    public DungeonTier getTier() {
        return tier;
    }

    public boolean isHardMode() {
        return hardMode;
    }

    /**
     * The live set of ready players, in no particular order.
     */
    public Set<UUID> getReadyMembers() {
        // Live, not a copy: markReady and markUnready show up here, and removing an id from this
        // set makes that player unready.
        return readyMembers;
    }
}
