package com.example.mythicdungeons.util;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;

/**
 * Particle shapes for boss effects. Each point gets one particle through world.spawnParticle; a
 * point count of zero or below draws nothing.
 */
public final class ParticleUtil {

    private ParticleUtil() {
    }

    /**
     * A flat ring of points evenly spaced around center, raised by yOffset. Example: 4 points at
     * radius 2 land at +2/-2 on X and Z.
     */
    public static void circle(World world, Location center, Particle particle, double radius, int points, double yOffset) {
        for (int i = 0; i < points; i++) {
            // Because i stays below points, angles run from 0 up to but not including 2π, so the
            // first and last points never overlap.
            double angle = 2.0 * Math.PI * i / points;
            Location point = center.clone().add(Math.cos(angle) * radius, yOffset, Math.sin(angle) * radius);
            world.spawnParticle(particle, point, 1);
        }
    }

    /**
     * A rising helix: the points wind turns times around base while climbing from base to base +
     * height, with one particle per point.
     */
    public static void spiral(World world, Location base, Particle particle, double radius, double height, int turns, int points) {
        for (int i = 0; i < points; i++) {
            // progress stays below 1, so the top point sits one step short of base + height.
            double progress = (double) i / points;
            // turns is an int, so partial turns cannot be drawn, and 0 turns gives a vertical line
            // of points.
            double angle = 2.0 * Math.PI * turns * progress;
            Location point = base.clone().add(Math.cos(angle) * radius, height * progress, Math.sin(angle) * radius);
            world.spawnParticle(particle, point, 1);
        }
    }
}
