package com.example.mythicdungeons.data;

/**
 * One leaderboard row: a party's best completion time in seconds and its 1-based rank in that
 * read.
 */
public class LeaderboardEntry {
    private final String partyId;
    private final long completionTime;
    private final int rank;

    /**
     * Values are stored as given, with no range checks. Rank starts at 1, not 0.
     */
    public LeaderboardEntry(String partyId, long completionTime, int rank) {
        this.partyId = partyId;
        this.completionTime = completionTime;
        this.rank = rank;
    }

    public String getPartyId() {
        return partyId;
    }

    public long getCompletionTime() {
        return completionTime;
    }

    public int getRank() {
        return rank;
    }
}
