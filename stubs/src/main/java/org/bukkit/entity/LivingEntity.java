// Stand-in of the Paper server API for running the plug-in here; not the real server.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** An entity with health, a max-health attribute and potion effects. */
public class LivingEntity extends Entity {
    private final AttributeInstance maxHealth;
    private final Map<PotionEffectType, PotionEffect> effects = new ConcurrentHashMap<>();
    private final Map<PotionEffectType, Long> effectEnds = new ConcurrentHashMap<>();
    private double health;
    private boolean dead;
    private boolean removeWhenFarAway = true;

    public LivingEntity(EntityType type, Location location, UUID uniqueId, double maxHealth) {
        super(type, location, uniqueId);
        this.maxHealth = new AttributeInstance(Attribute.GENERIC_MAX_HEALTH, maxHealth);
        this.health = maxHealth;
    }

    public double getHealth() {
        return health;
    }

    /** Health above the max is refused as the real server does; zero kills. */
    public void setHealth(double health) {
        if (health < 0 || health > getMaxHealth() + 1.0E-6) {
            throw new IllegalArgumentException("Health must be between 0 and " + getMaxHealth() + "(" + health + ")");
        }
        this.health = Math.min(health, getMaxHealth());
        if (this.health <= 0 && !dead) {
            die();
        }
    }

    public double getMaxHealth() {
        return maxHealth.getValue();
    }

    public AttributeInstance getAttribute(Attribute attribute) {
        // Every attribute but max health gives null here, while a real living entity also has
        // others, such as movement speed.
        return attribute == Attribute.GENERIC_MAX_HEALTH ? maxHealth : null;
    }

    public void damage(double amount) {
        // No event is fired for damage without a source here; the server fires an
        // EntityDamageEvent that plug-ins can cancel.
        damage(amount, null);
    }

    /** With a source, an EntityDamageByEntityEvent decides the damage first. */
    public void damage(double amount, Entity source) {
        if (dead || isDead()) {
            return;
        }
        double finalDamage = amount;
        if (source != null) {
            EntityDamageByEntityEvent event = Bukkit.getPluginManager().callEvent(new EntityDamageByEntityEvent(source, this, amount));
            if (event.isCancelled()) {
                return;
            }
            finalDamage = event.getFinalDamage();
        }
        if (dead || isDead()) {
            return;
        }
        health = Math.max(0.0D, health - Math.max(0.0D, finalDamage));
        if (health <= 0.0D) {
            die();
        }
    }

    /** Heals through an EntityRegainHealthEvent, as natural and potion healing do. */
    public void heal(double amount) {
        EntityRegainHealthEvent event = Bukkit.getPluginManager().callEvent(new EntityRegainHealthEvent(this, amount));
        if (!event.isCancelled() && !dead) {
            health = Math.min(getMaxHealth(), health + event.getAmount());
        }
    }

    protected void die() {
        dead = true;
        health = 0.0D;
        Bukkit.getPluginManager().callEvent(new EntityDeathEvent(this));
        // The entity leaves the world at once here; on a server a dead mob stays for its death
        // animation first.
        remove();
    }

    void markDead(boolean dead) {
        this.dead = dead;
    }

    @Override
    public boolean isDead() {
        return dead || super.isDead();
    }

    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        effectEnds.put(effect.getType(), Bukkit.getScheduler().getCurrentTick() + effect.getDuration());
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
        effectEnds.remove(type);
    }

    public PotionEffect getPotionEffect(PotionEffectType type) {
        Long end = effectEnds.get(type);
        if (end == null || end < Bukkit.getScheduler().getCurrentTick()) {
            return null;
        }
        return effects.get(type);
    }

    public boolean hasPotionEffect(PotionEffectType type) {
        return getPotionEffect(type) != null;
    }

    public Collection<PotionEffect> getActivePotionEffects() {
        List<PotionEffect> result = new ArrayList<>();
        for (PotionEffectType type : effects.keySet()) {
            PotionEffect effect = getPotionEffect(type);
            if (effect != null) {
                result.add(effect);
            }
        }
        return result;
    }

    public void setRemoveWhenFarAway(boolean remove) {
        this.removeWhenFarAway = remove;
    }

    public boolean getRemoveWhenFarAway() {
        return removeWhenFarAway;
    }
}
