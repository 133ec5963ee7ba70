// Stand-in of the Paper server API for running the plug-in here; not the real server.
package org.bukkit.standin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

/** Flattens an Adventure component to its text, children included. */
public final class PlainText {
    private PlainText() {
    }

    public static String of(Component component) {
        StringBuilder out = new StringBuilder();
        append(component, out);
        return out.toString();
    }

    private static void append(Component component, StringBuilder out) {
        if (component instanceof TextComponent text) {
            out.append(text.content());
        }
        for (Component child : component.children()) {
            append(child, out);
        }
    }
}
