// Stand-in of the Paper server API for running the plug-in here; not the real server.
package org.bukkit;

import java.util.Locale;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Stairs;

/**
 * Block and item types. A constant's kind string: none = solid block, "p" = passable block, "a" = air,
 * "i" = item (not a block); a trailing number is the max stack size (64 when absent).
 */
public enum Material {
    /**
     * Only a small set of materials exists in this stub, whereas Bukkit's Material has a constant
     * for every block and item, so here valueOf throws and matchMaterial gives null for any name
     * outside this list.
     */
    AIR("a"), AMETHYST_BLOCK, AMETHYST_CLUSTER, ANVIL, ARROW("i"), AZALEA, BARRIER, BASALT, BEACON,
    BLACKSTONE, BLACK_STAINED_GLASS_PANE, BLAST_FURNACE, BLAZE_POWDER("i"), BLUE_ICE, BLUE_STAINED_GLASS, BONE_BLOCK,
    BOOK("i"), BOOKSHELF, BOW("i1"), BREWING_STAND, BROWN_MUSHROOM("p"), CAMPFIRE, CANDLE, CARVED_PUMPKIN, CAULDRON,
    CHAIN, CHEST, CHIPPED_ANVIL, CHISELED_BOOKSHELF, CHISELED_DEEPSLATE, CHISELED_STONE_BRICKS,
    CHORUS_FRUIT("i"), CLOCK("i"), COBBLESTONE, COBWEB("p"), COMPARATOR, COMPASS("i"), COOKED_BEEF("i"),
    COPPER_BLOCK, CRACKED_DEEPSLATE_BRICKS, CRIMSON_NYLIUM, CRIMSON_ROOTS("p"), CRYING_OBSIDIAN, CUT_COPPER,
    DARK_OAK_SIGN("p16"), DARK_PRISMARINE, DEAD_BUSH("p"), DEEPSLATE, DEEPSLATE_BRICKS, DEEPSLATE_BRICK_STAIRS,
    DEEPSLATE_TILES, DIAMOND("i"), DIAMOND_CHESTPLATE("i1"), DIAMOND_HELMET("i1"), DIAMOND_SWORD("i1"),
    ELYTRA("i1"), EMERALD("i"), EMERALD_BLOCK, ENCHANTING_TABLE, ENDER_EYE("i"), ENDER_PEARL("i16"), END_ROD,
    END_STONE_BRICKS, EXPERIENCE_BOTTLE("i"), FERN("p"), FLOWERING_AZALEA, GILDED_BLACKSTONE, GLOW_BERRIES("i"),
    GLOW_LICHEN("p"), GOLDEN_APPLE("i"), GOLDEN_CARROT("i"), GOLD_INGOT("i"), GOLD_NUGGET("i"),
    GRAY_STAINED_GLASS_PANE, HANGING_ROOTS("p"), IRON_BARS, IRON_BLOCK, IRON_CHESTPLATE("i1"), IRON_HELMET("i1"),
    IRON_INGOT("i"), IRON_SWORD("i1"), KNOWLEDGE_BOOK("i1"), LANTERN, LAVA("p"), LAVA_BUCKET("i1"), LAVA_CAULDRON,
    LECTERN, LIGHTNING_ROD, LODESTONE, MAGMA_BLOCK, MAP("i"), MOSSY_COBBLESTONE, MOSSY_STONE_BRICKS, MOSS_BLOCK,
    MOSS_CARPET, MUD_BRICKS, MYCELIUM, NAME_TAG("i"), NETHERITE_CHESTPLATE("i1"), NETHERITE_HELMET("i1"),
    NETHERITE_SCRAP("i"), NETHERITE_SWORD("i1"), NETHER_BRICKS, NETHER_BRICK_WALL, OBSIDIAN, PACKED_ICE,
    POLISHED_ANDESITE, POLISHED_BLACKSTONE, POLISHED_BLACKSTONE_BRICKS, POLISHED_BLACKSTONE_BRICK_WALL,
    POLISHED_BLACKSTONE_STAIRS, POLISHED_DEEPSLATE, PRISMARINE_BRICKS, PRISMARINE_CRYSTALS("i"), PRISMARINE_WALL,
    PURPUR_BLOCK, REDSTONE("i"), REDSTONE_BLOCK, REDSTONE_LAMP, REDSTONE_TORCH("p"), REDSTONE_WIRE("p"),
    RED_MUSHROOM("p"), RED_NETHER_BRICKS, RESPAWN_ANCHOR, ROOTED_DIRT, SCULK, SCULK_SENSOR, SCULK_VEIN("p"),
    SEA_LANTERN, SHIELD("i1"), SHORT_GRASS("p"), SHROOMLIGHT, SKELETON_SKULL, SMALL_AMETHYST_BUD, SMITHING_TABLE,
    SMOOTH_STONE, SNOW, SNOW_BLOCK, SOUL_CAMPFIRE, SOUL_FIRE("p"), SOUL_LANTERN, SOUL_SAND, SOUL_TORCH("p"), STONE,
    STONE_BRICKS, STRUCTURE_BLOCK, SWEET_BERRY_BUSH("p"), TINTED_GLASS, TOTEM_OF_UNDYING("i1"), TRAPPED_CHEST,
    TRIDENT("i1"), VINE("p"), WALL_TORCH("p"), WATER("p"), WATER_CAULDRON, WITHER_SKELETON_SKULL,
    WRITABLE_BOOK("i1");

