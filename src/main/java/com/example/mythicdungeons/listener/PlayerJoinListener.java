/*
 * On join, tells the player their dungeon token balance using a configurable colour-coded
 * template. It then passes the player to the update checker when the plugin has one.
 */
package com.example.mythicdungeons.listener;

import com.example.mythicdungeons.MythicDungeons;
import com.example.mythicdungeons.data.DataStorage;
import com.example.mythicdungeons.update.ModrinthUpdateChecker;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class PlayerJoinListener implements Listener {

    private final MythicDungeons plugin;
    private final DataStorage dataStorage;

    public PlayerJoinListener(MythicDungeons plugin, DataStorage dataStorage) {
        this.plugin = plugin;
        this.dataStorage = dataStorage;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        int tokens = dataStorage.getTokens(player.getUniqueId());
        // The message is on by default when the config key is missing.
        if (plugin.getConfig().getBoolean("messages.tokensOnJoin.enabled", true)) {
            String template = plugin.getConfig().getString("messages.tokensOnJoin.message", "&bDungeon Tokens: &f%tokens%");
            // A blank configured template falls back to the default. For example, a template
            // "&bTokens: %tokens%" with 12 tokens becomes "&bTokens: 12" before the '&' codes are
            // turned into colours.
            if (template == null || template.isBlank()) {
                template = "&bDungeon Tokens: &f%tokens%";
            }
            String message = template.replace("%tokens%", String.valueOf(tokens));
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
        }

        ModrinthUpdateChecker checker = plugin.getUpdateChecker();
        if (checker != null) {
            checker.handleJoin(player);
        }
    }
}
