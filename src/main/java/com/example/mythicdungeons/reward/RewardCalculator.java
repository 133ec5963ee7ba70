package com.example.mythicdungeons.reward;

import com.example.mythicdungeons.data.DataStorage;
import com.example.mythicdungeons.dungeon.DungeonTier;
import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.party.Party;

import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Pays the clear of a run: every party member earns the same token figure, and first clears earn
 * achievements. The figure is recorded with the completion as well, so it depends only on the
 * instance and never on chance.
 */
public class RewardCalculator {
    /**
     * A fixed factor, unlike the boss difficulty factors, which are read from config.
     */
    private static final double HARD_MODE_TOKEN_MULTIPLIER = 1.5D;
    private static final String HARD_MODE_ACHIEVEMENT = "first_hard_mode_clear";

    private final JavaPlugin plugin;
    private final DataStorage dataStorage;

    public RewardCalculator(JavaPlugin plugin, DataStorage dataStorage) {
        this.plugin = plugin;
        this.dataStorage = dataStorage;
    }

    /**
     * Tokens each member earns: the tier's base, ×1.5 in hard mode, times the run modifiers' token
     * multiplier, rounded. Every member earns the full figure, so party size does not split it.
     * Example: EXPERT (90) in hard mode with Treasure Surge (1.18) gives round(90 × 1.5 × 1.18) =
     * 159.
     */
    public int calculateTokenReward(DungeonInstance instance, int partySize) {
        double reward = baseTokens(instance.getTier());
        if (instance.isHardMode()) {
            reward *= HARD_MODE_TOKEN_MULTIPLIER;
        }
        reward *= instance.getTokenRewardMultiplier();
        // Halves round up, so 67.5 becomes 68.
        return (int) Math.round(reward);
    }

    /**
     * Offline members are paid and granted achievements too; only online members are told.
     * Achievements are checked before granting, so each is announced only the first time.
     */
    public void applyCompletionRewards(DungeonInstance instance, Party party) {
        int reward = calculateTokenReward(instance, party.getMembers().size());
        // The key is built from the enum name, so EXPERT gives first_clear_expert. Renaming a tier
        // changes the key, and earlier clears then no longer count for it.
        String tierAchievement = "first_clear_" + instance.getTier().name().toLowerCase(Locale.ROOT);

        for (UUID memberId : party.getMembers()) {
            // Tokens are added on every clear, unlike the achievements below, which are granted
            // only once.
            dataStorage.addTokens(memberId, reward);
            Player player = Bukkit.getPlayer(memberId);
            // Bukkit.getPlayer finds online players only, so null means the member is offline and
            // gets no messages.
            boolean online = player != null && player.isOnline();
            if (online) {
                player.sendMessage(ChatColor.GREEN + "Dungeon cleared! +" + ChatColor.GOLD + reward
                        + ChatColor.GREEN + " Dungeon Tokens.");
            }

            if (!dataStorage.hasAchievement(memberId, tierAchievement)) {
                dataStorage.grantAchievement(memberId, tierAchievement);
                if (online) {
                    player.sendMessage(ChatColor.LIGHT_PURPLE + "Achievement unlocked: " + ChatColor.GOLD
                            + "First " + formatTierName(instance.getTier()) + " Clear");
                }
            }
            // Independent of the tier achievement, so a member's first hard-mode clear can grant
            // both at once.
            if (instance.isHardMode() && !dataStorage.hasAchievement(memberId, HARD_MODE_ACHIEVEMENT)) {
                dataStorage.grantAchievement(memberId, HARD_MODE_ACHIEVEMENT);
                if (online) {
                    player.sendMessage(ChatColor.LIGHT_PURPLE + "Achievement unlocked: " + ChatColor.GOLD
                            + "First Hard Mode Clear");
                }
            }
        }
    }

    /**
     * The switch has no default, so a new tier fails to compile until it gets a base here.
     */
    private int baseTokens(DungeonTier tier) {
        return switch (tier) {
            case NOVICE -> 40;
            case APPRENTICE -> 60;
            case EXPERT -> 90;
            case MASTER -> 130;
            case LEGENDARY -> 180;
        };
    }

    private String formatTierName(DungeonTier tier) {
        String lower = tier.name().toLowerCase(Locale.ROOT);
        // Only the first letter stays upper case: LEGENDARY gives Legendary. Enum names are never
        // empty, so charAt(0) always exists.
        return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }
}
