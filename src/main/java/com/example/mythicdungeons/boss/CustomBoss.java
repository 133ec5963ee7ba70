/*
 * Runs one boss fight inside a dungeon instance. spawn places a living entity near the instance's
 * boss location, scales its health and damage from party size, tier and hard mode, tags it with
 * metadata and holds plugin chunk tickets around it. start schedules tick once per second. Each
 * tick leashes the boss, updates phase, enrage and the boss bar, prunes far minions every fourth
 * tick and calls the subclass's runBehaviour. A lost or invalid entity is reattached by UUID or,
 * after repeated failures, respawned; a dead one triggers handleDeathIfNeeded once, which hands
 * out loot and completes the instance before stop cancels the task.
 */
package com.example.mythicdungeons.boss;

import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.instance.InstanceManager;
import com.example.mythicdungeons.loot.LootManager;
import com.example.mythicdungeons.party.Party;
import com.example.mythicdungeons.party.PartySystem;
import com.example.mythicdungeons.scale.DifficultyScaler;
import com.example.mythicdungeons.util.ParticleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * Subclasses supply runBehaviour and may override onPhaseChange; they build attacks from the
 * protected helpers (cooldownReady, damagePlayersInRadius, pushPlayers, summonMinion, spawnCircle)
 * and the shared fields set by spawn.
 */
public abstract class CustomBoss {
    /**
     * Serves as the default for boss.maxHealthCap and as the second fallback attempt in
     * applyHealthSafely.
     */
    private static final double DEFAULT_SAFE_BOSS_HEALTH_CAP = 1024.0;
    /**
     * Floor applied to the scaled health and to every health attempt, so a boss never starts below
     * 20 max health.
     */
    private static final double MINIMUM_BOSS_HEALTH = 20.0;
    protected final JavaPlugin plugin;
    protected final DungeonInstance instance;
    protected final BossType bossType;
    protected final ConfigurationSection bossConfig;
    protected final DifficultyScaler difficultyScaler;
    protected final LootManager lootManager;
    protected final PartySystem partySystem;
    protected final InstanceManager instanceManager;

    protected LivingEntity entity;
    /**
     * Set by spawn from the difficulty scaler and exposed through getScaledDamage;
     * damagePlayersInRadius takes its damage as a parameter instead of reading this field.
     */
    protected double scaledDamage;
    /**
     * Always 1, 2 or 3, derived from the health fraction in updatePhase; starts at 1.
     */
    protected int phase;
    /**
     * Wall-clock milliseconds of the last successful spawn, including respawns, and the base of
     * the enrage timer.
     */
    protected long spawnedAt;
    protected String displayName;

    /**
     * Maps an ability key to the epoch millisecond at which cooldownReady will next return true
     * for it.
     */
    private final Map<String, Long> cooldowns = new HashMap<>();
    /**
     * Packed chunk coordinates (see chunkKey) of every chunk this boss holds a plugin ticket on,
     * so releaseBossChunkTickets can drop exactly those.
     */
    private final Set<Long> chunkTickets = new HashSet<>();
    /**
     * Players currently shown the boss bar, kept so updateBossBar only shows or hides on changes.
     */
    private final Set<UUID> bossBarViewers = new HashSet<>();
    private final double combatRadius;
    private final double leashRadius;
    private BukkitTask aiTask;
    /**
     * Set once by handleDeathIfNeeded; afterwards the death path is a no-op and
     * tryRecoverOrRespawn never respawns.
     */
    private boolean deadHandled = false;
    private BossBar bossBar;
    @SuppressWarnings("deprecation")
    private org.bukkit.boss.BossBar legacyBossBar = null;
    /**
     * Flips to false the first time a Paper boss bar call throws and is never reset, so from then
     * on only the Bukkit bar is used.
     */
    private boolean paperBossBarSupported = true;
    /**
     * Counts healthy ticks so far-minion pruning runs on every fourth one.
     */
    private int maintenanceTick = 0;
    /**
     * Consecutive ticks on which the entity was null or invalid; reset on any healthy tick,
     * reattach or respawn.
     */
    private int invalidTicks = 0;
    private long lastRecoveryAttempt = 0L;
    /**
     * Type passed to the last spawn call, reused when respawning.
     */
    private EntityType entityType;

