package com.example.mythicdungeons.party;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import net.kyori.adventure.bossbar.BossBar;

/**
 * A party roster. The leader is a member from construction on, so member counts and member loops
 * always include the leader; the leader is changed with setLeader and stays a member.
 */
public class Party {
    private final UUID partyId;
    private UUID leaderId;
    /**
     * Fixed at creation; there is no setter.
     */
    private final boolean sharedLoot;
    private final Set<UUID> members;
    private BossBar healthBossBar;

    public Party(UUID partyId, UUID leaderId, boolean sharedLoot) {
        this.partyId = partyId;
        this.leaderId = leaderId;
        this.sharedLoot = sharedLoot;
        // Copy-on-write keeps join order and lets storage iterate the roster on a worker thread
        // while the main thread adds or removes members; each loop sees one fixed snapshot.
        this.members = new CopyOnWriteArraySet<>();
        // Each add or remove copies the whole array, which costs little for a party-sized set.
        this.members.add(leaderId);
    }

    public UUID getPartyId() {
        return partyId;
    }

    public UUID getLeader() {
        return leaderId;
    }

    /**
     * Leaves the roster untouched: the new id is not added and the old leader is not removed.
     * Callers must pass an existing member to keep the leader in the roster.
     */
    public void setLeader(UUID leaderId) {
        this.leaderId = leaderId;
    }

    /**
     * The live roster in join order, not a copy: PartySystem adds and removes members through it.
     */
    public Set<UUID> getMembers() {
        return members;
    }

    /**
     * Null while no member is shown the party health bar.
     */
    public BossBar getHealthBossBar() {
        return healthBossBar;
    }

    public void setHealthBossBar(BossBar healthBossBar) {
        this.healthBossBar = healthBossBar;
    }
}
