// Stand-in of the Paper server API for running the plug-in here; not the real server.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.metadata.MetadataStore;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.metadata.Metadatable;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

public class Entity implements Metadatable {
    private static final AtomicInteger IDS = new AtomicInteger();

    private final int entityId = IDS.incrementAndGet();
    private final UUID uniqueId;
    private final EntityType type;
    private final MetadataStore metadata = new MetadataStore();
    private Location location;
    private Vector velocity = new Vector(0, 0, 0);
    private boolean removed;
    private boolean persistent = true;
    private String customName;
    private boolean customNameVisible;
    private int teleports;

    public Entity(EntityType type, Location location, UUID uniqueId) {
        this.type = type;
        this.location = location.clone();
        this.uniqueId = uniqueId;
    }

    public int getEntityId() {
        return entityId;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public EntityType getType() {
        return type;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public boolean teleport(Location target) {
        // A null target gives false here; the server rejects it with an IllegalArgumentException.
        if (target == null || target.getWorld() == null) {
            return false;
        }
        this.location = target.clone();
        teleports++;
        return true;
    }

    /** Stand-in only: how often this entity was teleported, so the console can tell a handler's teleport from a move. */
    public int getTeleportCount() {
        return teleports;
    }

    public Vector getVelocity() {
        return velocity.clone();
    }

    public void setVelocity(Vector velocity) {
        this.velocity = velocity.clone();
    }

    public boolean isValid() {
        return !removed && !isDead();
    }

    public boolean isDead() {
        return removed;
    }

    public void remove() {
        removed = true;
        if (getWorld() != null) {
            getWorld().removeEntity(this);
        }
        Bukkit.getServer().forgetEntity(this);
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public void setCustomName(String name) {
        this.customName = name;
    }

    public String getCustomName() {
        return customName;
    }

    public void customName(Component name) {
        // Only the plain text is kept, so colour and style are lost; Paper keeps the whole
        // component.
        this.customName = name == null ? null : org.bukkit.standin.PlainText.of(name);
    }

    public void setCustomNameVisible(boolean visible) {
        this.customNameVisible = visible;
    }

    public boolean isCustomNameVisible() {
        return customNameVisible;
    }

    public String getName() {
        // Without a custom name this gives the type constant, such as ZOMBIE, where the server
        // gives the entity's display name.
        return customName != null ? customName : type.name();
    }

    @Override
    public void setMetadata(String key, MetadataValue value) {
        metadata.set(key, value);
    }

    @Override
    public List<MetadataValue> getMetadata(String key) {
        return metadata.get(key);
    }

    @Override
    public boolean hasMetadata(String key) {
        return metadata.has(key);
    }

    @Override
    public void removeMetadata(String key, Plugin owner) {
        metadata.remove(key, owner);
    }

    public java.util.Set<String> getMetadataKeys() {
        return metadata.keys();
    }
}
