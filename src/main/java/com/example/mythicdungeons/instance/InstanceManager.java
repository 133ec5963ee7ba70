/*
 * Runs the whole life of a dungeon run: it queues or starts creation requests, builds a fresh
 * world per run, moves the party in, spawns the boss with retries, drives periodic guidance,
 * affix, timeout and watchdog tasks, and finally closes the run and deletes its world. Runs are
 * tracked in activeInstances by an eight-character id, with playerInstance mapping each player to
 * that id. A party whose world is still being built sits in creatingParties, and it counts against
 * the instance cap just like a live run. start() must be called to schedule the repeating tasks,
 * and setBossManager must be called before any boss can spawn.
 */
package com.example.mythicdungeons.instance;

import com.example.mythicdungeons.boss.BossManager;
import com.example.mythicdungeons.boss.CustomBoss;
import com.example.mythicdungeons.contracts.ContractManager;
import com.example.mythicdungeons.data.DataStorage;
import com.example.mythicdungeons.dungeon.DungeonGenerator;
import com.example.mythicdungeons.dungeon.DungeonRoom;
import com.example.mythicdungeons.dungeon.DungeonTier;
import com.example.mythicdungeons.dungeon.GeneratedDungeon;
import com.example.mythicdungeons.dungeon.RoomAffix;
import com.example.mythicdungeons.dungeon.RoomCategory;
import com.example.mythicdungeons.dungeon.RunModifier;
import com.example.mythicdungeons.party.Party;
import com.example.mythicdungeons.party.PartySystem;
import com.example.mythicdungeons.reward.RewardCalculator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.WorldType;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * The shared maps and sets are concurrent collections, but the creation queue is a plain
 * LinkedList, so every access to it is wrapped in synchronized (queue).
 */
public class InstanceManager {

    private final JavaPlugin plugin;
    private final DungeonGenerator dungeonGenerator;
    private final PartySystem partySystem;
    private final DataStorage dataStorage;
    private final RewardCalculator rewardCalculator;
    /**
     * May be null; completeInstance checks for null before handing a finished run to it.
     */
    private final ContractManager contractManager;

    /**
     * Instance id to live run. An entry exists from registration in createInstanceNow until
     * closeInstance removes it, and that removal is what stops every later close call for the same
     * id from doing anything.
     */
    private final Map<String, DungeonInstance> activeInstances;
    /**
     * Player id to instance id. It is filled for every party member at creation, offline ones
     * included, and is emptied by leave, quit and close; the ABANDONED checks read it to decide
     * whether anyone is still inside.
     */
    private final Map<UUID, String> playerInstance;
    /**
     * FIFO of waiting creation requests, drained one per processQueue run.
     */
    private final Queue<CreateRequest> queue;
    /**
     * Party ids whose world is being generated on a pending main-thread task; each one holds a
     * capacity slot until the task's finally block releases it.
     */
    private final Set<UUID> creatingParties;

    /**
     * Null until setBossManager is called. While it is null, no boss is spawned, the watchdog
     * skips boss recovery, and guidance points at the stored boss location.
     */
    private BossManager bossManager;

    private int maxActiveInstances;
    private int timeoutMinutes;
    private String worldPrefix;
    private int unstuckCooldownSeconds;

    /**
     * -1 means the task is not scheduled; stop() uses this to cancel only real tasks.
     */
    private int queueTaskId = -1;
    private int cleanupTaskId = -1;
    private int bossGuideTaskId = -1;
    private int affixTaskId = -1;
    private int watchdogTaskId = -1;
    /**
     * Last "instanceId:gridX:gridZ:affixId" key announced to each player, so the affix chat line
     * is sent only when that key changes.
     */
    private final Map<UUID, String> lastRoomAffixMessageKey = new ConcurrentHashMap<>();
    /**
     * Epoch-millisecond times before which the next blood-ritual hit or frostbite pulse is held
     * back, one entry per player.
     */
    private final Map<UUID, Long> nextBloodRitualDamageAt = new ConcurrentHashMap<>();
    private final Map<UUID, Long> nextFrostbitePulseAt = new ConcurrentHashMap<>();
    /**
     * Epoch-millisecond time when each player may use unstuck again.
     */
    private final Map<UUID, Long> unstuckCooldownUntil;
    /**
     * Per instance id: when the watchdog first saw the boss missing, and the earliest time of the
     * next recovery attempt, both in epoch milliseconds.
     */
    private final Map<String, Long> bossMissingSince = new ConcurrentHashMap<>();
    private final Map<String, Long> bossRecoveryAttemptAt = new ConcurrentHashMap<>();
    /**
     * Players who switched the boss guide off; absence from the set means the guide is on.
     */
    private final Set<UUID> bossGuideDisabled = ConcurrentHashMap.newKeySet();
    private int bossSpawnRetries;
    private int bossSpawnRetryDelayTicks;
    private int watchdogTicks;
    private int bossRecoveryGraceSeconds;
    private int bossRecoveryAttemptIntervalSeconds;
    private int bossRecoveryCloseSeconds;
    private boolean useVoidWorld;
    private boolean runModifiersEnabled;
    private int runModifierMinPerRun;
    private int runModifierMaxPerRun;
    private int runModifierHardModeBonus;
    private int runModifierLegendaryBonus;

    /**
     * Builds empty state and reads config, but schedules nothing; start() must run before queued
     * requests, timeouts or the watchdog do anything.
     */
    public InstanceManager(JavaPlugin plugin, DungeonGenerator dungeonGenerator, PartySystem partySystem,
                           DataStorage dataStorage, RewardCalculator rewardCalculator,
                           ContractManager contractManager) {
        this.plugin = plugin;
        this.dungeonGenerator = dungeonGenerator;
        this.partySystem = partySystem;
        this.dataStorage = dataStorage;
        this.rewardCalculator = rewardCalculator;
        this.contractManager = contractManager;
        this.activeInstances = new ConcurrentHashMap<>();
        this.playerInstance = new ConcurrentHashMap<>();
        this.queue = new LinkedList<>();
        this.creatingParties = ConcurrentHashMap.newKeySet();
        this.unstuckCooldownUntil = new ConcurrentHashMap<>();
        reloadConfig();
    }

    /**
     * Only affects boss spawns made after the call, since createInstanceNow checks the field when
     * its generation task runs.
     */
    public void setBossManager(BossManager bossManager) {
        this.bossManager = bossManager;
    }

    /**
     * Every numeric setting is clamped to a floor so zero or negative config values cannot turn a
     * timer off. Tick periods for the repeating tasks are read in start(), so a reload changes
     * them only after start() runs again.
     */
    public void reloadConfig() {
        this.maxActiveInstances = Math.max(1, plugin.getConfig().getInt("maxActiveInstances", 10));
        this.timeoutMinutes = Math.max(5, plugin.getConfig().getInt("instanceTimeoutMinutes", 60));
        this.worldPrefix = plugin.getConfig().getString("instanceWorldPrefix", "md_instance_");
        this.unstuckCooldownSeconds = Math.max(5, plugin.getConfig().getInt("commands.unstuckCooldownSeconds", 45));
        this.useVoidWorld = plugin.getConfig().getBoolean("dungeonGeneration.useVoidWorld", false);
        this.bossSpawnRetries = Math.max(1, plugin.getConfig().getInt("boss.spawnRetries", 4));
        this.bossSpawnRetryDelayTicks = Math.max(20, plugin.getConfig().getInt("boss.spawnRetryDelayTicks", 40));
        this.watchdogTicks = Math.max(20, plugin.getConfig().getInt("instance.watchdogTicks", 40));
        this.bossRecoveryGraceSeconds = Math.max(10, plugin.getConfig().getInt("boss.runtimeRecoveryGraceSeconds", 20));
        this.bossRecoveryAttemptIntervalSeconds = Math.max(5, plugin.getConfig().getInt("boss.runtimeRecoveryAttemptIntervalSeconds", 10));
        // The close time is kept at least 15 s beyond the grace period: with a 20 s grace and a
        // configured 30 s it becomes 35 s, leaving room for at least one recovery attempt.
        this.bossRecoveryCloseSeconds = Math.max(bossRecoveryGraceSeconds + 15, plugin.getConfig().getInt("boss.runtimeFailureCloseSeconds", 90));
        this.runModifiersEnabled = plugin.getConfig().getBoolean("runModifiers.enabled", true);
        this.runModifierMinPerRun = Math.max(0, plugin.getConfig().getInt("runModifiers.minPerRun", 1));
        // The maximum can never fall under the minimum: a configured min 3 and max 1 gives max 3.
        this.runModifierMaxPerRun = Math.max(runModifierMinPerRun, plugin.getConfig().getInt("runModifiers.maxPerRun", 2));
        this.runModifierHardModeBonus = Math.max(0, plugin.getConfig().getInt("runModifiers.hardModeBonusCount", 1));
        this.runModifierLegendaryBonus = Math.max(0, plugin.getConfig().getInt("runModifiers.legendaryBonusCount", 1));
    }

