/*
 * Lets an alias command act as one subcommand of another executor by putting a fixed first
 * argument in front of the given ones and handing the call, with the same sender, command and
 * label, to the delegate, whose result it returns.
 */
package com.example.mythicdungeons.command;

import java.util.ArrayList;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class AliasCommandExecutor implements CommandExecutor {

    private final CommandExecutor delegate;
    private final String fixedPrefix;

    public AliasCommandExecutor(CommandExecutor delegate, String fixedPrefix) {
        this.delegate = delegate;
        this.fixedPrefix = fixedPrefix;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With prefix "join" and arguments ["a"] the delegate sees ["join", "a"]; null arguments
        // give just ["join"].
        ArrayList<String> merged = new ArrayList<>();
        merged.add(fixedPrefix);
        if (args != null) {
            for (String arg : args) {
                merged.add(arg);
            }
        }
        return delegate.onCommand(sender, command, label, merged.toArray(new String[0]));
    }
}
