// Stand-in of the Paper server API for running the plug-in here; not the real server.
package org.bukkit.configuration;

/**
 * Thrown when a configuration's text cannot be parsed.
 */
public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
