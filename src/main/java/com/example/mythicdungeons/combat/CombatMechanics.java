/*
 * Applies dungeon combat rules to the Bukkit damage, healing and death events passed in, always
 * looking up the player's current run through InstanceManager first. Attacker bonuses for
 * sneaking, backstabbing and weapon-versus-mob matches multiply together and are added to the
 * run's combat stats. Incoming hits on a player can be cancelled when the player is far from the
 * boss, boosted when the damager is enraged, or turned into a downed state by PartySystem instead
 * of a death. Deaths remove a share of tokens through DataStorage, and all tuning values come from
 * the plugin config on construction and on each reloadConfig call.
 */
package com.example.mythicdungeons.combat;

import com.example.mythicdungeons.data.DataStorage;
import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.instance.InstanceManager;
import com.example.mythicdungeons.party.PartySystem;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.Vector;

public class CombatMechanics {

    private final JavaPlugin plugin;
    private final InstanceManager instanceManager;
    private final PartySystem partySystem;
    private final DataStorage dataStorage;

    /**
     * Extra-damage fractions applied as a factor of one plus the value, so 0.25 means a quarter
     * more damage.
     */
    private double criticalSneakBonus;
    private double backstabBonus;
    private double elementalWeaknessBonus;
    /**
     * Share of the player's token balance removed on each death inside a run.
     */
    private double deathPenaltyPercent;

    public CombatMechanics(JavaPlugin plugin,
                           InstanceManager instanceManager,
                           PartySystem partySystem,
                           DataStorage dataStorage) {
        this.plugin = plugin;
        this.instanceManager = instanceManager;
        this.partySystem = partySystem;
        this.dataStorage = dataStorage;
        reloadConfig();
    }

    /**
     * Missing keys fall back to the defaults given here; the boss combat radius is not cached and
     * is read from config on every hit instead.
     */
    public void reloadConfig() {
        FileConfiguration config = plugin.getConfig();
        this.criticalSneakBonus = config.getDouble("combat.criticalSneakBonus", 0.25D);
        this.backstabBonus = config.getDouble("combat.backstabBonus", 0.50D);
        this.elementalWeaknessBonus = config.getDouble("combat.elementalWeaknessBonus", 0.35D);
        this.deathPenaltyPercent = config.getDouble("combat.deathTokenPenaltyPercent", 0.10D);
    }

    /**
     * Two independent branches: the first boosts a player's melee hit, the second guards a player
     * being hit, so in a fight between players both can apply to one event. The attacker branch
     * tests the raw damager, so an arrow shot by a player gets no bonus, while the victim branch
     * uses the resolved shooter so a skeleton's arrow counts as coming from the skeleton.
     */
    public void handleDamageByEntity(EntityDamageByEntityEvent event) {
        if (event == null || event.isCancelled()) {
            return;
        }

        Entity rawDamager = event.getDamager();
        Entity resolvedDamager = resolveSourceDamager(rawDamager);
        Entity entity = event.getEntity();

        if (rawDamager instanceof Player player && entity instanceof LivingEntity living) {
            DungeonInstance instance = instanceManager.getInstanceByPlayer(player.getUniqueId());
            // An attacker outside a run, or outside its world, gets no bonus, but the victim
            // branch below still runs.
            if (instance != null && entity.getWorld().equals(instance.getWorld())) {
                // Bonuses stack by multiplication: with defaults, a sneaking backstab with a
                // matching weapon turns 10 damage into 10 × 1.25 × 1.5 × 1.35 = 25.3125.
                double damage = event.getDamage();
                if (player.isSneaking()) {
                    damage *= 1.0D + criticalSneakBonus;
                }
                if (isBackstab(player, living)) {
                    damage *= 1.0D + backstabBonus;
                }
                if (hasElementalWeaknessBonus(player.getInventory().getItemInMainHand(), living)) {
                    damage *= 1.0D + elementalWeaknessBonus;
                }

                event.setDamage(damage);
                // Stats record the boosted base damage, not the damage left after armor.
                instance.getCombatStats(player.getUniqueId()).addDamageDealt(damage);
            }
        }

        if (entity instanceof Player player) {
            DungeonInstance instance = instanceManager.getInstanceByPlayer(player.getUniqueId());
            if (instance == null || !resolvedDamager.getWorld().equals(instance.getWorld())) {
                return;
            }

            // Boss and minion hits are ignored on players outside the combat radius around the
            // boss spot, and the mob drops its target. The radius has a floor of 12 and is
            // compared squared, so a configured 5 still means 12 blocks, or 144 squared.
            if (resolvedDamager.hasMetadata("md_boss") || resolvedDamager.hasMetadata("md_boss_minion")) {
                Location bossLoc = instance.getBossLocation();
                if (bossLoc != null && bossLoc.getWorld() != null && bossLoc.getWorld().equals(player.getWorld())) {
                    double combatRadius = Math.max(12.0D, plugin.getConfig().getDouble("boss.combatRadius", 42.0D));
                    if (player.getLocation().distanceSquared(bossLoc) > (combatRadius * combatRadius)) {
                        event.setCancelled(true);
                        if (resolvedDamager instanceof Mob mob) {
                            mob.setTarget(null);
                        }
                        return;
                    }
                }
            }

            // Applied before the final-damage check below so the downed test sees the enraged
            // damage.
            if (resolvedDamager.hasMetadata("md_enraged")) {
                event.setDamage(event.getDamage() * 1.5D);
            }

            // Final damage includes armor and other reductions; markDowned is only called when
            // that hit would kill, and only a true result cancels the hit, otherwise the player
            // dies normally.
            double nextHealth = player.getHealth() - event.getFinalDamage();
            if (nextHealth <= 0.0D && partySystem.markDowned(player, instance.getInstanceId())) {
                event.setCancelled(true);
                player.setHealth(Math.max(1.0D, player.getHealth()));
            }
        }
    }

