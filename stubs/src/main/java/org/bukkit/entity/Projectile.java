// Stand-in of the Paper server API for running the plug-in here; not the real server.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

/**
 * Unlike Bukkit, where Projectile extends Entity, this stub declares only the shooter.
 */
public interface Projectile {
    ProjectileSource getShooter();
}
