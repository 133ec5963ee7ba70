// Stand-in of the Paper server API for running the plug-in here; not the real server.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public interface MetadataValue {
    Object value();

    Plugin getOwningPlugin();

    default String asString() {
        Object value = value();
        return value == null ? "" : value.toString();
    }

    default double asDouble() {
        Object value = value();
        if (value instanceof Number number) {
            return number.doubleValue();
        }
        try {
            return Double.parseDouble(asString());
        } catch (NumberFormatException ex) {
            return 0.0D;
        }
    }

    default int asInt() {
        return (int) asDouble();
    }

    default boolean asBoolean() {
        Object value = value();
        // Here 1 parses as false; Bukkit's adapter treats any nonzero Number as true.
        return value instanceof Boolean bool ? bool : Boolean.parseBoolean(asString());
    }
}