    protected CustomBoss(JavaPlugin plugin, DungeonInstance instance, BossType bossType, ConfigurationSection bossConfig, DifficultyScaler difficultyScaler, LootManager lootManager, PartySystem partySystem, InstanceManager instanceManager) {
        this.plugin = plugin;
        this.instance = instance;
        this.bossType = bossType;
        this.bossConfig = bossConfig;
        this.difficultyScaler = difficultyScaler;
        this.lootManager = lootManager;
        this.partySystem = partySystem;
        this.instanceManager = instanceManager;
        // Both radii are clamped so leash always exceeds combat by at least 4 blocks; for example
        // combatRadius 42 with a configured leashRadius of 30 gives leashRadius 46.
        this.combatRadius = Math.max(12.0, plugin.getConfig().getDouble("boss.combatRadius", 42.0));
        this.leashRadius = Math.max(combatRadius + 4.0, plugin.getConfig().getDouble("boss.leashRadius", 52.0));
        this.phase = 1;
    }

    /**
     * Returns true only when a living entity was spawned, given working health and tagged; on
     * every false path it returns after removing any entity it created. Also called by
     * tryRecoverOrRespawn to replace a lost boss.
     */
    public boolean spawn(EntityType type) {
        try {
            Location location = instance.getBossLocation();
            if (location == null || location.getWorld() == null) {
                return false;
            }

            // Loads the chunk first so the block checks in resolveSpawnLocation read real terrain
            // rather than an unloaded chunk.
            preloadBossChunk(location);
            Location spawnLocation = resolveSpawnLocation(location);
            if (spawnLocation == null || spawnLocation.getWorld() == null) {
                plugin.getLogger().warning("Boss spawn location could not be resolved for instance " + instance.getInstanceId());
                return false;
            }

            this.entityType = type;
            // Clearing the old bars and tickets first keeps a respawn from leaving stale viewers
            // or leaking tickets from the previous entity.
            cleanupBossBar();
            releaseBossChunkTickets();

            Party party = partySystem.getPartyById(instance.getPartyId());
            // A missing party and an empty member list both scale as a party of one.
            int partySize = party == null ? 1 : Math.max(1, party.getMembers().size());
            Entity spawnedEntity = spawnLocation.getWorld().spawnEntity(spawnLocation, type);
            if (!(spawnedEntity instanceof LivingEntity)) {
                spawnedEntity.remove();
                plugin.getLogger().warning("Configured boss entity type is not a living entity: " + type.name());
                return false;
            }
            this.entity = (LivingEntity) spawnedEntity;

            this.displayName = bossConfig.getString("name", bossType.name());
            double baseHealth = bossConfig.getDouble("baseHealth", 1000.0);
            double baseDamage = bossConfig.getDouble("baseDamage", 10.0);

            double desiredHealth = difficultyScaler.calculateBossHealth(
                    baseHealth,
                    partySize,
                    instance.getTier(),
                    instance.isHardMode()
            );
            // Whatever the scaler returns, health is floored at MINIMUM_BOSS_HEALTH before it
            // reaches applyHealthSafely.
            double scaledHealth = Math.max(MINIMUM_BOSS_HEALTH, desiredHealth);
            this.scaledDamage = difficultyScaler.calculateDamage(
                    baseDamage,
                    partySize,
                    instance.getTier(),
                    instance.isHardMode()
            );

            AttributeInstance maxHealthAttribute = entity.getAttribute(Attribute.GENERIC_MAX_HEALTH);
            if (maxHealthAttribute == null) {
                entity.remove();
                this.entity = null;
                plugin.getLogger().warning("Boss entity is missing max health attribute: " + type.name());
                return false;
            }
            // Returns the health actually set, which may be capped below scaledHealth, or -1 when
            // every attempt threw.
            double appliedHealth = applyHealthSafely(entity, maxHealthAttribute, scaledHealth);
            if (appliedHealth <= 0.0) {
                entity.remove();
                this.entity = null;
                plugin.getLogger().warning("Boss health setup failed for " + bossType.name() + " in instance " + instance.getInstanceId());
                return false;
            }

            setEntityDisplayName(entity, displayName);
            entity.setCustomNameVisible(true);
            entity.setPersistent(true);
            entity.setRemoveWhenFarAway(false);

            // These tags are how other code can recognise the boss entity, its type and the
            // instance it belongs to.
            entity.setMetadata("md_boss", new FixedMetadataValue(plugin, true));
            entity.setMetadata("md_boss_type", new FixedMetadataValue(plugin, bossType.name()));
            entity.setMetadata("md_instance_id", new FixedMetadataValue(plugin, instance.getInstanceId()));

            // Tickets are taken around the resolved spawn point, not the configured anchor, since
            // the two can differ by up to two blocks sideways.
            keepBossAreaLoaded(spawnLocation);
            initializeBossBars(displayName, appliedHealth);
            spawnedAt = System.currentTimeMillis();
            // Storing the UUID lets tryRecoverOrRespawn find the same entity again after it
            // becomes invalid.
            instance.setBossEntityId(entity.getUniqueId());
            instance.setBossType(bossType.name());
            invalidTicks = 0;
            lastRecoveryAttempt = 0L;
            return true;
        } catch (Throwable throwable) {
            plugin.getLogger().log(Level.SEVERE, "Boss spawn failed for " + bossType.name(), throwable);
            if (this.entity != null && !this.entity.isDead()) {
                this.entity.remove();
            }
            this.entity = null;
            cleanupBossBar();
            releaseBossChunkTickets();
            return false;
        }
    }

