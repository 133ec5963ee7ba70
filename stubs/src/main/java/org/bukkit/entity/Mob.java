// Stand-in of the Paper server API for running the plug-in here; not the real server.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.event.entity.EntityTargetEvent;

/** A creature with a target. Setting one fires an EntityTargetEvent that may refuse it. */
public class Mob extends LivingEntity {
    private LivingEntity target;

    public Mob(EntityType type, Location location, double maxHealth) {
        super(type, location, UUID.randomUUID(), maxHealth);
    }

    public LivingEntity getTarget() {
        if (target != null && (target.isDead() || !target.isValid() && !(target instanceof Player))) {
            target = null;
        }
        return target;
    }

    public void setTarget(LivingEntity target) {
        if (target != null && Bukkit.getPluginManager().callEvent(new EntityTargetEvent(this, target)).isCancelled()) {
            return;
        }
        this.target = target;
    }
}
