/*
 * Fixed settings of one contract, read by ContractManager to decide whether a finished run counts
 * toward it, how many runs are needed and how many tokens to pay. It keeps no progress: storage
 * keys progress by this id plus the current period key, so renaming a contract's key in config
 * leaves progress under the old id unread.
 */
package com.example.mythicdungeons.contracts;

import com.example.mythicdungeons.dungeon.DungeonTier;

public class DungeonContract {

    /**
     * For config contracts, the lowercased type and config key joined by an underscore, such as
     * daily_foo.
     */
    private final String id;
    private final String displayName;
    private final ContractType type;
    /**
     * Minimum tier, compared by level, so runs at higher tiers also qualify.
     */
    private final DungeonTier requiredTier;
    /**
     * At least 1 for contracts loaded from config.
     */
    private final int requiredCompletions;
    /**
     * When set, a run with any recorded death does not count.
     */
    private final boolean requireDeathless;
    private final boolean hardModeOnly;
    private final int rewardTokens;
    private final boolean enabled;

    public DungeonContract(String id,
                           String displayName,
                           ContractType type,
                           DungeonTier requiredTier,
                           int requiredCompletions,
                           boolean requireDeathless,
                           boolean hardModeOnly,
                           int rewardTokens,
                           boolean enabled) {
        this.id = id;
        this.displayName = displayName;
        this.type = type;
        this.requiredTier = requiredTier;
        this.requiredCompletions = requiredCompletions;
        this.requireDeathless = requireDeathless;
        this.hardModeOnly = hardModeOnly;
        this.rewardTokens = rewardTokens;
        this.enabled = enabled;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public ContractType getType() {
        return type;
    }

    public DungeonTier getRequiredTier() {
        return requiredTier;
    }

    public int getRequiredCompletions() {
        return requiredCompletions;
    }

    public boolean isRequireDeathless() {
        return requireDeathless;
    }

    public boolean isHardModeOnly() {
        return hardModeOnly;
    }

    public int getRewardTokens() {
        return rewardTokens;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
