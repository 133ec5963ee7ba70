// Stand-in of the Paper server API for running the plug-in here; not the real server.
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.MetadataStore;
import org.bukkit.plugin.Plugin;

/**
 * A world whose blocks live in memory. An unset block is what the world's generator says, or,
 * without one, the server's flat terrain: stone up to y=59 and air above.
 */
public class World {
    public static final int FLAT_GROUND_TOP = 59;

    private final String name;
    private final UUID uid = UUID.randomUUID();
    private final File folder;
    private final ChunkGenerator generator;
    private final Map<Long, BlockData> blocks = new HashMap<>();
    private final Map<Long, Inventory> chestInventories = new HashMap<>();
    private final Map<Long, String[]> signLines = new HashMap<>();
    private final Map<Long, MetadataStore> blockMetadata = new HashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final Map<GameRule<?>, Object> gameRules = new ConcurrentHashMap<>();
    private final Set<Long> chunkTickets = ConcurrentHashMap.newKeySet();
    private long time;
    private boolean storm;
    private boolean thundering;

    World(String name, File folder, ChunkGenerator generator) {
        this.name = name;
        this.folder = folder;
        this.generator = generator;
    }

    private static long key(int x, int y, int z) {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | ((y + 2048) & 0xFFFL);
    }

    public String getName() {
        return name;
    }

    public UUID getUID() {
        return uid;
    }

    public File getWorldFolder() {
        return folder;
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    public int getMinHeight() {
        return -64;
    }

    public int getMaxHeight() {
        return 320;
    }

    public int getSeaLevel() {
        return 63;
    }

    public Location getSpawnLocation() {
        // The spawn is fixed here at x and z 0.5 and a height of 60 or 64, and World has no setter
        // for it; a real world keeps its own spawn point, which plug-ins can move.
        return new Location(this, 0.5D, generator == null ? FLAT_GROUND_TOP + 1 : 64, 0.5D);
    }

    // Blocks

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    public synchronized BlockData getBlockData(int x, int y, int z) {
        BlockData data = blocks.get(key(x, y, z));
        if (data != null) {
            return data;
        }
        Material material = generator != null ? generator.getDefaultMaterial(x, y, z)
                : y <= FLAT_GROUND_TOP && y >= getMinHeight() ? Material.STONE : Material.AIR;
        return material.createBlockData();
    }

    public synchronized void setBlockData(int x, int y, int z, BlockData data) {
        long key = key(x, y, z);
        BlockData old = blocks.put(key, data.clone());
        if (old == null || old.getMaterial() != data.getMaterial()) {
            chestInventories.remove(key);
            signLines.remove(key);
        }
    }

    /** A chest that joins or leaves a double chest gets an inventory of the new size. */
    public synchronized Inventory getChestInventory(Block block, org.bukkit.inventory.InventoryHolder holder, int size) {
        long key = key(block.getX(), block.getY(), block.getZ());
        Inventory inventory = chestInventories.get(key);
        if (inventory == null || inventory.getSize() != size) {
            inventory = new Inventory(holder, size, size > 27 ? "Large Chest" : "Chest");
            chestInventories.put(key, inventory);
        }
        return inventory;
    }

    public synchronized String[] getSignLines(Block block) {
        return signLines.computeIfAbsent(key(block.getX(), block.getY(), block.getZ()), k -> new String[]{"", "", "", ""});
    }

    public synchronized MetadataStore getBlockMetadata(int x, int y, int z) {
        return blockMetadata.computeIfAbsent(key(x, y, z), k -> new MetadataStore());
    }

    /** How many blocks were set in this world. */
    public synchronized int getSetBlockCount() {
        return blocks.size();
    }

    public Chunk getChunkAt(int x, int z) {
        return new Chunk(this, x, z);
    }

    public Chunk getChunkAt(Location location) {
        return getChunkAt(location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    public void addPluginChunkTicket(int x, int z, Plugin plugin) {
        // The plug-in argument is ignored, so there is at most one ticket per chunk and any
        // plug-in can remove another's; a real server keeps tickets per plug-in.
        chunkTickets.add(((long) x << 32) | (z & 0xFFFFFFFFL));
    }

    public void removePluginChunkTicket(int x, int z, Plugin plugin) {
        chunkTickets.remove(((long) x << 32) | (z & 0xFFFFFFFFL));
    }

    public int getPluginChunkTicketCount() {
        return chunkTickets.size();
    }

    // Entities

    public Entity spawnEntity(Location location, EntityType type) {
        Location at = location.clone();
        at.setWorld(this);
        Entity entity = Bukkit.getServer().createEntity(type, at);
        entities.add(entity);
        return entity;
    }

    public Item dropItemNaturally(Location location, ItemStack item) {
        Location at = location.clone();
        at.setWorld(this);
        Item dropped = new Item(at, item.clone());
        entities.add(dropped);
        return dropped;
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    /** Entities of this world, players in it included. */
    public List<Entity> getEntities() {
        List<Entity> result = new ArrayList<>(entities);
        result.addAll(getPlayers());
        return result;
    }

    public List<Player> getPlayers() {
        List<Player> result = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getWorld() == this) {
                result.add(player);
            }
        }
        return result;
    }

    public List<LivingEntity> getLivingEntities() {
        List<LivingEntity> result = new ArrayList<>();
        for (Entity entity : getEntities()) {
            if (entity instanceof LivingEntity living && !living.isDead()) {
                result.add(living);
            }
        }
        return result;
    }

    public Collection<Entity> getNearbyEntities(Location location, double dx, double dy, double dz) {
        List<Entity> result = new ArrayList<>();
        for (Entity entity : getEntities()) {
            Location at = entity.getLocation();
            if (!entity.isDead() && Math.abs(at.getX() - location.getX()) <= dx
                    && Math.abs(at.getY() - location.getY()) <= dy && Math.abs(at.getZ() - location.getZ()) <= dz) {
                result.add(entity);
            }
        }
        return result;
    }

    // Effects: nothing to show on a console.

    public void spawnParticle(Particle particle, Location location, int count) {
    }

    /**
     * Does nothing, like the other effect methods; a real server sends the particles to players
     * near the location.
     */
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
    }

    /**
     * Does nothing; a real server plays the sound to players in range.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    // World state

    public <T> boolean setGameRule(GameRule<T> rule, T value) {
        gameRules.put(rule, value);
        return true;
    }

    @SuppressWarnings("unchecked")
    public <T> T getGameRuleValue(GameRule<T> rule) {
        // A rule that was never set gives null here, while a real world always has a value,
        // starting at the rule's default.
        return (T) gameRules.get(rule);
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getTime() {
        // Returns the stored value unchanged; a real world gives the time of day, which is the
        // full time modulo 24000.
        return time;
    }

    public void setStorm(boolean storm) {
        this.storm = storm;
    }

    public boolean hasStorm() {
        return storm;
    }

    public void setThundering(boolean thundering) {
        this.thundering = thundering;
    }

    public boolean isThundering() {
        return thundering;
    }

    @Override
    public String toString() {
        return "World{" + name + "}";
    }
}