    /**
     * Calls stop() first, so starting twice never leaves two copies of a task running. All five
     * tasks are sync tasks, so they run on the main thread alongside command and event handlers.
     */
    public synchronized void start() {
        stop();

        // Floors keep the tasks from running too often; for example a configured queueCheckTicks
        // of 20 becomes 40 ticks, which is two seconds at the normal 20 ticks per second.
        int queueCheckTicks = Math.max(40, plugin.getConfig().getInt("cleanup.queueCheckTicks", 100));
        int instanceCheckTicks = Math.max(100, plugin.getConfig().getInt("cleanup.instanceCheckTicks", 200));
        int bossGuideTicks = Math.max(10, plugin.getConfig().getInt("boss.guideUpdateTicks", 20));
        int affixUpdateTicks = Math.max(10, plugin.getConfig().getInt("roomAffixes.updateTicks", 20));

        queueTaskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, this::processQueue, 40L, queueCheckTicks);
        cleanupTaskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, this::cleanupExpiredInstances, 100L, instanceCheckTicks);
        bossGuideTaskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, this::updateBossGuidance, 40L, bossGuideTicks);
        affixTaskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, this::updateRoomAffixes, 40L, affixUpdateTicks);
        watchdogTaskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, this::runInstanceWatchdog, 80L, watchdogTicks);
    }

    /**
     * Cancels the repeating tasks and forgets per-player and per-boss timers. Live instances,
     * player mappings and the queue are left alone; clearAllInstances is the call that closes
     * runs.
     */
    public synchronized void stop() {
        if (queueTaskId != -1) {
            Bukkit.getScheduler().cancelTask(queueTaskId);
            queueTaskId = -1;
        }

        if (cleanupTaskId != -1) {
            Bukkit.getScheduler().cancelTask(cleanupTaskId);
            cleanupTaskId = -1;
        }

        if (bossGuideTaskId != -1) {
            Bukkit.getScheduler().cancelTask(bossGuideTaskId);
            bossGuideTaskId = -1;
        }

        if (affixTaskId != -1) {
            Bukkit.getScheduler().cancelTask(affixTaskId);
            affixTaskId = -1;
        }
        if (watchdogTaskId != -1) {
            Bukkit.getScheduler().cancelTask(watchdogTaskId);
            watchdogTaskId = -1;
        }

        creatingParties.clear();
        lastRoomAffixMessageKey.clear();
        nextBloodRitualDamageAt.clear();
        nextFrostbitePulseAt.clear();
        unstuckCooldownUntil.clear();
        bossMissingSince.clear();
        bossRecoveryAttemptAt.clear();
        bossGuideDisabled.clear();
    }

    /**
     * Both public entry points run the same checks; no extra confirmation step is applied here.
     */
    public void requestCreateDungeon(Player leader, DungeonTier tier, boolean hardMode) {
        requestCreateDungeonInternal(leader, tier, hardMode);
    }

    public void requestCreateDungeonConfirmed(Player leader, DungeonTier tier, boolean hardMode) {
        requestCreateDungeonInternal(leader, tier, hardMode);
    }

    /**
     * Checks run in order: leader present, party found or created, caller is leader, nothing
     * already generating, no live run, then capacity. Only after all pass does it either queue the
     * request or build at once.
     */
    private void requestCreateDungeonInternal(Player leader, DungeonTier tier, boolean hardMode) {
        if (leader == null) {
            return;
        }

        Party party = partySystem.getParty(leader.getUniqueId());
        if (party == null) {
            // A player without a party gets a new one, so a solo leader can start a run.
            party = partySystem.createParty(leader);
        }

        if (party == null) {
            leader.sendMessage("Could not create party for dungeon.");
            return;
        }

        if (!party.getLeader().equals(leader.getUniqueId())) {
            leader.sendMessage("Only the party leader can start a dungeon.");
            return;
        }

        if (creatingParties.contains(party.getPartyId())) {
            leader.sendMessage("Your party already has a dungeon being generated.");
            return;
        }

        if (getInstanceByParty(party.getPartyId()) != null) {
            leader.sendMessage("Your party already has an active dungeon instance.");
            return;
        }

        // Capacity counts runs still being generated: with a cap of 10, eight live runs plus two
        // generating make 10, so the request is queued.
        if (activeInstances.size() + creatingParties.size() >= maxActiveInstances) {
            if (isPartyQueued(party.getPartyId())) {
                leader.sendMessage("Your party is already queued for dungeon generation.");
                return;
            }

            synchronized (queue) {
                queue.add(new CreateRequest(leader.getUniqueId(), party.getPartyId(), tier, hardMode));
            }
            leader.sendMessage("All dungeon instances are currently busy. Your party was queued.");
            return;
        }

        createInstanceNow(party, tier, hardMode, leader);
    }

    /**
     * Runs on the repeating queue task and takes at most one request per run, so several free
     * slots are filled one queue period at a time. A polled request is dropped, not put back, when
     * its party is gone, already has a run or is generating, or has no one online.
     */
    private void processQueue() {
        if (activeInstances.size() + creatingParties.size() >= maxActiveInstances) {
            return;
        }

        CreateRequest request;
        synchronized (queue) {
            request = queue.poll();
        }

        if (request == null) {
            return;
        }

        Party party = partySystem.getPartyById(request.partyId);
        if (party == null) {
            return;
        }

        if (getInstanceByParty(request.partyId) != null || creatingParties.contains(request.partyId)) {
            return;
        }

        // When the leader is offline, any online member can act as starter; the starter only
        // serves as the target of the error message.
        Player starter = Bukkit.getPlayer(party.getLeader());
        if (starter == null || !starter.isOnline()) {
            for (UUID member : party.getMembers()) {
                Player online = Bukkit.getPlayer(member);
                if (online != null && online.isOnline()) {
                    starter = online;
                    break;
                }
            }
        }

        if (starter == null || !starter.isOnline()) {
            return;
        }

        createInstanceNow(party, request.tier, request.hardMode, starter);
    }

    /**
     * The add on creatingParties both reserves a slot and stops a second concurrent build for the
     * same party. The world itself is built on a later main-thread task, so this method returns
     * before the run exists.
     */
    private void createInstanceNow(Party party, DungeonTier tier, boolean hardMode, Player leader) {
        if (!creatingParties.add(party.getPartyId())) {
            return;
        }

        // The id is the first eight lowercase hex characters of a random UUID, and the world name
        // is the configured prefix followed by that id.
        String instanceId = UUID.randomUUID().toString().substring(0, 8).toLowerCase(Locale.ROOT);
        String worldName = worldPrefix + instanceId;

        notifyParty(party, "Generating dungeon instance " + instanceId + " [" + tier.name() + "]...");

        // Deferred with runTask; until it runs, the creatingParties entry keeps the slot reserved
        // and makes getQueueStatus report GENERATING.
        Bukkit.getScheduler().runTask(plugin, () -> {
            World world = null;
            try {
                WorldCreator creator = new WorldCreator(worldName);
                creator.generateStructures(false);
                if (useVoidWorld) {
                    creator.generator(new DungeonVoidChunkGenerator());
                } else {
                    creator.type(WorldType.NORMAL);
                }

                world = creator.createWorld();
                // Returning here still runs the finally block, so the reserved slot is released;
                // there is no world to delete.
                if (world == null) {
                    notifyParty(party, "Failed to create instance world.");
                    return;
                }

                // Each run world is pinned to clear night: time 18000, storm and thunder off,
                // weather cycle stopped.
                world.setGameRule(GameRule.DO_MOB_SPAWNING, true);
                world.setGameRule(GameRule.DO_WEATHER_CYCLE, false);
                world.setTime(18000);
                world.setStorm(false);
                world.setThundering(false);

                GeneratedDungeon generated = dungeonGenerator.generateDungeon(world, tier);
                DungeonGenerator.TierDefinition definition = dungeonGenerator.getTierDefinition(tier);

                // Throwing sends control to the catch block, which unloads and deletes the
                // half-built world.
                if (generated == null || generated.getStartLocation() == null || generated.getBossLocation() == null) {
                    throw new IllegalStateException("Dungeon generator returned invalid locations.");
                }

                // Runs fall back to a 1200-second time limit when the generator has no definition
                // for the tier.
                DungeonInstance instance = new DungeonInstance(
                        instanceId,
                        party.getPartyId(),
                        tier,
                        world,
                        generated.getRooms(),
                        hardMode,
                        definition == null ? 1200L : definition.getTimeLimitSeconds()
                );
                instance.setStartLocation(generated.getStartLocation());
                instance.setBossLocation(generated.getBossLocation());
                instance.setRunModifiers(rollRunModifiers(tier, hardMode));

                // The run is registered and every member mapped before anyone is teleported, so
                // quit and leave handlers already see it, and a later failure closes it through
                // closeInstance.
                activeInstances.put(instanceId, instance);
                for (UUID member : party.getMembers()) {
                    playerInstance.put(member, instanceId);
                }

                // Loads the start and boss chunks up front, so the first teleport and the boss
                // spawn land in loaded terrain.
                preloadInstanceChunks(instance);

                for (UUID member : party.getMembers()) {
                    Player player = Bukkit.getPlayer(member);
                    if (player != null && player.isOnline()) {
                        safeTeleport(player, instance.getStartLocation());
                        player.sendMessage(ChatColor.GOLD + "[" + ChatColor.AQUA + "MythicDungeons" + ChatColor.GOLD + "] "
                                + ChatColor.GREEN + "Entered dungeon instance " + instanceId + " [" + tier.name() + "]");
                        player.sendTitle(ChatColor.DARK_RED + "" + ChatColor.BOLD + tier.name() + " DUNGEON", ChatColor.RED + "Prepare for battle!", 10, 70, 20);
                        player.playSound(player.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 1.0f, 0.5f);
                        player.getWorld().spawnParticle(Particle.PORTAL, player.getLocation().add(0, 1, 0), 100, 0.5, 0.5, 0.5, 1.0);
                    }
                }

                announceRunModifiers(instance, party);
                dataStorage.saveDungeonCreated(instance);

                // Only the first boss attempt happens here; attemptBossSpawn schedules any retries
                // itself.
                if (bossManager != null) {
                    attemptBossSpawn(instance, party, 1);
                }
            } catch (Exception ex) {
                plugin.getLogger().log(Level.SEVERE, "Failed to create dungeon instance.", ex);
                notifyParty(party, "Generation failed. Instance world is being cleaned up.");
                // A failure after registration closes the run, which also moves its players out.
                if (activeInstances.containsKey(instanceId)) {
                    closeInstance(instanceId, "GENERATION_FAILED");
                }

                // If closeInstance already unloaded the world, this lookup finds nothing;
                // otherwise it removes a world that failed before the run was registered.
                World created = Bukkit.getWorld(worldName);
                if (created != null) {
                    unloadAndDeleteWorld(created);
                }

                if (leader != null && leader.isOnline()) {
                    leader.sendMessage("An error occurred while generating the dungeon.");
                }
            } finally {
                // Always releases the reserved slot, whether the build succeeded, returned early
                // or threw.
                creatingParties.remove(party.getPartyId());
            }
        });
    }

    /**
     * Lets a member of the owning party re-enter a live run, for example after leaving; it
     * restores the player's mapping and sends them to the start location.
     */
    public boolean enterInstance(Player player, String instanceId) {
        DungeonInstance instance = activeInstances.get(instanceId);
        if (instance == null || instance.getStartLocation() == null) {
            return false;
        }

        Party party = partySystem.getParty(player.getUniqueId());
        if (party == null || !party.getPartyId().equals(instance.getPartyId())) {
            return false;
        }

        playerInstance.put(player.getUniqueId(), instanceId);
        preloadChunk(instance.getStartLocation());
        safeTeleport(player, instance.getStartLocation());
        return true;
    }

    /**
     * The mapping is removed first, so a player who is not mapped gets false and nothing else
     * happens. When no party member is still mapped to the run, offline members included, the run
     * closes as ABANDONED; a player without a party never triggers that close.
     */
    public boolean leaveInstance(Player player) {
        UUID playerId = player.getUniqueId();
        String instanceId = playerInstance.remove(playerId);
        if (instanceId == null) {
            return false;
        }

        DungeonInstance instance = activeInstances.get(instanceId);
        if (instance == null) {
            return false;
        }

        World mainWorld = getPrimaryWorld();
        if (mainWorld != null) {
            safeTeleport(player, mainWorld.getSpawnLocation());
            player.setCompassTarget(mainWorld.getSpawnLocation());
        }
        player.sendActionBar(Component.empty());
        partySystem.clearDowned(player);
        lastRoomAffixMessageKey.remove(playerId);
        nextBloodRitualDamageAt.remove(playerId);
        unstuckCooldownUntil.remove(playerId);

        Party party = partySystem.getParty(player.getUniqueId());
        if (party != null) {
            boolean anyInside = false;
            for (UUID member : party.getMembers()) {
                if (instanceId.equals(playerInstance.get(member))) {
                    anyInside = true;
                    break;
                }
            }

            if (!anyInside) {
                closeInstance(instanceId, "ABANDONED");
            }
        }
        return true;
    }

    /**
     * Unlike leaveInstance, this only counts members who are both online and mapped to the run: if
     * the last online member quits while others are offline but still mapped, the run closes. The
     * quitting player is not teleported.
     */
    public void handlePlayerQuit(Player player) {
        if (player == null) {
            return;
        }

        UUID playerId = player.getUniqueId();
        String instanceId = playerInstance.remove(playerId);
        if (instanceId == null) {
            return;
        }

        lastRoomAffixMessageKey.remove(playerId);
        nextBloodRitualDamageAt.remove(playerId);
        unstuckCooldownUntil.remove(playerId);

        DungeonInstance instance = activeInstances.get(instanceId);
        if (instance == null) {
            return;
        }

        Party party = partySystem.getParty(player.getUniqueId());
        if (party != null) {
            boolean anyOnlineInside = false;
            for (UUID member : party.getMembers()) {
                Player memberPlayer = Bukkit.getPlayer(member);
                if (memberPlayer != null && memberPlayer.isOnline() && instanceId.equals(playerInstance.get(member))) {
                    anyOnlineInside = true;
                    break;
                }
            }

            if (!anyOnlineInside) {
                closeInstance(instanceId, "ABANDONED");
            }
        }
    }

    /**
     * Returns null both for unmapped players and for stale mappings whose run is already gone.
     */
    public DungeonInstance getInstanceByPlayer(UUID playerId) {
        String instanceId = playerInstance.get(playerId);
        if (instanceId == null) {
            return null;
        }
        return activeInstances.get(instanceId);
    }

    /**
     * Linear scan over live runs; returns the first run whose party id matches.
     */
    public DungeonInstance getInstanceByParty(UUID partyId) {
        if (partyId == null) {
            return null;
        }

        for (DungeonInstance instance : activeInstances.values()) {
            if (partyId.equals(instance.getPartyId())) {
                return instance;
            }
        }
        return null;
    }

    /**
     * The completed flag makes repeat calls return at once. The run then stays registered for 160
     * ticks, eight seconds at 20 ticks per second to match the title text, while guidance, affixes
     * and boss recovery skip it because it is marked completed.
     */
    public void completeInstance(String instanceId) {
        DungeonInstance instance = activeInstances.get(instanceId);
        if (instance == null || instance.isCompleted()) {
            return;
        }

        instance.setCompleted(true);
        bossMissingSince.remove(instanceId);
        bossRecoveryAttemptAt.remove(instanceId);
        dataStorage.updateDungeonStatus(instanceId, "COMPLETED");

        Party party = partySystem.getPartyById(instance.getPartyId());
        if (party != null) {
            // The reward is based on the full member count, offline members included.
            int reward = rewardCalculator.calculateTokenReward(instance, party.getMembers().size());
            dataStorage.recordCompletion(instance, party.getMembers(), reward);
            rewardCalculator.applyCompletionRewards(instance, party);
            if (contractManager != null) {
                contractManager.handleDungeonCompleted(instance, party);
            }

            broadcastCombatSummary(instance, party);
            for (UUID member : party.getMembers()) {
                Player player = Bukkit.getPlayer(member);
                if (player != null && player.isOnline()) {
                    player.sendTitle(ChatColor.GOLD + "" + ChatColor.BOLD + "DUNGEON CLEARED", ChatColor.YELLOW + "Returning to lobby in 8 seconds...", 10, 100, 20);
                    player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 1.0f);
                    player.getWorld().spawnParticle(Particle.TOTEM, player.getLocation().add(0, 1, 0), 150, 1.0, 1.0, 1.0, 0.5);
                }
            }
        }

        // If the run was closed in the meantime, for example by timeout, this delayed close finds
        // no entry and does nothing.
        Bukkit.getScheduler().runTaskLater(plugin, () -> closeInstance(instanceId, "COMPLETED"), 160L);
    }

    /**
     * The first remove makes the method run at most once per id. After that the steps go in order:
     * record status, stop the boss, drop player mappings, move everyone out of the world, clear
     * member HUD state, and then unload. Unloading a world that still holds players fails, which
     * is why evacuation comes first.
     */
    public void closeInstance(String instanceId, String finalStatus) {
        DungeonInstance instance = activeInstances.remove(instanceId);
        if (instance == null) {
            return;
        }
        bossMissingSince.remove(instanceId);
        bossRecoveryAttemptAt.remove(instanceId);

        dataStorage.updateDungeonStatus(instanceId, finalStatus);

        // The finally block unregisters the boss even when stopping or removing its entity throws.
        if (bossManager != null) {
            CustomBoss activeBoss = bossManager.getBossForInstance(instanceId);
            if (activeBoss != null) {
                try {
                    activeBoss.stop();
                    LivingEntity entity = activeBoss.getEntity();
                    if (entity != null && !entity.isDead()) {
                        entity.remove();
                    }
                } catch (Exception ex) {
                    plugin.getLogger().log(Level.WARNING, "Failed cleaning active boss for instance " + instanceId, ex);
                } finally {
                    bossManager.unregisterBossForInstance(instanceId);
                }
            }
        }

        // Drops every player mapped to this run together with their affix, blood-ritual and
        // unstuck timers.
        playerInstance.entrySet().removeIf(entry -> {
            if (instanceId.equals(entry.getValue())) {
                lastRoomAffixMessageKey.remove(entry.getKey());
                nextBloodRitualDamageAt.remove(entry.getKey());
                unstuckCooldownUntil.remove(entry.getKey());
                return true;
            }
            return false;
        });

        evacuateInstanceWorld(instance.getWorld());

        Party party = partySystem.getPartyById(instance.getPartyId());
        if (party != null) {
            for (UUID member : party.getMembers()) {
                Player player = Bukkit.getPlayer(member);
                if (player != null && player.isOnline()) {
                    World mainWorld = getPrimaryWorld();
                    // After evacuation members are normally out of the instance world already, so
                    // this loop mostly clears their action bar and downed state, including for
                    // members who had left earlier.
                    if (mainWorld != null && player.getWorld().equals(instance.getWorld())) {
                        safeTeleport(player, mainWorld.getSpawnLocation());
                        player.setCompassTarget(mainWorld.getSpawnLocation());
                    }
                    player.sendActionBar(Component.empty());
                    partySystem.clearDowned(player);
                }
            }
        }

        unloadAndDeleteWorld(instance.getWorld());
    }

    /**
     * Copies the ids first because closeInstance removes entries while the loop runs.
     */
    public void clearAllInstances() {
        List<String> ids = new ArrayList<>(activeInstances.keySet());
        for (String id : ids) {
            closeInstance(id, "FORCED_CLOSED");
        }

        synchronized (queue) {
            queue.clear();
        }

        creatingParties.clear();
    }

    /**
     * Timeout is measured from each run's creation time, not from last activity. Runs are
     * collected first and closed afterwards.
     */
    private void cleanupExpiredInstances() {
        long now = System.currentTimeMillis();
        // Computed in long arithmetic; 60 minutes gives 60 * 60 * 1000 = 3,600,000 ms.
        long timeoutMillis = timeoutMinutes * 60L * 1000L;

        List<String> expired = new ArrayList<>();
        for (DungeonInstance instance : activeInstances.values()) {
            if (now - instance.getCreatedTime() >= timeoutMillis) {
                expired.add(instance.getInstanceId());
            }
        }

        for (String id : expired) {
            closeInstance(id, "TIMEOUT");
        }
    }

    /**
     * Sends only to online members; null parties and blank messages are ignored.
     */
    private void notifyParty(Party party, String message) {
        if (party == null || message == null || message.isBlank()) {
            return;
        }

        for (UUID member : party.getMembers()) {
            Player player = Bukkit.getPlayer(member);
            if (player != null && player.isOnline()) {
                player.sendMessage(message);
            }
        }
    }

    private void preloadInstanceChunks(DungeonInstance instance) {
        if (instance == null) {
            return;
        }
        preloadChunk(instance.getStartLocation());
        preloadChunk(instance.getBossLocation());
    }

    private void preloadChunk(Location location) {
        if (location == null || location.getWorld() == null) {
            return;
        }
        // load(true) lets the server generate the chunk if it does not exist yet.
        location.getWorld().getChunkAt(location).load(true);
    }

    /**
     * Makes the target standable before moving the player: a non-solid floor block becomes
     * deepslate bricks, and blocking feet or head blocks become air. These edits hit whatever
     * world the location is in, including the main world spawn used by leave and close.
     */
    private void safeTeleport(Player player, Location location) {
        if (player == null || location == null || location.getWorld() == null) {
            return;
        }

        preloadChunk(location);
        Location safe = location.clone();
        int x = safe.getBlockX();
        int y = safe.getBlockY();
        int z = safe.getBlockZ();

        if (!safe.getWorld().getBlockAt(x, y - 1, z).getType().isSolid()) {
            // Passing false skips physics updates, so neighbouring blocks are not triggered by the
            // change.
            safe.getWorld().getBlockAt(x, y - 1, z).setType(Material.DEEPSLATE_BRICKS, false);
        }
        if (!safe.getWorld().getBlockAt(x, y, z).isPassable()) {
            safe.getWorld().getBlockAt(x, y, z).setType(Material.AIR, false);
        }
        if (!safe.getWorld().getBlockAt(x, y + 1, z).isPassable()) {
            safe.getWorld().getBlockAt(x, y + 1, z).setType(Material.AIR, false);
        }

        // Centres the player on the block and lifts them 0.1 above it; resetting fall distance
        // afterwards stops fall damage carried over from before the teleport.
        safe.setX(x + 0.5);
        safe.setY(y + 0.1);
        safe.setZ(z + 0.5);

        player.teleport(safe);
        player.setFallDistance(0f);
    }

    /**
     * For each live run, points mapped, online members who have the guide on toward the live boss
     * entity, or toward the stored boss location when no boss is alive, in which case " | chamber"
     * is appended. Members in another world are skipped, since distance across worlds is not
     * defined.
     */
    private void updateBossGuidance() {
        for (DungeonInstance instance : activeInstances.values()) {
            if (instance == null || instance.isCompleted()) {
                continue;
            }

            Location fallbackLocation = instance.getBossLocation();
            CustomBoss trackedBoss = bossManager == null ? null : bossManager.getBossForInstance(instance.getInstanceId());
            Location bossLocation = isBossAlive(trackedBoss)
                    ? trackedBoss.getEntity().getLocation()
                    : fallbackLocation;
            if (bossLocation == null || bossLocation.getWorld() == null) {
                continue;
            }

            Party party = partySystem.getPartyById(instance.getPartyId());
            if (party == null) {
                continue;
            }

            for (UUID member : party.getMembers()) {
                if (!instance.getInstanceId().equals(playerInstance.get(member))) {
                    continue;
                }

                if (!isBossGuideEnabled(member)) {
                    continue;
                }

                Player player = Bukkit.getPlayer(member);
                if (player == null || !player.isOnline()) {
                    continue;
                }

                if (!player.getWorld().equals(bossLocation.getWorld())) {
                    continue;
                }

                player.setCompassTarget(bossLocation);
                double distance = player.getLocation().distance(bossLocation);
                String horizontal = toCardinal(player.getLocation(), bossLocation);
                double yDiff = bossLocation.getY() - player.getLocation().getY();
                // Vertical hint uses a four-block band: yDiff 6 gives UP, -2 gives LEVEL, -5 gives
                // DOWN.
                String vertical = yDiff > 4 ? "UP" : (yDiff < -4 ? "DOWN" : "LEVEL");

                Component actionBar = Component.text("Boss ", NamedTextColor.RED)
                        .append(Component.text(horizontal, NamedTextColor.GOLD))
                        .append(Component.text(" | " + (int) Math.round(distance) + "m", NamedTextColor.YELLOW))
                        .append(Component.text(" | " + vertical, NamedTextColor.AQUA))
                        .append(isBossAlive(trackedBoss) ? Component.empty() : Component.text(" | chamber", NamedTextColor.GRAY));
                player.sendActionBar(actionBar);
            }
        }
    }

    /**
     * Each pass closes runs whose world is no longer loaded, repairs missing start and boss
     * locations from the room list, refreshes cleared rooms, and tracks how long a live run's boss
     * has been missing. Ids to close are collected and closed after the loop.
     */
    private void runInstanceWatchdog() {
        long now = System.currentTimeMillis();
        List<String> toClose = new ArrayList<>();

        for (DungeonInstance instance : activeInstances.values()) {
            if (instance == null) {
                continue;
            }

            String instanceId = instance.getInstanceId();
            World world = instance.getWorld();
            // A null lookup by UID means the world has been unloaded from the server.
            if (world == null || Bukkit.getWorld(world.getUID()) == null) {
                toClose.add(instanceId);
                continue;
            }

            if (instance.getStartLocation() == null || instance.getStartLocation().getWorld() == null) {
                Location fallbackStart = findRoomAnchor(instance, RoomCategory.START);
                if (fallbackStart != null) {
                    instance.setStartLocation(fallbackStart);
                }
            }

            // Boss location repair tries a boss room, then a NORMAL room; findRoomAnchor falls
            // back to the first placed room when neither exists.
            if (instance.getBossLocation() == null || instance.getBossLocation().getWorld() == null) {
                Location fallbackBoss = findRoomAnchor(instance, RoomCategory.BOSS);
                if (fallbackBoss == null) {
                    fallbackBoss = findRoomAnchor(instance, RoomCategory.NORMAL);
                }
                if (fallbackBoss != null) {
                    instance.setBossLocation(fallbackBoss);
                }
            }

            markClearedRooms(instance, world);

            // Completed runs and runs without a boss manager have nothing to recover, so their
            // timers are cleared.
            if (instance.isCompleted() || bossManager == null) {
                bossMissingSince.remove(instanceId);
                bossRecoveryAttemptAt.remove(instanceId);
                continue;
            }

            CustomBoss boss = bossManager.getBossForInstance(instanceId);
            if (isBossAlive(boss)) {
                bossMissingSince.remove(instanceId);
                bossRecoveryAttemptAt.remove(instanceId);
                continue;
            }

            // Records the first pass that saw the boss missing; later passes keep that value, so
            // the missing time grows from it.
            long missingSince = bossMissingSince.computeIfAbsent(instanceId, k -> now);
            long missingForMs = now - missingSince;
            // Nothing is done during the grace period, which covers a boss that is briefly
            // invalid.
            if (missingForMs < bossRecoveryGraceSeconds * 1000L) {
                continue;
            }

            long nextAttemptAt = bossRecoveryAttemptAt.getOrDefault(instanceId, 0L);
            if (now >= nextAttemptAt) {
                Party party = partySystem.getPartyById(instance.getPartyId());
                boolean recovered = attemptBossRecovery(instance, party);
                if (recovered) {
                    bossMissingSince.remove(instanceId);
                    bossRecoveryAttemptAt.remove(instanceId);
                    continue;
                } else {
                    // After a failed attempt the next one waits one recovery interval.
                    bossRecoveryAttemptAt.put(instanceId, now + (bossRecoveryAttemptIntervalSeconds * 1000L));
                }
            }

            // This check runs whether or not an attempt was made this pass, unless that attempt
            // brought the boss back. With the defaults (grace 20 s, interval 10 s, close 90 s),
            // recovery is tried at about 20, 30 and so on up to 80 s, and the instance closes at
            // 90 s, give or take one watchdog period.
            if (missingForMs >= bossRecoveryCloseSeconds * 1000L) {
                notifyParty(partySystem.getPartyById(instance.getPartyId()),
                        "Boss runtime became unstable for too long. Closing instance for safety.");
                toClose.add(instanceId);
            }
        }

        for (String instanceId : toClose) {
            closeInstance(instanceId, "WATCHDOG_RECOVERY_FAILED");
        }
    }

    /**
     * Spawns a fresh boss through the boss manager and reports whether it came back alive.
     * Exceptions are logged and count as a failed attempt, so the watchdog simply tries again
     * later.
     */
    private boolean attemptBossRecovery(DungeonInstance instance, Party party) {
        if (instance == null || bossManager == null || instance.isCompleted()) {
            return false;
        }
        if (!activeInstances.containsKey(instance.getInstanceId())) {
            return false;
        }

        notifyParty(party, "Boss encounter unstable. Attempting recovery...");
        try {
            CustomBoss recovered = bossManager.spawnBossForInstance(instance);
            if (isBossAlive(recovered)) {
                notifyParty(party, "Boss recovered. Continue the fight.");
                return true;
            }
        } catch (Exception ex) {
            plugin.getLogger().log(Level.WARNING, "Boss recovery attempt failed for instance " + instance.getInstanceId(), ex);
        }
        return false;
    }

    /**
     * Spawn attempts chain through the scheduler, with attempt counting from 1. Each attempt
     * re-checks that the run is still live and not completed, so closing the run ends the chain,
     * and the party is looked up again for each retry.
     */
    private void attemptBossSpawn(DungeonInstance instance, Party party, int attempt) {
        if (instance == null || bossManager == null || instance.isCompleted()) {
            return;
        }

        if (!activeInstances.containsKey(instance.getInstanceId())) {
            return;
        }

        CustomBoss existing = bossManager.getBossForInstance(instance.getInstanceId());
        if (isBossAlive(existing)) {
            bossMissingSince.remove(instance.getInstanceId());
            bossRecoveryAttemptAt.remove(instance.getInstanceId());
            return;
        }

        try {
            CustomBoss spawned = bossManager.spawnBossForInstance(instance);
            if (isBossAlive(spawned)) {
                bossMissingSince.remove(instance.getInstanceId());
                bossRecoveryAttemptAt.remove(instance.getInstanceId());
                if (attempt > 1) {
                    notifyParty(party, "Boss stabilized after retry " + attempt + ".");
                }
                return;
            }
        } catch (Exception ex) {
            plugin.getLogger().log(Level.WARNING, "Boss spawn attempt " + attempt + " failed for instance " + instance.getInstanceId(), ex);
        }

        // With the defaults of 4 retries and 40 ticks between them, attempts run at roughly 0, 2,
        // 4 and 6 seconds, and the run closes as FAILED_BOSS_SPAWN right after the fourth fails.
        if (attempt >= bossSpawnRetries) {
            notifyParty(party, "Boss spawn failed after multiple retries. Instance will close for safety.");
            closeInstance(instance.getInstanceId(), "FAILED_BOSS_SPAWN");
            return;
        }

        int nextAttempt = attempt + 1;
        if (attempt == 1) {
            notifyParty(party, "Boss spawn unstable, retrying...");
        }
        Bukkit.getScheduler().runTaskLater(plugin,
                () -> attemptBossSpawn(instance, partySystem.getPartyById(instance.getPartyId()), nextAttempt),
                bossSpawnRetryDelayTicks);
    }

    /**
     * An entity that exists but is no longer valid, such as one in an unloaded chunk or one that
     * was removed, counts as not alive.
     */
    private boolean isBossAlive(CustomBoss boss) {
        if (boss == null || boss.getEntity() == null) {
            return false;
        }
        LivingEntity entity = boss.getEntity();
        return entity.isValid() && !entity.isDead();
    }

    /**
     * Returns a copy of the first placed room of the given category, else a copy of the first
     * placed room of any category, else null when no room has a world location.
     */
    private Location findRoomAnchor(DungeonInstance instance, RoomCategory category) {
        if (instance == null) {
            return null;
        }

        Location first = null;
        for (DungeonRoom room : instance.getRooms()) {
            Location location = room.getWorldLocation();
            if (location == null || location.getWorld() == null) {
                continue;
            }

            if (first == null) {
                first = location.clone();
            }
            if (room.getCategory() == category) {
                return location.clone();
            }
        }
        return first;
    }

    /**
     * Each run, rooms and run modifiers act on every mapped, online member standing in the run's
     * world. The enabled flag is read from config on each run, so toggling it needs no reload.
     */
    private void updateRoomAffixes() {
        if (!plugin.getConfig().getBoolean("roomAffixes.enabled", true)) {
            return;
        }

        long now = System.currentTimeMillis();
        for (DungeonInstance instance : activeInstances.values()) {
            if (instance == null || instance.isCompleted()) {
                continue;
            }

            Party party = partySystem.getPartyById(instance.getPartyId());
            if (party == null) {
                continue;
            }

            // Tracks ritual rooms already handled this pass, so monsters are healed once per room
            // even when several members stand in it.
            Set<String> ritualRoomsProcessed = new HashSet<>();
            for (UUID member : party.getMembers()) {
                if (!instance.getInstanceId().equals(playerInstance.get(member))) {
                    continue;
                }

                Player player = Bukkit.getPlayer(member);
                if (player == null || !player.isOnline() || !player.getWorld().equals(instance.getWorld())) {
                    continue;
                }

                DungeonRoom room = findRoomAt(instance, player.getLocation());
                // Run modifiers are applied before the room check, so they reach players standing
                // outside any room as well.
                applyRunModifierEffects(instance, room, player, now);
                if (room == null || room.getAffix() == RoomAffix.NONE) {
                    // Forgetting the key means walking back into the same room announces its affix
                    // again.
                    lastRoomAffixMessageKey.remove(player.getUniqueId());
                    continue;
                }

                // The key has the form "instanceId:gridX:gridZ", and the affix id is appended to
                // it for the message check.
                String roomKey = buildRoomKey(instance, room);
                String affixKey = roomKey + ":" + room.getAffix().getId();
                String previous = lastRoomAffixMessageKey.put(player.getUniqueId(), affixKey);
                if (!affixKey.equals(previous)) {
                    player.sendMessage(room.getAffix().getColor() + "Room Affix: "
                            + room.getAffix().getDisplayName() + ChatColor.GRAY
                            + " (" + room.getCategory().name() + ")");
                }

                applyAffixToPlayer(room, player, now);
                if (room.getAffix() == RoomAffix.BLOOD_RITUAL && ritualRoomsProcessed.add(roomKey)) {
                    applyBloodRitualToRoomMonsters(room);
                }
            }
        }
    }

    private void applyAffixToPlayer(DungeonRoom room, Player player, long now) {
        RoomAffix affix = room.getAffix();

        if (affix == RoomAffix.CURSED_FOG) {
            player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 50, 0, true, false, true));
            player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, 40, 0, true, false, true));
            player.getWorld().spawnParticle(Particle.SMOKE_LARGE, player.getLocation().add(0, 1.1, 0), 6, 0.4, 0.35, 0.4, 0.01);
            return;
        }

        if (affix == RoomAffix.FROZEN_FLOOR) {
            player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, 45, 1, true, false, true));
            player.getWorld().spawnParticle(Particle.SNOWFLAKE, player.getLocation().add(0, 0.1, 0), 9, 0.55, 0.15, 0.55, 0.0);
            return;
        }

        if (affix == RoomAffix.BLOOD_RITUAL) {
            // The interval is read each call and floored at 700 ms; with the default 2500 ms, a
            // player standing in the room takes a hit about every 2.5 seconds.
            int damageIntervalMs = Math.max(700, plugin.getConfig().getInt("roomAffixes.bloodRitual.damageIntervalMs", 2500));
            long nextAt = nextBloodRitualDamageAt.getOrDefault(player.getUniqueId(), 0L);
            if (now >= nextAt) {
                double damage = Math.max(0.5, plugin.getConfig().getDouble("roomAffixes.bloodRitual.playerDamage", 1.0));
                // Creative and spectator players and dead players are not damaged, but their timer
                // still advances.
                if (!player.isDead() && player.getGameMode() != GameMode.CREATIVE && player.getGameMode() != GameMode.SPECTATOR) {
                    player.damage(damage);
                }
                nextBloodRitualDamageAt.put(player.getUniqueId(), now + damageIntervalMs);
            }
            player.getWorld().spawnParticle(Particle.DAMAGE_INDICATOR, player.getLocation().add(0, 1.0, 0), 8, 0.45, 0.3, 0.45, 0.0);
        }
    }

    /**
     * A room counts as cleared once none of the mobs DungeonGenerator tagged with its room key
     * ("gridX:gridZ:floor") is alive.
     */
    private void markClearedRooms(DungeonInstance instance, World world) {
        // Collects the room keys of every living tagged monster in the world. Rooms are only ever
        // set to cleared here, never back to uncleared.
        Set<String> roomsWithMobs = new HashSet<>();
        for (LivingEntity entity : world.getLivingEntities()) {
            if (entity instanceof Monster && !entity.isDead() && entity.hasMetadata("md_room_mob")) {
                entity.getMetadata("md_room_key").forEach(value -> roomsWithMobs.add(value.asString()));
            }
        }
        for (DungeonRoom room : instance.getRooms()) {
            // The boss room's enemy is the boss, so it counts as cleared once the run is completed.
            if (room.getCategory() == RoomCategory.BOSS && !instance.isCompleted()) {
                continue;
            }
            // The key format must match the md_room_key values that the generator sets on its
            // mobs.
            if (!roomsWithMobs.contains(room.getGridX() + ":" + room.getGridZ() + ":" + room.getFloorLevel())) {
                room.setCleared(true);
            }
        }
    }

    /**
     * Heals and strengthens tagged monsters in the room. The entity search box is one block wider
     * than the isInsideRoom bound that follows, and the vertical search of 8 matches that bound's
     * limit.
     */
    private void applyBloodRitualToRoomMonsters(DungeonRoom room) {
        Location center = room.getWorldLocation();
        if (center == null || center.getWorld() == null) {
            return;
        }

        int half = roomHalf(room);
        double healAmount = Math.max(0.4, plugin.getConfig().getDouble("roomAffixes.bloodRitual.monsterHeal", 1.0));

        for (Entity entity : center.getWorld().getNearbyEntities(center, half + 2, 8, half + 2)) {
            if (!(entity instanceof Monster monster) || monster.isDead()) {
                continue;
            }
            if (!monster.hasMetadata("md_room_mob")) {
                continue;
            }
            if (!isInsideRoom(room, monster.getLocation(), half + 1)) {
                continue;
            }

            AttributeInstance maxHealth = monster.getAttribute(Attribute.GENERIC_MAX_HEALTH);
            double max = maxHealth == null ? monster.getHealth() : maxHealth.getValue();
            // Capped at max health: with max 20, health 19.5 and a heal of 1.0, the result is 20.
            // With no max-health attribute, current health is the cap.
            double healed = Math.min(max, monster.getHealth() + healAmount);
            monster.setHealth(Math.max(1.0, healed));

            monster.addPotionEffect(new PotionEffect(PotionEffectType.INCREASE_DAMAGE, 40, 0, true, false, true));
            center.getWorld().spawnParticle(Particle.CRIMSON_SPORE, monster.getLocation().add(0, 1.0, 0), 5, 0.2, 0.4, 0.2, 0.01);
        }
    }

    /**
     * Starts from the minimum, adds one for tiers of level 3 or higher, then the legendary and
     * hard-mode bonuses, and clamps into [min, max]. With defaults min 1 and max 2, a level-3
     * non-legendary hard-mode run wants 1 + 1 + 1 = 3 and gets 2.
     */
    private List<RunModifier> rollRunModifiers(DungeonTier tier, boolean hardMode) {
        if (!runModifiersEnabled || tier == null) {
            return List.of();
        }

        int desired = runModifierMinPerRun;
        if (tier.getLevel() >= 3) {
            desired += 1;
        }
        if (tier == DungeonTier.LEGENDARY) {
            desired += runModifierLegendaryBonus;
        }
        if (hardMode) {
            desired += runModifierHardModeBonus;
        }
        desired = Math.max(runModifierMinPerRun, Math.min(runModifierMaxPerRun, desired));

        return RunModifier.roll(random(), desired);
    }

    /**
     * ThreadLocalRandom gives a generator for the calling thread, which here is the main thread.
     */
    private Random random() {
        return ThreadLocalRandom.current();
    }

    private void announceRunModifiers(DungeonInstance instance, Party party) {
        if (instance == null || party == null || instance.getRunModifiers().isEmpty()) {
            return;
        }

        notifyParty(party, ChatColor.DARK_PURPLE + "Run Modifiers Activated:");
        for (RunModifier modifier : instance.getRunModifiers()) {
            notifyParty(party, modifier.formatSummary());
        }

        int chestBonus = instance.getExtraChestRolls();
        // Shown as a percentage above 1.0: a 1.25 multiplier shows +25%, and anything at or below
        // 1.0 shows +0%.
        double tokenBonusPercent = Math.max(0.0, (instance.getTokenRewardMultiplier() - 1.0) * 100.0);
        notifyParty(party, ChatColor.GRAY + "Bonus: "
                + ChatColor.GOLD + "+" + chestBonus + " chest rolls"
                + ChatColor.GRAY + " | "
                + ChatColor.AQUA + "+" + (int) Math.round(tokenBonusPercent) + "% tokens");
    }

    /**
     * Frostbite slows every affected player and deals 0.5 damage at most once per 7 seconds; its
     * timer is dropped when the run lacks the modifier. Blood moon only acts while the player is
     * inside a room, and it buffs that room's monsters on every update.
     */
    private void applyRunModifierEffects(DungeonInstance instance, DungeonRoom room, Player player, long now) {
        if (instance == null || player == null || instance.getRunModifiers().isEmpty()) {
            return;
        }

        if (instance.hasRunModifier(RunModifier.FROSTBITE)) {
            player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, 45, 0, true, false, true));
            player.getWorld().spawnParticle(Particle.SNOWFLAKE, player.getLocation().add(0, 0.25, 0), 8, 0.35, 0.25, 0.35, 0.01);

            long nextAt = nextFrostbitePulseAt.getOrDefault(player.getUniqueId(), 0L);
            if (now >= nextAt && !player.isDead() && player.getGameMode() != GameMode.CREATIVE && player.getGameMode() != GameMode.SPECTATOR) {
                player.damage(0.5);
                nextFrostbitePulseAt.put(player.getUniqueId(), now + 7000L);
            }
        } else {
            nextFrostbitePulseAt.remove(player.getUniqueId());
        }

        if (room != null && instance.hasRunModifier(RunModifier.BLOOD_MOON)) {
            empowerBloodMoonMonsters(room);
            player.getWorld().spawnParticle(Particle.CRIMSON_SPORE, player.getLocation().add(0, 1.0, 0), 5, 0.35, 0.4, 0.35, 0.01);
        }
    }

    private void empowerBloodMoonMonsters(DungeonRoom room) {
        Location center = room.getWorldLocation();
        if (center == null || center.getWorld() == null) {
            return;
        }

        int half = roomHalf(room);
        for (Entity entity : center.getWorld().getNearbyEntities(center, half + 2, 8, half + 2)) {
            if (!(entity instanceof Monster monster) || monster.isDead()) {
                continue;
            }
            if (!monster.hasMetadata("md_room_mob")) {
                continue;
            }
            if (!isInsideRoom(room, monster.getLocation(), half + 1)) {
                continue;
            }

            monster.addPotionEffect(new PotionEffect(PotionEffectType.INCREASE_DAMAGE, 50, 0, true, false, true));
            monster.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 50, 0, true, false, true));
        }
    }

    /**
     * Among rooms whose box holds the location (half + 1 horizontally, within 8 vertically), it
     * picks the lowest score of |dx| + |dz| + 0.2·|dy|. For dx 3, dz -2 and dy 5 the score is 3 +
     * 2 + 1 = 6. On a tie the earlier room in the list wins.
     */
    private DungeonRoom findRoomAt(DungeonInstance instance, Location location) {
        if (instance == null || location == null || location.getWorld() == null) {
            return null;
        }

        DungeonRoom best = null;
        double bestScore = Double.MAX_VALUE;
        for (DungeonRoom room : instance.getRooms()) {
            Location center = room.getWorldLocation();
            if (center == null || center.getWorld() == null || !center.getWorld().equals(location.getWorld())) {
                continue;
            }

            int half = roomHalf(room);
            if (!isInsideRoom(room, location, half + 1)) {
                continue;
            }

            double dx = location.getX() - center.getX();
            double dz = location.getZ() - center.getZ();
            double dy = Math.abs(location.getY() - center.getY()) * 0.2;
            double score = Math.abs(dx) + Math.abs(dz) + dy;
            if (score < bestScore) {
                bestScore = score;
                best = room;
            }
        }
        return best;
    }

    /**
     * Bounds are inclusive and the world is not compared, so callers that care about the world
     * check it themselves.
     */
    private boolean isInsideRoom(DungeonRoom room, Location location, int half) {
        Location center = room.getWorldLocation();
        if (center == null || location == null) {
            return false;
        }
        return Math.abs(location.getX() - center.getX()) <= half
                && Math.abs(location.getZ() - center.getZ()) <= half
                && Math.abs(location.getY() - center.getY()) <= 8;
    }

    /**
     * Half-widths in blocks from the room centre; callers usually add 1, so a normal room accepts
     * |dx| and |dz| up to 8.
     */
    private int roomHalf(DungeonRoom room) {
        RoomCategory category = room.getCategory();
        if (category == RoomCategory.BOSS) {
            return 10;
        }
        if (category == RoomCategory.CORRIDOR) {
            return 4;
        }
        return 7;
    }

    private String buildRoomKey(DungeonInstance instance, DungeonRoom room) {
        return instance.getInstanceId() + ":" + room.getGridX() + ":" + room.getGridZ();
    }

    /**
     * Uses Minecraft's axes, where negative Z is north and negative X is west, and ignores offsets
     * of 3 blocks or less. dx 10 with dz -2 gives "E", dx -5 with dz -5 gives "NW", and both
     * within 3 gives "HERE".
     */
    private String toCardinal(Location from, Location to) {
        double dx = to.getX() - from.getX();
        double dz = to.getZ() - from.getZ();

        String northSouth = "";
        String eastWest = "";

        if (Math.abs(dz) > 3) {
            northSouth = dz < 0 ? "N" : "S";
        }
        if (Math.abs(dx) > 3) {
            eastWest = dx < 0 ? "W" : "E";
        }

        String merged = northSouth + eastWest;
        return merged.isBlank() ? "HERE" : merged;
    }

    /**
     * Prefers the world named "world" unless a live run uses it, then the first loaded world not
     * used by a live run, and as a last resort the first loaded world even if it is one. Returns
     * null only when no worlds are loaded.
     */
    private World getPrimaryWorld() {
        World namedWorld = Bukkit.getWorld("world");
        if (namedWorld != null && !isInstanceWorld(namedWorld.getName())) {
            return namedWorld;
        }

        for (World world : Bukkit.getWorlds()) {
            if (world == null) {
                continue;
            }
            if (!isInstanceWorld(world.getName())) {
                return world;
            }
        }
        return Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
    }

    /**
     * Moves every online player in the world, not only party members, since anyone still there
     * would block the unload.
     */
    private void evacuateInstanceWorld(World instanceWorld) {
        if (instanceWorld == null) {
            return;
        }

        World mainWorld = getPrimaryWorld();
        if (mainWorld == null) {
            return;
        }

        Location spawn = mainWorld.getSpawnLocation();
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online == null || !online.isOnline()) {
                continue;
            }
            if (!online.getWorld().equals(instanceWorld)) {
                continue;
            }

            safeTeleport(online, spawn);
            online.setCompassTarget(spawn);
            online.sendActionBar(Component.empty());
        }
    }

    /**
     * Unloads without saving. If the server refuses the unload, the folder is kept, because
     * deleting files of a loaded world is not done here.
     */
    private void unloadAndDeleteWorld(World world) {
        if (world == null) {
            return;
        }

        String worldName = world.getName();
        boolean unloaded = Bukkit.unloadWorld(world, false);
        if (!unloaded) {
            plugin.getLogger().warning("Failed to unload instance world: " + worldName + ". Will keep files for safety.");
            return;
        }

        File worldFolder = new File(Bukkit.getWorldContainer(), worldName);
        deleteRecursively(worldFolder);
    }

    /**
     * Deletes depth-first, since File.delete fails on a directory that still has entries. Failures
     * are logged at FINE and the walk continues.
     */
    private void deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return;
        }

        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }

        if (!file.delete()) {
            plugin.getLogger().fine("Failed to delete: " + file.getAbsolutePath());
        }
    }

    /**
     * Sends each online member their own damage, healing and death counts plus the run's elapsed
     * time.
     */
    private void broadcastCombatSummary(DungeonInstance instance, Party party) {
        for (UUID member : party.getMembers()) {
            Player player = Bukkit.getPlayer(member);
            if (player == null || !player.isOnline()) {
                continue;
            }

            DungeonInstance.PlayerCombatStats stats = instance.getCombatStats(member);
            player.sendMessage("Run Summary [" + instance.getTier().name() + "]");
            player.sendMessage("Damage: " + String.format("%.1f", stats.getDamageDealt())
                    + " | Healing: " + String.format("%.1f", stats.getHealingDone())
                    + " | Deaths: " + stats.getDeaths());
            player.sendMessage("Completion Time: " + instance.getElapsedSeconds() + " seconds");
        }
    }

    /**
     * Resolves in order: no player, not in a run, on cooldown, then a target chosen from the
     * nearest placed room centre, then the start, then the boss location. Bypassing skips both the
     * cooldown check and setting a new cooldown. The destination is returned as a copy.
     */
    public UnstuckResult unstuck(Player player, boolean bypassCooldown) {
        if (player == null) {
            return new UnstuckResult(UnstuckStatus.NO_SAFE_LOCATION, 0, null);
        }

        DungeonInstance instance = getInstanceByPlayer(player.getUniqueId());
        if (instance == null || instance.getWorld() == null) {
            return new UnstuckResult(UnstuckStatus.NOT_IN_INSTANCE, 0, null);
        }

        long now = System.currentTimeMillis();
        long nextAllowedAt = unstuckCooldownUntil.getOrDefault(player.getUniqueId(), 0L);
        if (!bypassCooldown && now < nextAllowedAt) {
            // Rounds the wait up: 1200 ms left reports 2 seconds, and the floor of 1 covers values
            // that round to zero.
            int wait = (int) Math.ceil((nextAllowedAt - now) / 1000.0);
            return new UnstuckResult(UnstuckStatus.COOLDOWN, Math.max(1, wait), null);
        }

        Location safeTarget = findNearestSafeAnchor(instance, player.getLocation());
        if (safeTarget == null) {
            safeTarget = instance.getStartLocation();
        }
        if (safeTarget == null) {
            safeTarget = instance.getBossLocation();
        }
        if (safeTarget == null || safeTarget.getWorld() == null) {
            return new UnstuckResult(UnstuckStatus.NO_SAFE_LOCATION, 0, null);
        }

        safeTeleport(player, safeTarget);
        if (!bypassCooldown) {
            unstuckCooldownUntil.put(player.getUniqueId(), now + (unstuckCooldownSeconds * 1000L));
        }
        return new UnstuckResult(UnstuckStatus.SUCCESS, 0, safeTarget.clone());
    }

    /**
     * Compares squared distances, which rank the same as real distances without a square root. The
     * chosen centre is returned as a copy.
     */
    private Location findNearestSafeAnchor(DungeonInstance instance, Location from) {
        if (instance == null) {
            return null;
        }

        Location best = null;
        double bestDistanceSquared = Double.MAX_VALUE;
        for (DungeonRoom room : instance.getRooms()) {
            Location center = room.getWorldLocation();
            if (center == null || center.getWorld() == null) {
                continue;
            }

            // Rooms in another world are used only if nothing better has been found. The first
            // same-world room replaces such a choice, because bestDistanceSquared is still MAX_VALUE
            // at that point.
            if (from == null || from.getWorld() == null || !from.getWorld().equals(center.getWorld())) {
                if (best == null) {
                    best = center;
                }
                continue;
            }

            double distanceSquared = center.distanceSquared(from);
            if (distanceSquared < bestDistanceSquared) {
                bestDistanceSquared = distanceSquared;
                best = center;
            }
        }
        return best == null ? null : best.clone();
    }

    /**
     * A new list, so callers can iterate it while runs open or close; the instances in it are the
     * live objects.
     */
    public List<DungeonInstance> getActiveInstances() {
        return new ArrayList<>(activeInstances.values());
    }

    /**
     * A null id counts as enabled.
     */
    public boolean isBossGuideEnabled(UUID playerId) {
        if (playerId == null) {
            return true;
        }
        return !bossGuideDisabled.contains(playerId);
    }

    /**
     * Returns true only when the stored state actually changed.
     */
    public boolean setBossGuideEnabled(UUID playerId, boolean enabled) {
        if (playerId == null) {
            return false;
        }
        if (enabled) {
            return bossGuideDisabled.remove(playerId);
        }
        return bossGuideDisabled.add(playerId);
    }

    /**
     * Flips the setting and returns the new state: true means the guide is now on.
     */
    public boolean toggleBossGuide(UUID playerId) {
        if (playerId == null) {
            return true;
        }
        if (bossGuideDisabled.contains(playerId)) {
            bossGuideDisabled.remove(playerId);
            return true;
        }
        bossGuideDisabled.add(playerId);
        return false;
    }

    public int getQueueSize() {
        synchronized (queue) {
            return queue.size();
        }
    }

    /**
     * Precedence is live run, then generating, then queued, then none. Queue positions start at 1,
     * and while generating the total queue length is reported.
     */
    public QueueStatus getQueueStatus(UUID partyId) {
        if (partyId == null) {
            return QueueStatus.none();
        }

        DungeonInstance activeInstance = getInstanceByParty(partyId);
        if (activeInstance != null) {
            return QueueStatus.active(activeInstance.getInstanceId(), activeInstance.getTier(), activeInstance.isHardMode());
        }

        if (creatingParties.contains(partyId)) {
            return QueueStatus.generating(getQueueSize());
        }

        synchronized (queue) {
            int position = 1;
            int queueSize = queue.size();
            for (CreateRequest request : queue) {
                if (request.partyId.equals(partyId)) {
                    return QueueStatus.queued(position, queueSize, request.tier, request.hardMode);
                }
                position++;
            }
        }

        return QueueStatus.none();
    }

    /**
     * Linear scan under the queue lock, used to keep a party from queueing twice.
     */
    private boolean isPartyQueued(UUID partyId) {
        synchronized (queue) {
            for (CreateRequest request : queue) {
                if (request.partyId.equals(partyId)) {
                    return true;
                }
            }
        }
        return false;
    }

    public int getMaxActiveInstances() {
        return maxActiveInstances;
    }

    /**
     * Only live runs count, with world names compared exactly; a world whose run has already been
     * removed from the map is not an instance world here.
     */
    public boolean isInstanceWorld(String worldName) {
        if (worldName == null) {
            return false;
        }
        for (DungeonInstance instance : activeInstances.values()) {
            if (instance.getWorld() != null && worldName.equals(instance.getWorld().getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The party is looked up again by id when the request is processed, so membership changes
     * while waiting are picked up; tier and hard mode stay as requested.
     */
    private static class CreateRequest {
        private final UUID leaderId;
        private final UUID partyId;
        private final DungeonTier tier;
        private final boolean hardMode;

        private CreateRequest(UUID leaderId, UUID partyId, DungeonTier tier, boolean hardMode) {
            this.leaderId = leaderId;
            this.partyId = partyId;
            this.tier = tier;
            this.hardMode = hardMode;
        }
    }

    /**
     * waitSeconds is non-zero only for COOLDOWN, and destination is set only for SUCCESS.
     */
    public static class UnstuckResult {
        private final UnstuckStatus status;
        private final int waitSeconds;
        private final Location destination;

        public UnstuckResult(UnstuckStatus status, int waitSeconds, Location destination) {
            this.status = status;
            this.waitSeconds = waitSeconds;
            this.destination = destination;
        }

        public UnstuckStatus getStatus() {
            return status;
        }

        public int getWaitSeconds() {
            return waitSeconds;
        }

        public Location getDestination() {
            return destination;
        }
    }

    /**
     * The factories clamp counts, keeping queued positions at least 1 and sizes at least 0; tier
     * and hard mode are filled for QUEUED and ACTIVE, and the instance id only for ACTIVE.
     */
    public static class QueueStatus {
        private final QueueStage stage;
        private final int position;
        private final int queueSize;
        private final DungeonTier tier;
        private final boolean hardMode;
        private final String instanceId;

        private QueueStatus(QueueStage stage, int position, int queueSize, DungeonTier tier, boolean hardMode, String instanceId) {
            this.stage = stage;
            this.position = position;
            this.queueSize = queueSize;
            this.tier = tier;
            this.hardMode = hardMode;
            this.instanceId = instanceId;
        }

        public static QueueStatus none() {
            return new QueueStatus(QueueStage.NONE, 0, 0, null, false, null);
        }

        public static QueueStatus queued(int position, int queueSize, DungeonTier tier, boolean hardMode) {
            return new QueueStatus(QueueStage.QUEUED, Math.max(1, position), Math.max(0, queueSize), tier, hardMode, null);
        }

        public static QueueStatus generating(int queueSize) {
            return new QueueStatus(QueueStage.GENERATING, 0, Math.max(0, queueSize), null, false, null);
        }

        public static QueueStatus active(String instanceId, DungeonTier tier, boolean hardMode) {
            return new QueueStatus(QueueStage.ACTIVE, 0, 0, tier, hardMode, instanceId);
        }

        public QueueStage getStage() {
            return stage;
        }

        public int getPosition() {
            return position;
        }

        public int getQueueSize() {
            return queueSize;
        }

        public DungeonTier getTier() {
            return tier;
        }

        public boolean isHardMode() {
            return hardMode;
        }

        public String getInstanceId() {
            return instanceId;
        }
    }

    public enum QueueStage {
        NONE,
        QUEUED,
        GENERATING,
        ACTIVE
    }

    public enum UnstuckStatus {
        SUCCESS,
        NOT_IN_INSTANCE,
        COOLDOWN,
        NO_SAFE_LOCATION
    }
}
