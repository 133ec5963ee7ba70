// Stand-in of the Paper server API for running the plug-in here; not the real server.
package org.bukkit;

import org.bukkit.generator.ChunkGenerator;

public class WorldCreator {
    private final String name;
    private ChunkGenerator generator;
    private WorldType type = WorldType.NORMAL;
    private boolean generateStructures = true;

    public WorldCreator(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    public WorldCreator generator(ChunkGenerator generator) {
        this.generator = generator;
        return this;
    }

    public ChunkGenerator generator() {
        return generator;
    }

    public WorldCreator type(WorldType type) {
        this.type = type;
        return this;
    }

    public WorldType type() {
        return type;
    }

    public WorldCreator generateStructures(boolean generate) {
        this.generateStructures = generate;
        return this;
    }

    public World createWorld() {
        // Only the name and generator reach the new world; a real server also honours the world
        // type and the structures flag.
        return Bukkit.getServer().createWorld(this);
    }
}
