/*
 * Tracks the state of one party's dungeon run: tier, world, rooms, hard mode, start time and time
 * limit, which are fixed at construction. Boss placement, completion, death counts, per-player
 * combat stats and run modifiers change during the run. The modifier list has no duplicates, and
 * the four aggregate getters combine it: multipliers are multiplied together and chest rolls are
 * added. Getters for lists and maps return shallow copies, so callers cannot change this
 * instance's collections but do share the elements.
 */
package com.example.mythicdungeons.instance;

import com.example.mythicdungeons.dungeon.DungeonRoom;
import com.example.mythicdungeons.dungeon.DungeonTier;
import com.example.mythicdungeons.dungeon.RunModifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public class DungeonInstance {
    private final String instanceId;
    private final UUID partyId;
    private final DungeonTier tier;
    private final World world;
    private final List<DungeonRoom> rooms;
    private final boolean hardMode;
    /**
     * Epoch milliseconds at construction, used as the start time for getElapsedSeconds.
     */
    private final long createdTime;
    private final long timeLimitSeconds;
    private Location startLocation;
    private Location bossLocation;
    private UUID bossEntityId;
    private String bossType;
    private boolean completed;
    /**
     * Stays 0 until setCompleted(true) is called.
     */
    private long completedAt;
    private int deathCount;
    private final Map<UUID, PlayerCombatStats> combatStats;
    private final List<RunModifier> runModifiers;

    public DungeonInstance(String instanceId, UUID partyId, DungeonTier tier, World world, List<DungeonRoom> rooms,
                           boolean hardMode, long timeLimitSeconds) {
        this.instanceId = instanceId;
        this.partyId = partyId;
        this.tier = tier;
        this.world = world;
        // The caller's list is copied, so changes to it later do not reach this instance. A null
        // list would throw here.
        this.rooms = new ArrayList<>(rooms);
        this.hardMode = hardMode;
        this.createdTime = System.currentTimeMillis();
        this.timeLimitSeconds = timeLimitSeconds;
        this.completed = false;
        this.completedAt = 0L;
        this.deathCount = 0;
        this.combatStats = new HashMap<>();
        this.runModifiers = new ArrayList<>();
    }

    public String getInstanceId() {
        return instanceId;
    }

    public UUID getPartyId() {
        return partyId;
    }

    public DungeonTier getTier() {
        return tier;
    }

    public World getWorld() {
        return world;
    }

    /**
     * The list is new on each call, but the DungeonRoom objects are shared, so setCleared on a
     * returned room does affect this instance.
     */
    public List<DungeonRoom> getRooms() {
        return new ArrayList<>(rooms);
    }

    public boolean isHardMode() {
        return hardMode;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public long getTimeLimitSeconds() {
        return timeLimitSeconds;
    }

    public Location getStartLocation() {
        return startLocation;
    }

    public void setStartLocation(Location startLocation) {
        this.startLocation = startLocation;
    }

    public Location getBossLocation() {
        return bossLocation;
    }

    public void setBossLocation(Location bossLocation) {
        this.bossLocation = bossLocation;
    }

    public UUID getBossEntityId() {
        return bossEntityId;
    }

    public void setBossEntityId(UUID bossEntityId) {
        this.bossEntityId = bossEntityId;
    }

    public String getBossType() {
        return bossType;
    }

    public void setBossType(String bossType) {
        this.bossType = bossType;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        // Each call with true stamps the current time again. Setting false keeps the old
        // completedAt, but getElapsedSeconds goes back to using the current time.
        this.completed = completed;
        if (completed) {
            this.completedAt = System.currentTimeMillis();
        }
    }

    public long getCompletedAt() {
        return completedAt;
    }

    public long getElapsedSeconds() {
        long end = completed ? completedAt : System.currentTimeMillis();
        // Integer division floors the result, and the minimum is 1. Created at 1000 ms and
        // completed at 65500 ms gives 64500 / 1000 = 64 seconds. A run shorter than one second
        // reports 1.
        return Math.max(1L, (end - createdTime) / 1000L);
    }

    public int getDeathCount() {
        return deathCount;
    }

    /**
     * This counter is separate from the per-player deaths in PlayerCombatStats, and neither method
     * updates the other.
     */
    public void incrementDeathCount() {
        deathCount++;
    }

    public PlayerCombatStats getCombatStats(UUID playerId) {
        // The first lookup creates an empty entry, so even a read makes the player appear in
        // getCombatStatsSnapshot.
        return combatStats.computeIfAbsent(playerId, ignored -> new PlayerCombatStats());
    }

    public Map<UUID, PlayerCombatStats> getCombatStatsSnapshot() {
        // The map is copied, but the PlayerCombatStats objects are shared and stay live.
        return new HashMap<>(combatStats);
    }

    public void setRunModifiers(List<RunModifier> modifiers) {
        // Replaces the whole set. Null clears it, and null entries and repeats are skipped,
        // keeping the order of first appearance. [BLOOD_MOON, null, BLOOD_MOON, FROSTBITE] becomes
        // [BLOOD_MOON, FROSTBITE].
        runModifiers.clear();
        if (modifiers == null) {
            return;
        }
        for (RunModifier modifier : modifiers) {
            if (modifier != null && !runModifiers.contains(modifier)) {
                runModifiers.add(modifier);
            }
        }
    }

    public List<RunModifier> getRunModifiers() {
        return new ArrayList<>(runModifiers);
    }

    public boolean hasRunModifier(RunModifier modifier) {
        return modifier != null && runModifiers.contains(modifier);
    }

    public double getTokenRewardMultiplier() {
        // Product of the modifiers' token multipliers, or 1.0 when there are none. TREASURE_SURGE
        // with BLOOD_MOON gives 1.18 × 1.12 = 1.3216.
        double multiplier = 1.0D;
        for (RunModifier modifier : runModifiers) {
            multiplier *= modifier.getTokenMultiplier();
        }
        return multiplier;
    }

    public int getExtraChestRolls() {
        // Sum of the extra rolls, with each negative value counted as 0. With the shown constants,
        // only TREASURE_SURGE adds a roll.
        int extra = 0;
        for (RunModifier modifier : runModifiers) {
            extra += Math.max(0, modifier.getExtraChestRolls());
        }
        return extra;
    }

    public double getBossHealthMultiplier() {
        // Product of the health multipliers. TITANIC_BOSS alone gives 1.35, and the other
        // constants contribute 1.0.
        double multiplier = 1.0D;
        for (RunModifier modifier : runModifiers) {
            multiplier *= modifier.getBossHealthMultiplier();
        }
        return multiplier;
    }

    public double getBossDamageMultiplier() {
        // BLOOD_MOON with TITANIC_BOSS gives 1.18 × 1.20 = 1.416.
        double multiplier = 1.0D;
        for (RunModifier modifier : runModifiers) {
            multiplier *= modifier.getBossDamageMultiplier();
        }
        return multiplier;
    }

    /**
     * Running totals for one player. The add methods clamp negative amounts to 0, so the totals
     * never go down.
     */
    public static class PlayerCombatStats {
        private double damageDealt;
        private double healingDone;
        private int deaths;

        public double getDamageDealt() {
            return damageDealt;
        }

        public void addDamageDealt(double amount) {
            damageDealt += Math.max(0.0D, amount);
        }

        public double getHealingDone() {
            return healingDone;
        }

        public void addHealingDone(double amount) {
            healingDone += Math.max(0.0D, amount);
        }

        public int getDeaths() {
            return deaths;
        }

        public void incrementDeaths() {
            deaths++;
        }
    }
}
