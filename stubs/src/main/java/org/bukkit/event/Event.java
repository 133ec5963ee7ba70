// Stand-in of the Paper server API for running the plug-in here; not the real server.
package org.bukkit.event;

public abstract class Event {
    public String getEventName() {
        return getClass().getSimpleName();
    }
}
