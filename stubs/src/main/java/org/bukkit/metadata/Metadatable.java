// Stand-in of the Paper server API for running the plug-in here; not the real server.
package org.bukkit.metadata;

import java.util.List;

public interface Metadatable {
    void setMetadata(String key, MetadataValue value);

    List<MetadataValue> getMetadata(String key);

    boolean hasMetadata(String key);

    void removeMetadata(String key, org.bukkit.plugin.Plugin owner);
}
