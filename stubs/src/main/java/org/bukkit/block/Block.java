// Stand-in of the Paper server API for running the plug-in here; not the real server.
package org.bukkit.block;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.metadata.Metadatable;
import org.bukkit.plugin.Plugin;

/** A position in a world; its type, data, state and metadata live in the world. */
public class Block implements Metadatable {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Material getType() {
        return world.getBlockData(x, y, z).getMaterial();
    }

    public BlockData getBlockData() {
        return world.getBlockData(x, y, z).clone();
    }

    public void setType(Material type) {
        setType(type, true);
    }

    /**
     * applyPhysics is ignored by both methods that take it, so neighbouring blocks are never
     * updated; a real server runs physics on them when it is true.
     */
    public void setType(Material type, boolean applyPhysics) {
        world.setBlockData(x, y, z, type.createBlockData());
    }

    public void setBlockData(BlockData data, boolean applyPhysics) {
        world.setBlockData(x, y, z, data);
    }

    public boolean isPassable() {
        return !getType().isSolid();
    }

    public boolean isEmpty() {
        return getType().isAir();
    }

    public BlockState getState() {
        Material type = getType();
        if (type == Material.CHEST || type == Material.TRAPPED_CHEST) {
            return new Chest(this);
        }
        if (type.name().endsWith("_SIGN")) {
            return new Sign(this);
        }
        return new BlockState(this);
    }

    @Override
    public void setMetadata(String key, MetadataValue value) {
        world.getBlockMetadata(x, y, z).set(key, value);
    }

    @Override
    public List<MetadataValue> getMetadata(String key) {
        return world.getBlockMetadata(x, y, z).get(key);
    }

    @Override
    public boolean hasMetadata(String key) {
        return world.getBlockMetadata(x, y, z).has(key);
    }

    @Override
    public void removeMetadata(String key, Plugin owner) {
        world.getBlockMetadata(x, y, z).remove(key, owner);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Block other && other.world == world && other.x == x && other.y == y && other.z == z;
    }

    @Override
    public int hashCode() {
        return ((x * 31 + y) * 31 + z) * 31 + world.getName().hashCode();
    }

    @Override
    public String toString() {
        return "Block{" + world.getName() + " " + x + "," + y + "," + z + " " + getType() + "}";
    }
}
