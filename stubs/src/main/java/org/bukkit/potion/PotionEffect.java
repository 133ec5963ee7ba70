// Stand-in of the Paper server API for running the plug-in here; not the real server.
package org.bukkit.potion;

/**
 * A potion effect of a type, with a duration in ticks and an amplifier (0 = level I).
 */
public class PotionEffect {
    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean particles;
    private final boolean icon;

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles,
                        boolean icon) {
        // A null type is kept here; Bukkit's constructor throws on it.
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.particles = particles;
        this.icon = icon;
    }

    public PotionEffectType getType() {
        return type;
    }

    public int getDuration() {
        return duration;
    }

    public int getAmplifier() {
        return amplifier;
    }

    @Override
    public String toString() {
        return type + ":" + duration + "t-x" + amplifier + (ambient ? " ambient" : "") + (particles ? "" : " hidden")
                + (icon ? "" : " no-icon");
    }
}
