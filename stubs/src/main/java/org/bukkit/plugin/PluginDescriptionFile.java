// Stand-in of the Paper server API for running the plug-in here; not the real server.
package org.bukkit.plugin;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** What plugin.yml says: name, version, main class, commands and permissions. */
public class PluginDescriptionFile {
    private final Map<String, Object> values;

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(java.io.InputStream in) {
        Object loaded = new org.yaml.snakeyaml.Yaml().load(in);
        if (!(loaded instanceof Map)) {
            throw new IllegalArgumentException("plugin.yml is not a map");
        }
        this.values = (Map<String, Object>) loaded;
    }

    public String getName() {
        // A missing key gives the text "null" here; Bukkit rejects a plugin.yml with no name,
        // version or main.
        return String.valueOf(values.get("name"));
    }

    public String getVersion() {
        return String.valueOf(values.get("version"));
    }

    public String getMain() {
        return String.valueOf(values.get("main"));
    }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        Object commands = values.get("commands");
        if (!(commands instanceof Map)) {
            return Collections.emptyMap();
        }
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        ((Map<String, Object>) commands).forEach((name, body) ->
                result.put(name, body instanceof Map ? (Map<String, Object>) body : new LinkedHashMap<>()));
        return result;
    }

    /** The 'default' of a permission node declared in plugin.yml, or null when it is not declared. */
    @SuppressWarnings("unchecked")
    public String getPermissionDefault(String node) {
        Object permissions = values.get("permissions");
        if (!(permissions instanceof Map) || !(((Map<String, Object>) permissions).get(node) instanceof Map)) {
            return null;
        }
        Object value = ((Map<String, Object>) ((Map<String, Object>) permissions).get(node)).get("default");
        return value == null ? "op" : String.valueOf(value);
    }
}
