// Stand-in of the Paper server API for running the plug-in here; not the real server.
package org.bukkit.configuration;

/**
 * The root section of a configuration held in memory.
 */
public class MemoryConfiguration extends MemorySection {
    public MemoryConfiguration() {
        super();
    }
}
