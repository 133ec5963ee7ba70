// Stand-in of the Paper server API for running the plug-in here; not the real server.
package org.bukkit.metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.Plugin;

/** Metadata of one entity or block: per key, one value per owning plug-in. */
public class MetadataStore {
    private final Map<String, List<MetadataValue>> values = new ConcurrentHashMap<>();

    public void set(String key, MetadataValue value) {
        List<MetadataValue> list = values.computeIfAbsent(key, k -> new ArrayList<>());
        list.removeIf(v -> v.getOwningPlugin() == value.getOwningPlugin());
        list.add(value);
    }

    public List<MetadataValue> get(String key) {
        List<MetadataValue> list = values.get(key);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    public boolean has(String key) {
        List<MetadataValue> list = values.get(key);
        return list != null && !list.isEmpty();
    }

    public void remove(String key, Plugin owner) {
        List<MetadataValue> list = values.get(key);
        if (list != null) {
            list.removeIf(v -> v.getOwningPlugin() == owner);
            if (list.isEmpty()) {
                values.remove(key);
            }
        }
    }

    public Set<String> keys() {
        return values.keySet();
    }
}
