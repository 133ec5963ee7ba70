/*
 * Spawns, tracks and tears down custom bosses for dungeon instances, building each one from a
 * bosses.yml section or from built-in defaults. spawnBossForInstance walks a shuffled candidate
 * list for the instance tier and scales the chosen section by the instance's boss multipliers. It
 * then builds the matching CustomBoss subclass, spawns and starts it, and records it in two maps:
 * activeBosses keyed by entity UUID and instanceBosses keyed by instance id. Death and damage
 * events come in through handleEntityDeath and handleDamageReflection, and the death handler drops
 * the boss from both maps before letting it finish.
 */
package com.example.mythicdungeons.boss;

import com.example.mythicdungeons.dungeon.DungeonTier;
import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.instance.InstanceManager;
import com.example.mythicdungeons.loot.LootManager;
import com.example.mythicdungeons.party.PartySystem;
import com.example.mythicdungeons.scale.DifficultyScaler;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemoryConfiguration;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class BossManager {
    private final JavaPlugin plugin;
    private final DifficultyScaler difficultyScaler;
    private final LootManager lootManager;
    private final PartySystem partySystem;
    private final InstanceManager instanceManager;
    /**
     * Every started boss is keyed here by its entity UUID, including test bosses, which get no
     * instanceBosses entry.
     */
    private final Map<UUID, CustomBoss> activeBosses;
    /**
     * At most one boss per instance id; a respawn replaces the entry.
     */
    private final Map<String, CustomBoss> instanceBosses;
    /**
     * Type of the last successful spawn per tier, read by selectBossCandidatesForTier to push that
     * type to the back of the next list.
     */
    private final Map<DungeonTier, BossType> lastBossByTier;
    private final Random random;

    /**
     * Set only when a load succeeds, so a failed reload keeps the previous config; if the first
     * load fails it stays null and getBossSection returns null for every type.
     */
    private FileConfiguration bossesConfig;

    public BossManager(JavaPlugin plugin, DifficultyScaler difficultyScaler, LootManager lootManager, PartySystem partySystem, InstanceManager instanceManager) {
        this.plugin = plugin;
        this.difficultyScaler = difficultyScaler;
        this.lootManager = lootManager;
        this.partySystem = partySystem;
        this.instanceManager = instanceManager;
        this.activeBosses = new HashMap<>();
        this.instanceBosses = new HashMap<>();
        this.lastBossByTier = new EnumMap<>(DungeonTier.class);
        this.random = new Random();
        // Loading here means the config is ready before the first spawn call.
        reload();
    }

    public void reload() {
        try {
            File file = new File(plugin.getDataFolder(), "bosses.yml");
            if (!file.exists()) {
                // The false flag keeps an existing file from being replaced; the bundled default
                // is copied only when the file is missing.
                plugin.saveResource("bosses.yml", false);
            }
            bossesConfig = YamlConfiguration.loadConfiguration(file);
        } catch (Exception ex) {
            plugin.getLogger().log(Level.SEVERE, "Failed to load bosses.yml", ex);
        }
    }

    /**
     * Returns the instance's live boss if it has one, otherwise the first candidate that spawns;
     * null only for a null instance or when every candidate and the emergency fallback fail.
     */
    public CustomBoss spawnBossForInstance(DungeonInstance instance) {
        if (instance == null) {
            return null;
        }

        CustomBoss existing = instanceBosses.get(instance.getInstanceId());
        // A boss counts as live only when its entity is non-null, valid and not dead; anything
        // else is a stale mapping that gets replaced.
        if (existing != null && existing.getEntity() != null && existing.getEntity().isValid() && !existing.getEntity().isDead()) {
            return existing;
        }
        // The stale boss is stopped and dropped first, so its tasks don't run beside the new one.
        if (existing != null) {
            existing.stop();
            // Removing by value finds the entry without needing its UUID key, which may no longer
            // match the stale boss's entity.
            activeBosses.values().remove(existing);
        }

        List<BossType> candidates = selectBossCandidatesForTier(instance.getTier());
        for (BossType type : candidates) {
            try {
                ConfigurationSection section = getBossSection(type);
                if (section == null) {
                    plugin.getLogger().warning("Missing boss config for " + type.name() + ", using fallback defaults.");
                    // A missing section is not fatal; the type still spawns with the four default
                    // keys.
                    section = createFallbackBossSection(type);
                }
                ConfigurationSection scaledSection = applyRunModifierScaling(instance, section);

                // Both a null from createBoss and a failed spawn fall through to the next
                // candidate.
                CustomBoss candidate = createBoss(type, instance, scaledSection);
                if (candidate == null) {
                    continue;
                }
                EntityType entityType = resolveEntityType(scaledSection.getString("entityType", defaultEntityType(type).name()), type);
                if (!candidate.spawn(entityType)) {
                    continue;
                }

                candidate.start();
                activeBosses.put(candidate.getEntity().getUniqueId(), candidate);
                instanceBosses.put(instance.getInstanceId(), candidate);
                // The tier rotation is updated only after a successful spawn, so a type that keeps
                // failing does not count as used.
                lastBossByTier.put(instance.getTier(), type);

                Location loc = candidate.getEntity().getLocation();
                loc.getWorld().spawnParticle(Particle.LAVA, loc, 50, 2, 2, 2, 0.1);
                loc.getWorld().playSound(loc, Sound.ENTITY_WITHER_SPAWN, 1.0f, 1.0f);
                return candidate;
            } catch (Throwable throwable) {
                // Catching Throwable keeps one broken boss class from aborting the loop; the next
                // candidate is still tried.
                plugin.getLogger().log(Level.SEVERE, "Boss candidate failed during spawn: " + type.name() + " in instance " + instance.getInstanceId(), throwable);
            }
        }

        // Last-resort fallback when every candidate failed to spawn.
        try {
            // This path ignores bosses.yml and run modifier scaling, and always spawns a
            // WITHER_SKELETON.
            BossType fallbackType = BossType.INFERNAL_TITAN;
            ConfigurationSection fallbackSection = createFallbackBossSection(fallbackType);
            CustomBoss fallbackBoss = createBoss(fallbackType, instance, fallbackSection);
            if (fallbackBoss != null && fallbackBoss.spawn(EntityType.WITHER_SKELETON)) {
                fallbackBoss.start();
                activeBosses.put(fallbackBoss.getEntity().getUniqueId(), fallbackBoss);
                instanceBosses.put(instance.getInstanceId(), fallbackBoss);
                lastBossByTier.put(instance.getTier(), fallbackType);

                Location loc = fallbackBoss.getEntity().getLocation();
                loc.getWorld().spawnParticle(Particle.LAVA, loc, 50, 2, 2, 2, 0.1);
                loc.getWorld().playSound(loc, Sound.ENTITY_WITHER_SPAWN, 1.0f, 1.0f);
                plugin.getLogger().warning("Emergency boss fallback spawned for instance " + instance.getInstanceId() + ".");
                return fallbackBoss;
            }
        } catch (Throwable throwable) {
            plugin.getLogger().log(Level.SEVERE, "Emergency boss spawn fallback failed for instance " + instance.getInstanceId(), throwable);
        }

        plugin.getLogger().warning("Failed to spawn any configured boss for instance " + instance.getInstanceId());
        return null;
    }

    /**
     * Spawns the given type into the player's current instance, but only when a configured section
     * exists (no fallback), without run modifier scaling, and registered only in activeBosses, so
     * getBossForInstance never returns it and spawnBossForInstance can still add the instance's
     * regular boss.
     */
    public boolean spawnTestBoss(Player player, BossType type) {
        if (player == null) {
            return false;
        }
        DungeonInstance instance = instanceManager.getInstanceByPlayer(player.getUniqueId());
        if (instance == null) {
            return false;
        }
        ConfigurationSection section = getBossSection(type);
        if (section == null) {
            return false;
        }
        CustomBoss boss = createBoss(type, instance, section);
        if (boss == null) {
            return false;
        }
        String entityTypeName = section.getString("entityType", defaultEntityType(type).name());
        EntityType entityType = resolveEntityType(entityTypeName, type);
        if (!boss.spawn(entityType)) {
            return false;
        }
        boss.start();
        activeBosses.put(boss.getEntity().getUniqueId(), boss);
        return true;
    }

    /**
     * Any type without a case yields null, which spawnBossForInstance treats as a failed
     * candidate.
     */
    private CustomBoss createBoss(BossType type, DungeonInstance instance, ConfigurationSection section) {
        switch (type) {
            case INFERNAL_TITAN:
                return new InfernalTitanBoss(plugin, instance, section, difficultyScaler, lootManager, partySystem, instanceManager);
            case FROST_QUEEN:
                return new FrostQueenBoss(plugin, instance, section, difficultyScaler, lootManager, partySystem, instanceManager);
            case SHADOW_REAPER:
                return new ShadowReaperBoss(plugin, instance, section, difficultyScaler, lootManager, partySystem, instanceManager);
            case STORM_HERALD:
                return new StormHeraldBoss(plugin, instance, section, difficultyScaler, lootManager, partySystem, instanceManager);
            case NATURE_GUARDIAN:
                return new NatureGuardianBoss(plugin, instance, section, difficultyScaler, lootManager, partySystem, instanceManager);
            default:
                return null;
        }
    }

    /**
     * The UUID lookup handles the usual case; the scan finds a boss stored under a key that no
     * longer matches its current entity's UUID.
     */
    public void handleEntityDeath(EntityDeathEvent event) {
        LivingEntity entity = event.getEntity();
        CustomBoss boss = activeBosses.remove(entity.getUniqueId());
        if (boss == null) {
            UUID staleKey = null;
            for (Map.Entry<UUID, CustomBoss> entry : activeBosses.entrySet()) {
                CustomBoss candidate = entry.getValue();
                if (candidate == null) {
                    continue;
                }
                LivingEntity currentEntity = candidate.getEntity();
                if (currentEntity == null) {
                    continue;
                }
                if (entity.getUniqueId().equals(currentEntity.getUniqueId())) {
                    boss = candidate;
                    staleKey = entry.getKey();
                    break;
                }
            }
            if (staleKey != null) {
                activeBosses.remove(staleKey);
            }
        }
        if (boss != null) {
            // Unregister from its instance and let the boss finish its own death handling.
            CustomBoss resolvedBoss = boss;
            // Matching by identity drops every instance entry that points at this boss.
            instanceBosses.entrySet().removeIf(entry -> entry.getValue() == resolvedBoss);
            // Death handling runs after the boss has left both maps, so lookups made during it no
            // longer find the boss, and stop runs last.
            resolvedBoss.handleDeathIfNeeded();
            resolvedBoss.stop();
        }
    }

    public void handleDamageReflection(EntityDamageByEntityEvent event) {
        Entity victim = event.getEntity();
        // Only player damagers count; for a shot arrow the damager is the projectile, so ranged
        // hits trigger neither reflection nor thorns.
        if (!(victim instanceof LivingEntity living)) {
            return;
        }
        Entity damagerEntity = event.getDamager();
        if (!(damagerEntity instanceof Player attacker)) {
            return;
        }

        if (living.hasMetadata("md_reflect")) {
            double percent = 0.2;
            if (living.hasMetadata("md_reflect_percent")) {
                // Only the first metadata value is read, so if several plugins set this key the
                // rest are ignored.
                percent = living.getMetadata("md_reflect_percent").get(0).asDouble();
            }
            // With no percent metadata and 30 final damage, reflected is max(1.0, 30 × 0.2) = 6.0;
            // a 3-damage hit gives 0.6, raised to the 1.0 floor.
            double reflected = Math.max(1.0, event.getFinalDamage() * percent);
            // The boss is passed as the source, so any damage event this raises has the boss, not
            // a player, as damager and does not reflect again.
            attacker.damage(reflected, living);
            attacker.sendMessage("Electric Shield reflected " + String.format("%.1f", reflected) + " damage.");
        }

        if (living.hasMetadata("md_thorns")) {
            double thornsDamage = 3.0;
            if (living.hasMetadata("md_thorns_damage")) {
                thornsDamage = living.getMetadata("md_thorns_damage").get(0).asDouble();
            }
            // Thorns is a flat amount, 3.0 unless overridden, independent of the hit, and stacks
            // with reflection when both keys are set.
            attacker.damage(thornsDamage, living);
        }
    }

    public CustomBoss getBossByEntity(UUID entityId) {
        // A plain key lookup with no liveness check, unlike getBossForInstance.
        return activeBosses.get(entityId);
    }

    public List<CustomBoss> getActiveBosses() {
        // A copy, so callers such as clearBosses can iterate while the maps change.
        return new ArrayList<>(activeBosses.values());
    }

    /**
     * Besides looking up, this prunes: a boss whose entity is null, invalid or dead is removed
     * from both maps and null is returned.
     */
    public CustomBoss getBossForInstance(String instanceId) {
        if (instanceId == null || instanceId.isBlank()) {
            return null;
        }
        CustomBoss boss = instanceBosses.get(instanceId);
        if (boss == null) {
            return null;
        }
        LivingEntity entity = boss.getEntity();
        if (entity == null || !entity.isValid() || entity.isDead()) {
            instanceBosses.remove(instanceId);
            if (entity != null) {
                activeBosses.remove(entity.getUniqueId());
            }
            return null;
        }
        return boss;
    }

    /**
     * Only forgets the mapping; the boss is not stopped and its entity stays in the world.
     */
    public void unregisterBossForInstance(String instanceId) {
        if (instanceId == null || instanceId.isBlank()) {
            return;
        }
        CustomBoss boss = instanceBosses.remove(instanceId);
        if (boss == null) {
            return;
        }
        LivingEntity entity = boss.getEntity();
        if (entity != null) {
            activeBosses.remove(entity.getUniqueId());
        }
    }

    public void clearBosses() {
        // Each boss is stopped before its entity is removed, and dead entities are left alone.
        for (CustomBoss boss : getActiveBosses()) {
            boss.stop();
            if (boss.getEntity() != null && !boss.getEntity().isDead()) {
                boss.getEntity().remove();
            }
        }
        activeBosses.clear();
        instanceBosses.clear();
    }

    /**
     * Returns every BossType, in an order that spawnBossForInstance tries one by one.
     */
    private List<BossType> selectBossCandidatesForTier(DungeonTier tier) {
        List<BossType> candidates = new ArrayList<>(List.of(BossType.values()));
        Collections.shuffle(candidates, random);

        // Prefer the boss matching the tier level, then the rest of the shuffled pool.
        BossType preferred = BossType.values()[(Math.max(1, tier.getLevel()) - 1) % BossType.values().length];
        // The preferred index is (level − 1) mod the type count; if there were five types, level 7
        // gives index 1, the second declared type, and levels of 0 or below act as level 1.
        if (candidates.remove(preferred)) {
            candidates.add(0, preferred);
        }

        // Move the boss last used for this tier to the end.
        BossType last = lastBossByTier.get(tier);
        // When the last type is also the preferred one, this step runs later and wins, so it ends
        // up last; with a single type nothing moves.
        if (last != null && candidates.size() > 1) {
            candidates.remove(last);
            candidates.add(last);
        }
        return candidates;
    }

    private ConfigurationSection getBossSection(BossType type) {
        if (bossesConfig == null) {
            return null;
        }
        // The enum-name key is tried before the lower-case one, so either spelling works and the
        // upper-case section wins if both exist.
        ConfigurationSection section = bossesConfig.getConfigurationSection("bosses." + type.name());
        if (section != null) {
            return section;
        }
        return bossesConfig.getConfigurationSection("bosses." + type.name().toLowerCase(Locale.ROOT));
    }

    private ConfigurationSection createFallbackBossSection(BossType type) {
        // Holds only name, entityType, baseHealth and baseDamage; any other key a boss reads is
        // absent here.
        MemoryConfiguration section = new MemoryConfiguration();
        section.set("name", fallbackBossName(type));
        section.set("entityType", defaultEntityType(type).name());
        section.set("baseHealth", fallbackBaseHealth(type));
        section.set("baseDamage", fallbackBaseDamage(type));
        return section;
    }

    /**
     * The original is returned untouched when both multipliers are at most 1.0001, so a multiplier
     * below 1 is applied only when the other one is above that threshold.
     */
    private ConfigurationSection applyRunModifierScaling(DungeonInstance instance, ConfigurationSection original) {
        if (instance == null || original == null) {
            return original;
        }
        if (instance.getBossHealthMultiplier() <= 1.0001 && instance.getBossDamageMultiplier() <= 1.0001) {
            return original;
        }

        MemoryConfiguration copy = new MemoryConfiguration();
        // getKeys(true) lists nested paths too; sections are skipped because setting each leaf
        // under its full dotted path rebuilds them in the copy.
        for (String key : original.getKeys(true)) {
            if (original.isConfigurationSection(key)) {
                continue;
            }
            copy.set(key, original.get(key));
        }

        // Missing values use the INFERNAL_TITAN defaults whatever the type; with no baseHealth and
        // a health multiplier of 1.5, the copy gets 800 × 1.5 = 1200.
        double baseHealth = original.getDouble("baseHealth", fallbackBaseHealth(BossType.INFERNAL_TITAN));
        double baseDamage = original.getDouble("baseDamage", fallbackBaseDamage(BossType.INFERNAL_TITAN));
        copy.set("baseHealth", baseHealth * instance.getBossHealthMultiplier());
        copy.set("baseDamage", baseDamage * instance.getBossDamageMultiplier());

        String name = original.getString("name", "Boss");
        // Only the health multiplier adds the prefix; a damage-only boost keeps the configured
        // name.
        if (instance.getBossHealthMultiplier() > 1.0001) {
            copy.set("name", "Titanic " + name);
        }
        return copy;
    }

    private String fallbackBossName(BossType type) {
        switch (type) {
            case INFERNAL_TITAN -> { return "Infernal Titan"; }
            case FROST_QUEEN -> { return "Frost Queen"; }
            case SHADOW_REAPER -> { return "Shadow Reaper"; }
            case STORM_HERALD -> { return "Storm Herald"; }
            case NATURE_GUARDIAN -> { return "Nature Guardian"; }
            default -> { return type.name(); }
        }
    }

    /**
     * Also read by applyRunModifierScaling, for INFERNAL_TITAN only, when a section lacks
     * baseHealth.
     */
    private double fallbackBaseHealth(BossType type) {
        switch (type) {
            case INFERNAL_TITAN -> { return 800.0; }
            case FROST_QUEEN -> { return 760.0; }
            case SHADOW_REAPER -> { return 780.0; }
            case STORM_HERALD -> { return 790.0; }
            case NATURE_GUARDIAN -> { return 840.0; }
            default -> { return 800.0; }
        }
    }

    private double fallbackBaseDamage(BossType type) {
        switch (type) {
            case INFERNAL_TITAN -> { return 13.0; }
            case FROST_QUEEN -> { return 11.5; }
            case SHADOW_REAPER -> { return 12.0; }
            case STORM_HERALD -> { return 12.5; }
            case NATURE_GUARDIAN -> { return 14.0; }
            default -> { return 13.0; }
        }
    }

    /**
     * Used both as the entityType written into sections without that key and as the fallback in
     * resolveEntityType.
     */
    private EntityType defaultEntityType(BossType type) {
        switch (type) {
            case INFERNAL_TITAN -> { return EntityType.WITHER_SKELETON; }
            case FROST_QUEEN -> { return EntityType.STRAY; }
            case SHADOW_REAPER -> { return EntityType.EVOKER; }
            case STORM_HERALD -> { return EntityType.BLAZE; }
            case NATURE_GUARDIAN -> { return EntityType.IRON_GOLEM; }
            default -> { return EntityType.WITHER_SKELETON; }
        }
    }

    /**
     * Matching ignores case and surrounding spaces, so " stray " resolves to STRAY; blank, UNKNOWN
     * and unrecognized names all give the type's default, and only unrecognized names are logged.
     */
    private EntityType resolveEntityType(String configuredType, BossType bossType) {
        EntityType fallback = defaultEntityType(bossType);
        if (configuredType == null || configuredType.isBlank()) {
            return fallback;
        }
        try {
            EntityType parsed = EntityType.valueOf(configuredType.trim().toUpperCase(Locale.ROOT));
            return parsed == EntityType.UNKNOWN ? fallback : parsed;
        } catch (IllegalArgumentException ex) {
            plugin.getLogger().warning(
                    "Invalid boss entity type '" + configuredType + "' for " + bossType.name()
                            + ". Using fallback " + fallback.name() + "."
            );
            return fallback;
        }
    }
}
