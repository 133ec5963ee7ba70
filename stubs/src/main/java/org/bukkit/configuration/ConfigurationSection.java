// Stand-in of the Paper server API for running the plug-in here; not the real server.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A node of a configuration tree. Paths are dot-separated keys, relative to this section.
 */
public interface ConfigurationSection {
    /** The keys of this section, in insertion order; deep gives the dotted paths of every node below. */
    Set<String> getKeys(boolean deep);

    /** Keys (as in {@link #getKeys(boolean)}) mapped to their values; sections are included as sections. */
    Map<String, Object> getValues(boolean deep);

    boolean contains(String path);

    boolean isSet(String path);

    String getCurrentPath();

    String getName();

    ConfigurationSection getRoot();

    ConfigurationSection getParent();

    Object get(String path);

    Object get(String path, Object def);

    /** Sets a value, creating sections on the way; null removes it, a Map or a section becomes a section. */
    void set(String path, Object value);

    ConfigurationSection createSection(String path);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path);

    int getInt(String path, int def);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    double getDouble(String path);

    double getDouble(String path, double def);

    long getLong(String path);

    long getLong(String path, long def);

    List<?> getList(String path);

    /** A new mutable list of the elements as strings; empty when the value is missing or not a list. */
    List<String> getStringList(String path);

    ConfigurationSection getConfigurationSection(String path);

    boolean isConfigurationSection(String path);
}