    private void preloadBossChunk(Location location) {
        try {
            if (location == null || location.getWorld() == null) {
                return;
            }
            location.getChunk().load(true);
        } catch (Throwable throwable) {
            plugin.getLogger().fine("Failed to preload boss chunk: " + throwable.getMessage());
        }
    }

    /**
     * Scans squares of radius 0, 1 and 2 around the base block, and in each column tries heights
     * from +3 down to -3, returning the first safe block. Each radius walks its full (2r+1) by
     * (2r+1) square, so inner columns are tested again on later passes.
     */
    private Location resolveSpawnLocation(Location base) {
        if (base == null || base.getWorld() == null) {
            return null;
        }
        World world = base.getWorld();
        int originX = base.getBlockX();
        int originY = base.getBlockY();
        int originZ = base.getBlockZ();

        for (int radius = 0; radius <= 2; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    int x = originX + dx;
                    int z = originZ + dz;
                    for (int dy = 3; dy >= -3; dy--) {
                        int y = originY + dy;
                        if (isSafeBossSpawn(world, x, y, z)) {
                            // Centres the boss on the block and lifts it 0.1 so it does not clip
                            // into the floor; the configured yaw and pitch are kept.
                            return new Location(world, x + 0.5, y + 0.1, z + 0.5, base.getYaw(), base.getPitch());
                        }
                    }
                }
            }
        }

        // No safe spot nearby: carve one out at the configured location
        ensureBossSafeSpot(world, originX, originY, originZ);
        return new Location(world, originX + 0.5, originY + 0.1, originZ + 0.5, base.getYaw(), base.getPitch());
    }

    /**
     * A spot is safe when the block below is solid and the three blocks at feet, chest and head
     * height are air or passable, leaving room for a boss up to three blocks tall.
     */
    private boolean isSafeBossSpawn(World world, int x, int y, int z) {
        Block below = world.getBlockAt(x, y - 1, z);
        Block feet = world.getBlockAt(x, y, z);
        Block chest = world.getBlockAt(x, y + 1, z);
        Block head = world.getBlockAt(x, y + 2, z);
        return below.getType().isSolid()
                && (feet.getType().isAir() || feet.isPassable())
                && (chest.getType().isAir() || chest.isPassable())
                && (head.getType().isAir() || head.isPassable());
    }

    /**
     * Passing false to setType skips physics updates, so neighbouring blocks such as sand or
     * liquids are not triggered while the spot is carved.
     */
    private void ensureBossSafeSpot(World world, int x, int y, int z) {
        world.getBlockAt(x, y - 1, z).setType(Material.DEEPSLATE_BRICKS, false);
        world.getBlockAt(x, y, z).setType(Material.AIR, false);
        world.getBlockAt(x, y + 1, z).setType(Material.AIR, false);
        world.getBlockAt(x, y + 2, z).setType(Material.AIR, false);
    }

    /**
     * Clamps the request into [20, boss.maxHealthCap] and tries it, then progressively smaller
     * fallbacks, stopping at the first value where both setBaseValue and setHealth succeed. For
     * example a request of 5000 with the default cap tries 1024 first and logs a cap warning from
     * 5000 to 1024; a configured cap of 10 is raised to 20.
     */
    private double applyHealthSafely(LivingEntity spawned, AttributeInstance maxHealthAttribute, double requestedHealth) {
        double safeCap = Math.max(MINIMUM_BOSS_HEALTH, plugin.getConfig().getDouble("boss.maxHealthCap", DEFAULT_SAFE_BOSS_HEALTH_CAP));
        double defaultBase = Math.max(MINIMUM_BOSS_HEALTH, maxHealthAttribute.getBaseValue());
        double requested = Math.max(MINIMUM_BOSS_HEALTH, Math.min(requestedHealth, safeCap));

        double[] attempts = new double[]{
                requested,
                Math.min(requested, DEFAULT_SAFE_BOSS_HEALTH_CAP),
                Math.min(defaultBase, safeCap),
                Math.min(600.0, safeCap),
                Math.min(250.0, safeCap)
        };

        for (double attempt : attempts) {
            double value = Math.max(MINIMUM_BOSS_HEALTH, Math.min(attempt, safeCap));
            try {
                maxHealthAttribute.setBaseValue(value);
                // Max health is re-read after setting the base, because attribute modifiers can
                // change it; current health is clamped to it since Bukkit rejects health above the
                // maximum.
                double max = Math.max(1.0, maxHealthAttribute.getValue());
                double health = Math.min(value, max);
                spawned.setHealth(Math.max(1.0, health));
                // Compares against the unclamped request, so the warning fires whenever the cap or
                // a fallback lowered the health.
                if (value < requestedHealth) {
                    plugin.getLogger().warning("Capped boss health for " + bossType.name() + " from " + Math.round(requestedHealth) + " to " + Math.round(value) + " in instance " + instance.getInstanceId() + ".");
                }
                return health;
            } catch (Throwable throwable) {
                plugin.getLogger().fine("Boss health attempt failed (" + value + "): " + throwable.getMessage());
            }
        }
        // Sentinel for total failure; spawn treats any result at or below zero as a failed spawn.
        return -1.0;
    }

    /**
     * Cancels any existing timer so only one AI task runs; tick first fires after 20 server ticks
     * and then every 20.
     */
    public void start() {
        if (aiTask != null) {
            aiTask.cancel();
            aiTask = null;
        }
        aiTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, 20L);
    }

    /**
     * Stops the AI task and releases the bar and chunk tickets; it does not remove the entity.
     */
    public void stop() {
        if (aiTask != null) {
            aiTask.cancel();
            aiTask = null;
        }
        cleanupBossBar();
        releaseBossChunkTickets();
    }

    /**
     * A null entity and an invalid one both count toward recovery; a dead entity is handled first
     * so a killed boss triggers rewards instead of a respawn.
     */
    private void tick() {
        if (entity == null) {
            invalidTicks++;
            tryRecoverOrRespawn();
            return;
        }
        if (entity.isDead()) {
            handleDeathIfNeeded();
            stop();
            return;
        }
        if (!entity.isValid()) {
            invalidTicks++;
            tryRecoverOrRespawn();
            return;
        }
        // Only a live, valid entity resets the failure count, and only then do maintenance and
        // behaviour run.
        invalidTicks = 0;
        maintenanceTick++;
        enforceLeash();
        updatePhase();
        updateEnrage();
        updateBossBar();
        if (maintenanceTick % 4 == 0) {
            cleanupFarMinions();
        }
        runBehaviour();
    }

    /**
     * For example 550 of 1000 health is 0.55, giving phase 2; exactly 0.30 gives phase 3. Healing
     * back above a threshold lowers the phase and fires onPhaseChange again.
     */
    private void updatePhase() {
        AttributeInstance maxHealthAttribute = entity.getAttribute(Attribute.GENERIC_MAX_HEALTH);
        if (maxHealthAttribute == null || maxHealthAttribute.getValue() <= 0.0) {
            return;
        }
        double healthPercent = entity.getHealth() / maxHealthAttribute.getValue();
        int newPhase = healthPercent <= 0.30 ? 3 : healthPercent <= 0.60 ? 2 : 1;
        if (newPhase != phase) {
            phase = newPhase;
            onPhaseChange(phase);
        }
    }

    /**
     * Fires once per entity after at least 60 s (default 900 s) since spawnedAt; the md_enraged
     * metadata is the only state set here and marks it done, so a respawned entity can enrage
     * again.
     */
    private void updateEnrage() {
        int enrageSeconds = Math.max(60, plugin.getConfig().getInt("enrageTimerSeconds", 900));
        long elapsed = (System.currentTimeMillis() - spawnedAt) / 1000L;
        if (elapsed >= enrageSeconds && !entity.hasMetadata("md_enraged")) {
            entity.setMetadata("md_enraged", new FixedMetadataValue(plugin, true));
            entity.getWorld().playSound(entity.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 1.2f, 0.5f);
            for (Player player : getAlivePartyPlayers()) {
                player.sendMessage("Boss enrage activated: +50% outgoing damage.");
            }
        }
    }

    /**
     * A boss in another world is pulled straight to the anchor; one beyond leashRadius is
     * teleported near the anchor with its target cleared; a player target outside combatRadius or
     * the anchor's world is dropped so the boss does not chase.
     */
    private void enforceLeash() {
        if (entity == null || instance.getBossLocation() == null) {
            return;
        }
        Location anchor = instance.getBossLocation();
        if (!entity.getWorld().equals(anchor.getWorld())) {
            entity.teleport(anchor);
            return;
        }

        double leashSquared = leashRadius * leashRadius;
        if (entity.getLocation().distanceSquared(anchor) > leashSquared) {
            // Each offset falls in [-1, 1), scattering the reset point within about one block of
            // the anchor on x and z.
            Location reset = anchor.clone().add((Math.random() - 0.5) * 2.0, 0.0, (Math.random() - 0.5) * 2.0);
            entity.teleport(reset);
            if (entity instanceof Mob) {
                ((Mob) entity).setTarget(null);
            }
        }

        if (entity instanceof Mob) {
            Mob mob = (Mob) entity;
            if (mob.getTarget() instanceof Player) {
                Player target = (Player) mob.getTarget();
                double combatSquared = combatRadius * combatRadius;
                if (!target.getWorld().equals(anchor.getWorld())
                        || target.getLocation().distanceSquared(anchor) > combatSquared) {
                    mob.setTarget(null);
                }
            }
        }
    }

    /**
     * Refreshes progress and title on both bars, then diffs viewers: party players within
     * boss.healthBarRange (at least 8, default 45) of the boss are shown the bar once, and earlier
     * viewers who left range are hidden. For example health 412.3 of 1000 gives progress 0.4123
     * and title "Name [413/1000]".
     */
    @SuppressWarnings("deprecation")
    private void updateBossBar() {
        if (bossBar == null && legacyBossBar == null) {
            return;
        }
        if (entity == null || entity.isDead()) {
            return;
        }
        AttributeInstance maxHealthAttribute = entity.getAttribute(Attribute.GENERIC_MAX_HEALTH);
        double maxHealth = maxHealthAttribute == null
                ? Math.max(1.0, entity.getHealth())
                : Math.max(1.0, maxHealthAttribute.getValue());
        double health = Math.max(0.0, entity.getHealth());
        float progress = (float) Math.max(0.0, Math.min(1.0, health / maxHealth));
        String name = displayName == null || displayName.isBlank() ? bossType.name() : displayName;
        String bossTitle = name + " [" + (int) Math.ceil(health) + "/" + (int) Math.ceil(maxHealth) + "]";
        if (bossBar != null) {
            bossBar.progress(progress);
            bossBar.name(Component.text(bossTitle));
        }
        if (legacyBossBar != null) {
            legacyBossBar.setProgress(progress);
            legacyBossBar.setTitle(bossTitle);
        }

        double visibleRange = Math.max(8.0, plugin.getConfig().getDouble("boss.healthBarRange", 45.0));
        double visibleSquared = visibleRange * visibleRange;
        Location bossLocation = entity.getLocation();
        Set<UUID> currentlyVisible = new HashSet<>();

        for (Player player : getOnlinePartyPlayers()) {
            if (!player.getWorld().equals(entity.getWorld())) {
                continue;
            }
            if (player.getLocation().distanceSquared(bossLocation) > visibleSquared) {
                continue;
            }
            currentlyVisible.add(player.getUniqueId());
            if (bossBarViewers.contains(player.getUniqueId())) {
                continue;
            }
            showBossBar(player);
            bossBarViewers.add(player.getUniqueId());
        }

        // Viewers who went offline are still removed from the set, just without a hide call.
        Set<UUID> toHide = new HashSet<>(bossBarViewers);
        toHide.removeAll(currentlyVisible);
        for (UUID viewerId : toHide) {
            Player player = Bukkit.getPlayer(viewerId);
            if (player != null && player.isOnline()) {
                hideBossBar(player);
            }
            bossBarViewers.remove(viewerId);
        }
    }

    /**
     * Removes any living entity in the instance world tagged md_boss_minion that is farther than
     * 1.4 times leashRadius from the anchor; with leashRadius 52 that is 72.8 blocks.
     */
    private void cleanupFarMinions() {
        Location anchor = instance.getBossLocation();
        if (anchor == null || anchor.getWorld() == null || instance.getWorld() == null) {
            return;
        }
        double pruneSquared = (leashRadius * 1.4) * (leashRadius * 1.4);
        for (LivingEntity living : instance.getWorld().getLivingEntities()) {
            if (!living.hasMetadata("md_boss_minion")) {
                continue;
            }
            if (living.getLocation().distanceSquared(anchor) > pruneSquared) {
                living.remove();
            }
        }
    }

    /**
     * Reattaching by UUID is tried on every call; a respawn needs at least 3 s since the previous
     * attempt and at least four consecutive bad ticks. The timestamp is updated before the
     * tick-count check, so early calls also push the next respawn chance back.
     */
    private void tryRecoverOrRespawn() {
        if (deadHandled) {
            return;
        }
        UUID bossId = instance.getBossEntityId();
        if (bossId != null) {
            Entity found = Bukkit.getEntity(bossId);
            if (found instanceof LivingEntity) {
                LivingEntity living = (LivingEntity) found;
                if (!living.isDead() && living.isValid()) {
                    this.entity = living;
                    this.invalidTicks = 0;
                    keepBossAreaLoaded(living.getLocation());
                    return;
                }
            }
        }

        long now = System.currentTimeMillis();
        if (now - lastRecoveryAttempt < 3000L) {
            return;
        }
        lastRecoveryAttempt = now;
        if (invalidTicks < 4) {
            return;
        }

        EntityType respawnType = this.entityType != null ? this.entityType : defaultEntityType();
        if (respawnType == null) {
            return;
        }

        boolean respawned = spawn(respawnType);
        if (respawned && entity != null) {
            entity.getWorld().playSound(entity.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 1.2f, 0.8f);
            invalidTicks = 0;
            plugin.getLogger().warning("Recovered boss entity for instance " + instance.getInstanceId() + " by respawning " + respawnType.name() + ".");
        }
    }

    /**
     * Fallback used only when no type was recorded from an earlier spawn call.
     */
    private EntityType defaultEntityType() {
        return switch (bossType) {
            case FROST_QUEEN -> EntityType.STRAY;
            case STORM_HERALD -> EntityType.BLAZE;
            case NATURE_GUARDIAN -> EntityType.IRON_GOLEM;
            case SHADOW_REAPER -> EntityType.EVOKER;
            case INFERNAL_TITAN -> EntityType.WITHER_SKELETON;
            default -> EntityType.WITHER_SKELETON;
        };
    }

    /**
     * Holds tickets on the 3 by 3 chunk square around the anchor. The shift by 4 floors to the
     * chunk index, so block x -1 maps to chunk -1 and block 17 to chunk 1.
     */
    private void keepBossAreaLoaded(Location anchor) {
        if (anchor == null || anchor.getWorld() == null) {
            return;
        }
        World world = anchor.getWorld();
        int chunkX = anchor.getBlockX() >> 4;
        int chunkZ = anchor.getBlockZ() >> 4;
        int radius = 1;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                int x = chunkX + dx;
                int z = chunkZ + dz;
                long key = chunkKey(x, z);
                try {
                    world.addPluginChunkTicket(x, z, plugin);
                    // The key is recorded only after the ticket was added, so a failed add is not
                    // later released.
                    chunkTickets.add(key);
                } catch (Throwable throwable) {
                    plugin.getLogger().fine("Failed to add boss chunk ticket at " + x + "," + z + ": " + throwable.getMessage());
                }
            }
        }
    }

    /**
     * Releases tickets from the instance's current world; if that world is null the keys are
     * simply forgotten.
     */
    private void releaseBossChunkTickets() {
        World world = instance.getWorld();
        if (world == null || chunkTickets.isEmpty()) {
            chunkTickets.clear();
            return;
        }
        for (Long key : new HashSet<>(chunkTickets)) {
            // Reverses chunkKey: the cast keeps the signed high half as x, and the masked low half
            // cast to int restores negative z, so z -1 stored as 0xFFFFFFFF comes back as -1.
            int x = (int) (key >> 32);
            int z = (int) (key & 0xFFFFFFFFL);
            try {
                world.removePluginChunkTicket(x, z, plugin);
            } catch (Throwable throwable) {
                plugin.getLogger().fine("Failed to remove boss chunk ticket at " + x + "," + z + ": " + throwable.getMessage());
            }
        }
        chunkTickets.clear();
    }

    // Packs chunk x into the high 32 bits and chunk z into the low 32 bits
    private long chunkKey(int x, int z) {
        // Masking z stops sign extension of a negative z from overwriting the x bits.
        return (((long) x) << 32) | (z & 0xFFFFFFFFL);
    }

    /**
     * Called once per tick, after leash, phase, enrage and bar updates, and only while the entity
     * is alive and valid.
     */
    protected abstract void runBehaviour();

    /**
     * Default feedback for a phase change: a sound and particles at the boss, plus a chat message
     * to players in combat range.
     */
    protected void onPhaseChange(int phase) {
        entity.getWorld().playSound(entity.getLocation(), Sound.ENTITY_WITHER_AMBIENT, 1.0f, 1.2f);
        entity.getWorld().spawnParticle(Particle.EXPLOSION_LARGE, entity.getLocation().add(0.0, 1.5, 0.0), 2, 0.4, 0.4, 0.4, 0.02);
        for (Player player : getAlivePartyPlayers()) {
            player.sendMessage("Boss phase " + phase + " started.");
        }
    }

    protected void announce(List<Player> players, String message) {
        for (Player player : players) {
            player.sendMessage(message);
        }
    }

    /**
     * A summoned minion carries md_boss_minion and the run's md_instance_id, so the boss's combat
     * and targeting rules cover it, and it starts on a random player of the fight.
     */
    protected void summonMinion(Location spawn, EntityType type, List<Player> players) {
        Entity minion = spawn.getWorld().spawnEntity(spawn, type);
        minion.setMetadata("md_boss_minion", new FixedMetadataValue(plugin, true));
        minion.setMetadata("md_instance_id", new FixedMetadataValue(plugin, instance.getInstanceId()));
        if (minion instanceof Mob mob) {
            // players must be non-empty, since nextInt(0) throws.
            mob.setTarget(players.get(ThreadLocalRandom.current().nextInt(players.size())));
        }
    }

    /**
     * Returns true and re-arms the cooldown in the same call, so callers should use the ability
     * whenever it returns true. Unknown keys are ready at once. For example 10 seconds becomes 200
     * ticks for the scaler; if it returns 160, the next use is 8000 ms away.
     */
    protected boolean cooldownReady(String key, int seconds) {
        long now = System.currentTimeMillis();
        long next = cooldowns.getOrDefault(key, 0L);
        if (now < next) {
            return false;
        }
        int adjustedTicks = difficultyScaler.adjustCooldownTicks(seconds * 20, instance.getTier());
        long adjustedMs = adjustedTicks * 50L;
        cooldowns.put(key, now + adjustedMs);
        return true;
    }

    /**
     * Instance players who are online, alive, in the instance world and, when the anchor shares
     * that world, within combatRadius of it.
     */
    protected List<Player> getAlivePartyPlayers() {
        Location anchor = instance.getBossLocation();
        double combatSquared = combatRadius * combatRadius;
        List<Player> players = new ArrayList<>();
        for (Player player : getOnlineInstancePlayers()) {
            if (player == null || !player.isOnline() || player.isDead()) {
                continue;
            }
            if (!player.getWorld().equals(instance.getWorld())) {
                continue;
            }
            if (anchor != null && player.getWorld().equals(anchor.getWorld())
                    && player.getLocation().distanceSquared(anchor) > combatSquared) {
                continue;
            }
            players.add(player);
        }
        return players;
    }

    /**
     * Same list as getOnlineInstancePlayers, so dead players in range still see the boss bar.
     */
    private List<Player> getOnlinePartyPlayers() {
        return getOnlineInstancePlayers();
    }

    /**
     * Scans every online player and keeps those whose current instance has this instance's id and
     * who stand in the instance world.
     */
    private List<Player> getOnlineInstancePlayers() {
        List<Player> players = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player == null || !player.isOnline()) {
                continue;
            }
            DungeonInstance current = instanceManager.getInstanceByPlayer(player.getUniqueId());
            if (current != null
                    && current.getInstanceId().equals(instance.getInstanceId())
                    && player.getWorld().equals(instance.getWorld())) {
                players.add(player);
            }
        }
        return players;
    }

    /**
     * Uses the alive, in-range list, so only players near the fight can be hit; damage is at least
     * 1 and is attributed to the boss entity.
     */
    protected void damagePlayersInRadius(Location center, double radius, double damage) {
        double squared = radius * radius;
        for (Player player : getAlivePartyPlayers()) {
            if (player.getLocation().distanceSquared(center) <= squared) {
                player.damage(Math.max(1.0, damage), entity);
            }
        }
    }

    protected void pushPlayers(Location center, double radius, double strength) {
        double squared = radius * radius;
        for (Player player : getAlivePartyPlayers()) {
            if (player.getLocation().distanceSquared(center) <= squared) {
                double dx = player.getLocation().getX() - center.getX();
                double dz = player.getLocation().getZ() - center.getZ();
                // The fixed 0.2 y component adds a slight lift; a player standing exactly on the
                // centre gets a straight upward push at full strength.
                Vector vector = new Vector(dx, 0.2, dz).normalize().multiply(strength);
                player.setVelocity(vector);
            }
        }
    }

    /**
     * Draws a ring of particles around center through ParticleUtil, using that location's world.
     */
    protected void spawnCircle(Location center, Particle particle, double radius, int points) {
        ParticleUtil.circle(center.getWorld(), center, particle, radius, points, 0.1);
    }

    /**
     * Drops both bar references after hiding them, so updateBossBar does nothing until
     * initializeBossBars runs again.
     */
    @SuppressWarnings("deprecation")
    private void cleanupBossBar() {
        for (UUID viewer : new HashSet<>(bossBarViewers)) {
            Player player = Bukkit.getPlayer(viewer);
            if (player != null && player.isOnline()) {
                hideBossBar(player);
            }
        }
        bossBarViewers.clear();
        if (legacyBossBar != null) {
            legacyBossBar.removeAll();
        }
        legacyBossBar = null;
        bossBar = null;
    }

    @SuppressWarnings("deprecation")
    private void initializeBossBars(String configuredDisplayName, double appliedHealth) {
        bossBar = BossBar.bossBar(
                Component.text(configuredDisplayName + " [" + (int) Math.ceil(appliedHealth) + "]"),
                1.0f,
                BossBar.Color.RED,
                BossBar.Overlay.PROGRESS
        );

        try {
            legacyBossBar = Bukkit.createBossBar(
                    configuredDisplayName + " [" + (int) Math.ceil(appliedHealth) + "]",
                    BarColor.RED,
                    BarStyle.SOLID
            );
        } catch (Throwable ignored) {
            legacyBossBar = null;
        }
    }

    /**
     * Tries the Adventure bar first; the first failure switches this boss to the Bukkit bar for
     * all later viewers.
     */
    @SuppressWarnings("deprecation")
    private void showBossBar(Player player) {
        if (player == null || !player.isOnline()) {
            return;
        }
        if (paperBossBarSupported && bossBar != null) {
            try {
                player.showBossBar(bossBar);
            } catch (Throwable throwable) {
                paperBossBarSupported = false;
                plugin.getLogger().fine("Paper bossbar API unavailable, using Bukkit bossbar fallback.");
            }
        }
        if (!paperBossBarSupported && legacyBossBar != null) {
            legacyBossBar.addPlayer(player);
        }
    }

    /**
     * The Bukkit bar is cleared regardless of the flag, since a viewer may have been added to it
     * before or after the switch.
     */
    @SuppressWarnings("deprecation")
    private void hideBossBar(Player player) {
        if (player == null || !player.isOnline()) {
            return;
        }
        if (paperBossBarSupported && bossBar != null) {
            try {
                player.hideBossBar(bossBar);
            } catch (Throwable throwable) {
                paperBossBarSupported = false;
            }
        }
        if (legacyBossBar != null) {
            legacyBossBar.removePlayer(player);
        }
    }

    /**
     * Prefixes the name with &c and translates & codes, then sets it through the Adventure setter,
     * falling back to the legacy string setter if that throws.
     */
    @SuppressWarnings("deprecation")
    private void setEntityDisplayName(LivingEntity entity, String configuredDisplayName) {
        String colored = ChatColor.translateAlternateColorCodes('&', "&c" + configuredDisplayName);
        try {
            entity.customName(Component.text(colored));
        } catch (Throwable ignored) {
            entity.setCustomName(colored);
        }
    }

    /**
     * Runs only once: it releases the bar and tickets, plays effects at the entity or the anchor,
     * distributes loot when the party still exists, then completes the instance. Loot and
     * completion sit in separate try blocks, so a loot failure still completes the instance.
     */
    protected void handleDeathIfNeeded() {
        if (deadHandled) {
            return;
        }
        deadHandled = true;
        cleanupBossBar();
        releaseBossChunkTickets();
        Location location = entity == null ? instance.getBossLocation() : entity.getLocation();
        if (location != null && location.getWorld() != null) {
            location.getWorld().playSound(location, Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.5f, 1.0f);
            ParticleUtil.spiral(location.getWorld(), location.clone().add(0.0, 1.0, 0.0), Particle.TOTEM, 2.2, 4.0, 4, 80);
        }

        Party party = partySystem.getPartyById(instance.getPartyId());
        try {
            if (party != null) {
                lootManager.distributeBossLoot(instance, party);
            }
        } catch (Throwable throwable) {
            plugin.getLogger().log(Level.SEVERE, "Failed distributing boss rewards for " + instance.getInstanceId(), throwable);
        }

        try {
            instanceManager.completeInstance(instance.getInstanceId());
        } catch (Throwable throwable) {
            plugin.getLogger().log(Level.SEVERE, "Failed completing dungeon instance " + instance.getInstanceId(), throwable);
        }
    }

    public LivingEntity getEntity() {
        return entity;
    }

    public BossType getBossType() {
        return bossType;
    }

    public double getScaledDamage() {
        return scaledDamage;
    }
}