    private final char kind;
    private final int maxStackSize;

    Material() {
        this("b");
    }

    Material(String kind) {
        this.kind = kind.charAt(0);
        this.maxStackSize = kind.length() > 1 ? Integer.parseInt(kind.substring(1)) : 64;
    }

    /** Finds a material by name: trims, upper-cases, drops "minecraft:", spaces become '_'; null if unknown. */
    public static Material matchMaterial(String name) {
        // Null gives null in this stub, unlike Bukkit's matchMaterial, which throws
        // IllegalArgumentException. Bukkit also does not trim: it turns whitespace into '_' and
        // drops other non-word characters, so a padded name such as " stone " matches here but not
        // there.
        if (name == null) {
            return null;
        }
        String key = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        if (key.startsWith("MINECRAFT:")) {
            key = key.substring("MINECRAFT:".length());
        }
        try {
            return valueOf(key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public boolean isSolid() {
        return kind == 'b';
    }

    public boolean isAir() {
        return kind == 'a';
    }

    public boolean isBlock() {
        return kind != 'i';
    }

    /** Helper used by the block stand-in: every non-solid material can be walked through. */
    public boolean isPassable() {
        return !isSolid();
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    /** A Stairs instance (facing NORTH, half BOTTOM) for *_STAIRS materials, else a plain BlockData. */
    public BlockData createBlockData() {
        return name().endsWith("_STAIRS") ? new StairsData(this) : new Data(this);
    }

    private static class Data implements BlockData {
        final Material material;

        Data(Material material) {
            this.material = material;
        }

        @Override
        public Material getMaterial() {
            return material;
        }

        @Override
        public Data clone() {
            try {
                return (Data) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Data other && getClass() == other.getClass() && toString().equals(other.toString());
        }

        @Override
        public int hashCode() {
            return toString().hashCode();
        }

        @Override
        public String toString() {
            return "minecraft:" + material.name().toLowerCase(Locale.ROOT);
        }
    }

    private static final class StairsData extends Data implements Stairs {
        private BlockFace facing = BlockFace.NORTH;
        private Bisected.Half half = Bisected.Half.BOTTOM;

        StairsData(Material material) {
            super(material);
        }

        @Override
        public BlockFace getFacing() {
            return facing;
        }

        @Override
        public void setFacing(BlockFace facing) {
            this.facing = facing;
        }

        @Override
        public Bisected.Half getHalf() {
            return half;
        }

        @Override
        public void setHalf(Bisected.Half half) {
            this.half = half;
        }

        @Override
        public StairsData clone() {
            return (StairsData) super.clone();
        }

        @Override
        public String toString() {
            // Only facing and half are written here, whereas Bukkit's string for stairs block data
            // also lists shape and waterlogged.
            return super.toString() + "[facing=" + facing.name().toLowerCase(Locale.ROOT)
                    + ",half=" + half.name().toLowerCase(Locale.ROOT) + "]";
        }
    }
}
