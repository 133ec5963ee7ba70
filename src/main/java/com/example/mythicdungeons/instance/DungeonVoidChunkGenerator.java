package com.example.mythicdungeons.instance;

import org.bukkit.generator.ChunkGenerator;

/**
 * Generates empty chunks for instance worlds when dungeonGeneration.useVoidWorld is true. It
 * overrides nothing: the base generator places no blocks, so every chunk stays air and the
 * dungeon generator builds the only terrain in the world.
 */
public class DungeonVoidChunkGenerator extends ChunkGenerator {
}