    /**
     * Counts every health regain of a player in a run, whatever the cause or the world they are
     * in.
     */
    public void handleRegain(EntityRegainHealthEvent event) {
        if (event == null || event.isCancelled()) {
            return;
        }

        Entity entity = event.getEntity();
        if (!(entity instanceof Player player)) {
            return;
        }

        DungeonInstance instance = instanceManager.getInstanceByPlayer(player.getUniqueId());
        if (instance == null) {
            return;
        }

        instance.getCombatStats(player.getUniqueId()).addHealingDone(event.getAmount());
    }

    public void handleDeath(PlayerDeathEvent event) {
        Player player = event.getPlayer();
        if (player == null) {
            return;
        }

        DungeonInstance instance = instanceManager.getInstanceByPlayer(player.getUniqueId());
        if (instance == null) {
            return;
        }

        instance.incrementDeathCount();
        instance.getCombatStats(player.getUniqueId()).incrementDeaths();

        int tokens = dataStorage.getTokens(player.getUniqueId());
        // Floors the penalty: 95 tokens at 0.10 gives 9.5 and so 9; with the default, a player
        // holding under 10 tokens loses nothing and gets no message.
        int penalty = (int) Math.floor(tokens * deathPenaltyPercent);
        if (penalty > 0) {
            dataStorage.removeTokens(player.getUniqueId(), penalty);
            player.sendMessage(ChatColor.RED + "Death penalty: lost " + penalty + " Dungeon Tokens.");
        }
    }

    /**
     * Maps a projectile to the entity that fired it; a projectile with no shooter or a non-entity
     * source, such as a block, stays as the damager.
     */
    private Entity resolveSourceDamager(Entity damager) {
        if (damager instanceof Projectile projectile) {
            ProjectileSource shooter = projectile.getShooter();
            if (shooter instanceof Entity shooterEntity) {
                return shooterEntity;
            }
        }
        return damager;
    }

    private boolean isBackstab(Player attacker, LivingEntity target) {
        Location targetLoc = target.getLocation();
        // The vector from target to attacker is compared with the target's facing; a dot below
        // -0.55 means the attacker sits more than about 123 degrees away from where the target
        // looks.
        Vector toAttacker = attacker.getLocation().toVector().subtract(targetLoc.toVector()).normalize();
        Vector targetDirection = targetLoc.getDirection().normalize();
        double dot = targetDirection.dot(toAttacker);
        // The attacker is behind the target when the target faces away from them
        return dot < -0.55D;
    }

    /**
     * Matching is by substring of the enum names and the first matching mob group wins, so
     * SNOW_GOLEM falls in the cold group, not the golem one, and a PICKAXE counts as an AXE
     * against an IRON_GOLEM. An empty hand is AIR and matches nothing.
     */
    private boolean hasElementalWeaknessBonus(ItemStack weapon, LivingEntity target) {
        if (weapon == null) {
            return false;
        }

        String entityType = target.getType().name();
        String weaponType = weapon.getType().name();

        if (entityType.contains("BLAZE") || entityType.contains("WITHER") || entityType.contains("MAGMA")) {
            return weaponType.contains("TRIDENT") || weaponType.contains("SNOW");
        }
        if (entityType.contains("STRAY") || entityType.contains("SNOW") || entityType.contains("ICE")) {
            return weaponType.contains("BLAZE") || weaponType.contains("FIRE");
        }
        if (entityType.contains("EVOKER") || entityType.contains("ENDERMAN")) {
            return weaponType.contains("SMITE") || weaponType.contains("GOLD");
        }
        if (entityType.contains("GOLEM") || entityType.contains("SLIME")) {
            return weaponType.contains("AXE") || weaponType.contains("NETHERITE");
        }

        return false;
    }

    /**
     * Sets health to 70 percent of the max-health attribute, or of 20 when the attribute is
     * absent, with a floor of 1; a max of 20 gives 14.
     */
    public void applyRespawnCompensation(Player player) {
        if (player == null) {
            return;
        }

        AttributeInstance maxHealthAttribute = player.getAttribute(Attribute.GENERIC_MAX_HEALTH);
        double baseMax = maxHealthAttribute == null ? 20.0D : maxHealthAttribute.getValue();
        double target = Math.max(1.0D, Math.min(baseMax, baseMax * 0.70D));
        player.setHealth(target);
    }
}
