package com.example.mythicdungeons.party;

import java.util.UUID;

import org.bukkit.Location;

/**
 * A downed player waiting for a revive. The expiry is fixed when the player goes down; the
 * revived flag is set by a revive so the next tick clears the state instead of killing the player.
 */
public class DownedState {
    private final UUID playerId;
    private final String instanceId;
    private final Location location;
    private final long expiresAt;
    /**
     * The only mutable field; every other field is fixed for the life of the state.
     */
    private boolean revived;

    /**
     * expiresAtMillis is an absolute epoch time, not a duration: pass now plus the downed window.
     */
    public DownedState(UUID playerId, String instanceId, Location location, long expiresAtMillis) {
        this.playerId = playerId;
        this.instanceId = instanceId;
        this.location = location;
        this.expiresAt = expiresAtMillis;
        this.revived = false;
    }

    public boolean isRevived() {
        return revived;
    }

    public void setRevived(boolean revived) {
        this.revived = revived;
    }

    /**
     * Epoch milliseconds at which the downed player dies unless revived.
     */
    public long getExpiresAt() {
        return expiresAt;
    }
}
