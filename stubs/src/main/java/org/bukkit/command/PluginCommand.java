// Stand-in of the Paper server API for running the plug-in here; not the real server.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

/** A command declared in plugin.yml, run through the executor the plug-in sets. */
public class PluginCommand extends Command {
    private final JavaPlugin owner;
    private final String permission;
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    @SuppressWarnings("unchecked")
    public PluginCommand(String name, JavaPlugin owner, Map<String, Object> body) {
        super(name, String.valueOf(body.getOrDefault("description", "")),
                String.valueOf(body.getOrDefault("usage", "/" + name)),
                body.get("aliases") instanceof List<?> list ? new ArrayList<>((List<String>) list)
                        : body.get("aliases") instanceof String single ? List.of(single) : List.of());
        this.owner = owner;
        this.permission = body.get("permission") == null ? null : String.valueOf(body.get("permission"));
    }

    public JavaPlugin getPlugin() {
        return owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter tabCompleter) {
        this.tabCompleter = tabCompleter;
    }

    /**
     * A disabled plug-in or an exception from the executor gets a message to the sender here,
     * where Paper throws a CommandException in both cases.
     */
    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!owner.isEnabled()) {
            sender.sendMessage("Cannot execute command '" + label + "': the plugin is disabled.");
            return true;
        }
        if (permission != null && !sender.hasPermission(permission)) {
            sender.sendMessage("§cI'm sorry, but you do not have permission to perform this command.");
            return true;
        }
        boolean handled;
        try {
            // A missing executor counts as unhandled here, while Paper uses the owning plug-in as
            // the executor by default.
            handled = executor != null && executor.onCommand(sender, this, label, args);
        } catch (Throwable ex) {
            owner.getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + label + "'", ex);
            sender.sendMessage("§cAn internal error occurred while attempting to perform this command");
            return true;
        }
        if (!handled && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", label).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return handled;
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // Paper would ask the executor next, then offer player names.
        if (tabCompleter == null) {
            return Collections.emptyList();
        }
        List<String> result = tabCompleter.onTabComplete(sender, this, alias, args);
        return result == null ? Collections.emptyList() : result;
    }
}
