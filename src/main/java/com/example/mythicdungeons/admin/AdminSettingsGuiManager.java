/*
 * Builds a 54-slot chest panel where a player edits plugin config values by clicking icons. open
 * tags a new inventory with a SettingsHolder and stores a per-player Session holding that
 * inventory and a fresh slot-to-Setting map, then renders it. onInventoryClick cancels clicks in
 * the panel and handles the close and reload buttons itself. Any other handled click goes to the
 * slot's Setting, which changes the value in the in-memory config; when it reports a change, the
 * config is saved, plugin state reloaded and the panel redrawn. onInventoryClose drops the session
 * only when the closed inventory is the one that session holds.
 */
package com.example.mythicdungeons.admin;

import com.example.mythicdungeons.MythicDungeons;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class AdminSettingsGuiManager implements Listener {

    /**
     * Shown as the panel's title only; clicks are recognised by holder type, not by this text.
     */
    private static final String TITLE = ChatColor.DARK_AQUA + "MythicDungeons" + ChatColor.GRAY + " | Settings";
    private static final int SIZE = 54;
    /**
     * Bottom row of the 6x9 grid: 45 is its leftmost slot and 49 its centre, both outside every
     * slot buildSettings uses.
     */
    private static final int SLOT_RELOAD = 45;
    private static final int SLOT_CLOSE = 49;

    private final MythicDungeons plugin;
    /**
     * One session per player UUID; reopening replaces the entry, and the close handler keeps that
     * replacement from being removed by the old panel's close.
     */
    private final Map<UUID, Session> sessions = new HashMap<>();

    public AdminSettingsGuiManager(MythicDungeons plugin) {
        this.plugin = plugin;
    }

    /**
     * Null or offline players get nothing, so no session is stored for them.
     */
    public void open(Player player) {
        if (player == null || !player.isOnline()) {
            return;
        }
        SettingsHolder holder = new SettingsHolder(player.getUniqueId());
        Inventory inventory = Bukkit.createInventory(holder, SIZE, TITLE);
        // The holder must exist before createInventory, so it receives its inventory afterwards.
        holder.inventory = inventory;

        Session session = new Session(player.getUniqueId(), inventory);
        // Each session gets its own Setting objects, so a hint or other state on one panel never
        // touches another's.
        session.settingsBySlot.putAll(buildSettings());
        sessions.put(player.getUniqueId(), session);

        render(session);
        player.openInventory(inventory);
    }

    /**
     * Map keys are panel slots: rows start at slots 10, 19 and 28, column 1, leaving a filler
     * border. Integer entries take default, min and max; for example slot 28 is
     * dungeonGeneration.baseY with default 24, clamped to -64..320.
     */
    private Map<Integer, Setting> buildSettings() {
        HashMap<Integer, Setting> settings = new HashMap<>();

        settings.put(10, Setting.integer("maxPartySize", "Max Party Size", Material.NAME_TAG, 5, 1, 20));
        settings.put(11, Setting.integer("maxActiveInstances", "Max Active Instances", Material.ENDER_EYE, 10, 1, 50));
        settings.put(12, Setting.integer("instanceTimeoutMinutes", "Instance Timeout (min)", Material.CLOCK, 60, 5, 720));
        settings.put(13, Setting.integer("reviveTimeSeconds", "Revive Time (sec)", Material.TOTEM_OF_UNDYING, 30, 5, 300));
        settings.put(14, Setting.integer("enrageTimerSeconds", "Enrage Timer (sec)", Material.BLAZE_POWDER, 900, 60, 7200));

        settings.put(15, Setting.bool("sharedLoot", "Shared Loot", Material.CHEST, false));
        settings.put(16, Setting.bool("hardModeEnabledByDefault", "Hard Mode Default", Material.NETHERITE_SWORD, false));
        settings.put(19, Setting.bool("enableLeaderboards", "Leaderboards", Material.BOOK, true));
        settings.put(20, Setting.bool("weeklyCompetitions", "Weekly Competitions", Material.WRITABLE_BOOK, true));

        settings.put(21, Setting.bool("messages.tokensOnJoin.enabled", "Tokens Message On Join", Material.PRISMARINE_CRYSTALS, true));
        settings.put(22, Setting.bool("updateChecker.enabled", "Update Checker", Material.COMPARATOR, true));

        settings.put(23, Setting.bool("dungeonGeneration.useSchematics", "Use Schematics", Material.STRUCTURE_BLOCK, false)
                .withHint("Requires WorldEdit"));
        settings.put(24, Setting.bool("dungeonGeneration.useVoidWorld", "Use Void World", Material.ENDER_PEARL, false));
        settings.put(25, Setting.bool("dungeonGeneration.containmentEnabled", "Containment", Material.SHIELD, true));

        settings.put(28, Setting.integer("dungeonGeneration.baseY", "Dungeon Base Y", Material.STONE, 24, -64, 320));
        settings.put(29, Setting.integer("dungeonGeneration.maxRoomsHardCap", "Max Rooms Hard Cap", Material.MAP, 11, 3, 100));
        settings.put(30, Setting.integer("dungeonGeneration.maxDistanceFromStart", "Max Distance From Start", Material.COMPASS, 6, 2, 100));
        settings.put(31, Setting.integer("dungeonGeneration.boundaryPadding", "Boundary Padding", Material.GRAY_STAINED_GLASS_PANE, 10, 0, 100));
        settings.put(32, Setting.integer("dungeonGeneration.boundaryThickness", "Boundary Thickness", Material.IRON_BARS, 2, 0, 50));
        settings.put(33, Setting.integer("commands.unstuckCooldownSeconds", "Unstuck Cooldown (sec)", Material.CHORUS_FRUIT, 45, 0, 600));

        return settings;
    }

    /**
     * Every slot is first set to filler, then setting icons and buttons overwrite theirs, so slots
     * without a setting stay filler. Icons read the config on each call, which is why handlers
     * rerender after any change.
     */
    private void render(Session session) {
        if (session == null || session.inventory == null) {
            return;
        }

        for (int slot = 0; slot < SIZE; slot++) {
            session.inventory.setItem(slot, filler(Material.BLACK_STAINED_GLASS_PANE, " "));
        }

        for (Map.Entry<Integer, Setting> entry : session.settingsBySlot.entrySet()) {
            session.inventory.setItem(entry.getKey(), entry.getValue().buildIcon(plugin));
        }

        session.inventory.setItem(SLOT_RELOAD, button(Material.EMERALD_BLOCK,
                ChatColor.GREEN + "" + ChatColor.BOLD + "Reload Plugin",
                List.of(ChatColor.GRAY + "Save and refresh runtime state.")));
        session.inventory.setItem(SLOT_CLOSE, button(Material.BARRIER,
                ChatColor.RED + "" + ChatColor.BOLD + "Close",
                List.of(ChatColor.GRAY + "Exit the settings panel.")));
    }

    /**
     * The three checks narrow handling to clicks by a player, in a view whose top inventory is a
     * settings panel, landing in that top inventory; clicks in the player's own inventory pass
     * through uncancelled.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        if (!(event.getView().getTopInventory().getHolder() instanceof SettingsHolder)) {
            return;
        }
        if (event.getClickedInventory() == null || !event.getClickedInventory().equals(event.getView().getTopInventory())) {
            return;
        }
        // Cancelling before the session lookup keeps items in the panel even when no session is
        // found.
        event.setCancelled(true);

        Session session = sessions.get(player.getUniqueId());
        if (session == null) {
            return;
        }

        int slot = event.getSlot();
        if (slot == SLOT_CLOSE) {
            player.closeInventory();
            return;
        }
        // Reload calls reloadPluginState and redraws, so icons show whatever config the reload
        // leaves in memory.
        if (slot == SLOT_RELOAD) {
            plugin.reloadPluginState();
            render(session);
            player.sendMessage(ChatColor.GREEN + "MythicDungeons reloaded.");
            return;
        }

        Setting setting = session.settingsBySlot.get(slot);
        if (setting == null) {
            return;
        }

        // applyClick only changes the in-memory config; saving follows here, and false means
        // nothing changed, so no save or message happens.
        boolean changed = setting.applyClick(plugin, event.getClick());
        if (!changed) {
            return;
        }
        // If saving, reloading or rendering throws, the player sees the exception message, and the
        // in-memory config keeps the value applyClick set.
        try {
            plugin.saveConfig();
            plugin.reloadPluginState();
            render(session);
            player.sendMessage(ChatColor.AQUA + "Updated " + setting.displayName + ChatColor.GRAY + " -> " + ChatColor.WHITE + setting.readDisplayValue(plugin));
        } catch (Exception ex) {
            player.sendMessage(ChatColor.RED + "Failed to save config: " + ex.getMessage());
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }
        if (!(event.getInventory().getHolder() instanceof SettingsHolder)) {
            return;
        }
        // Opening a new panel closes the old one; its close leaves the new panel's session alone.
        Session session = sessions.get(player.getUniqueId());
        if (session != null && session.inventory == event.getInventory()) {
            sessions.remove(player.getUniqueId());
        }
    }

    /**
     * Item meta can be null for some materials; the item is then returned plain.
     */
    private ItemStack button(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material, 1);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            meta.setLore(lore);
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * A hidden enchantment gives the filler panes a glint without showing enchantment text.
     */
    private ItemStack filler(Material material, String name) {
        ItemStack item = new ItemStack(material, 1);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            meta.addEnchant(Enchantment.DURABILITY, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS, ItemFlag.HIDE_ATTRIBUTES);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Serves as the marker that identifies a settings panel; getInventory returns the inventory
     * open assigns after creation.
     */
    private static final class SettingsHolder implements InventoryHolder {
        private final UUID owner;
        private Inventory inventory;

        private SettingsHolder(UUID owner) {
            this.owner = owner;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    /**
     * Binds a player to the exact inventory instance opened for them, which the close handler
     * compares by identity, plus the slots that inventory edits.
     */
    private static final class Session {
        private final UUID owner;
        private final Inventory inventory;
        private final Map<Integer, Setting> settingsBySlot = new HashMap<>();

        private Session(UUID owner, Inventory inventory) {
            this.owner = owner;
            this.inventory = inventory;
        }
    }

    /**
     * path is the config key read and written; boolean settings use defaultBool, integer settings
     * use defaultInt, min and max, and the unused fields stay zero or false.
     */
    private static final class Setting {
        private final String path;
        private final String displayName;
        private final Material iconMaterial;
        private final SettingType type;
        private final int defaultInt;
        private final boolean defaultBool;
        private final int min;
        private final int max;
        private String hint;

        private Setting(String path, String displayName, Material iconMaterial, SettingType type, int defaultInt, boolean defaultBool, int min, int max) {
            this.path = path;
            this.displayName = displayName;
            this.iconMaterial = iconMaterial;
            this.type = type;
            this.defaultInt = defaultInt;
            this.defaultBool = defaultBool;
            this.min = min;
            this.max = max;
        }

        static Setting bool(String path, String displayName, Material iconMaterial, boolean defaultValue) {
            return new Setting(path, displayName, iconMaterial, SettingType.BOOLEAN, 0, defaultValue, 0, 0);
        }

        static Setting integer(String path, String displayName, Material iconMaterial, int defaultValue, int min, int max) {
            return new Setting(path, displayName, iconMaterial, SettingType.INTEGER, defaultValue, false, min, max);
        }

        /**
         * Mutates and returns this so a hint can be chained onto a factory call in buildSettings.
         */
        Setting withHint(String hint) {
            this.hint = hint;
            return this;
        }

        /**
         * enabled is true only for a boolean setting whose config value, or default when absent,
         * is true; integer icons are never enabled.
         */
        ItemStack buildIcon(MythicDungeons plugin) {
            boolean enabled = type == SettingType.BOOLEAN && plugin.getConfig().getBoolean(path, defaultBool);
            ItemStack item = new ItemStack(iconMaterial, 1);
            ItemMeta meta = item.getItemMeta();
            if (meta == null) {
                return item;
            }

            if (type == SettingType.BOOLEAN) {
                meta.setDisplayName(ChatColor.AQUA + displayName + ChatColor.GRAY + " [" + (enabled ? ChatColor.GREEN + "ON" : ChatColor.RED + "OFF") + ChatColor.GRAY + "]");
            } else {
                meta.setDisplayName(ChatColor.AQUA + displayName);
            }

            ArrayList<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + "Key: " + ChatColor.DARK_GRAY + path);
            // A null or blank hint adds no lore line.
            if (hint != null && !hint.isBlank()) {
                lore.add(ChatColor.DARK_PURPLE + hint);
            }
            lore.add("");
            lore.add(ChatColor.YELLOW + "Current: " + ChatColor.WHITE + readDisplayValue(plugin));
            lore.add("");
            if (type == SettingType.BOOLEAN) {
                lore.add(ChatColor.GRAY + "Click to toggle.");
            } else {
                lore.add(ChatColor.GRAY + "Left: +1 | Right: -1");
                lore.add(ChatColor.GRAY + "Shift+Left: +10 | Shift+Right: -10");
                lore.add(ChatColor.DARK_GRAY + "Min: " + min + " | Max: " + max);
            }
            meta.setLore(lore);
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            // Only an ON boolean gets the unbreaking glint; if the key lookup finds no
            // enchantment, the icon is left without it.
            if (type == SettingType.BOOLEAN && enabled) {
                Enchantment glowEnchant = Enchantment.getByKey(NamespacedKey.minecraft("unbreaking"));
                if (glowEnchant != null) {
                    meta.addEnchant(glowEnchant, 1, true);
                    meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                }
            }
            item.setItemMeta(meta);
            return item;
        }

        /**
         * Missing keys fall back to the setting's default, so a fresh config shows defaults, for
         * example 5 for maxPartySize.
         */
        String readDisplayValue(MythicDungeons plugin) {
            if (type == SettingType.BOOLEAN) {
                return plugin.getConfig().getBoolean(path, defaultBool)
                        ? ChatColor.GREEN + "ON"
                        : ChatColor.RED + "OFF";
            }
            int value = plugin.getConfig().getInt(path, defaultInt);
            return ChatColor.GOLD + String.valueOf(value);
        }

        boolean applyClick(MythicDungeons plugin, ClickType click) {
            // A double click also sends its two single clicks, so it changes nothing itself.
            if (click == ClickType.DOUBLE_CLICK) {
                return false;
            }
            // Any other click type toggles a boolean, including middle and number-key clicks.
            if (type == SettingType.BOOLEAN) {
                boolean current = plugin.getConfig().getBoolean(path, defaultBool);
                plugin.getConfig().set(path, !current);
                return true;
            }
            // Checked only after the boolean branch, so a null click still toggles a boolean.
            if (click == null) {
                return false;
            }
            // Left adds 1, shift-left 10, right subtracts 1, shift-right 10; other click types
            // change integers not at all.
            int delta = 0;
            if (click.isLeftClick()) {
                delta = click.isShiftClick() ? 10 : 1;
            } else if (click.isRightClick()) {
                delta = click.isShiftClick() ? -10 : -1;
            } else {
                return false;
            }
            int current = plugin.getConfig().getInt(path, defaultInt);
            int updated = current + delta;
            // Clamping can still move an out-of-range stored value: maxPartySize stored as 0 with
            // a right click gives -1, clamped to 1, a change from 0. Enrage timer at 7195 with
            // shift-left gives 7205, clamped to 7200.
            updated = Math.max(min, Math.min(max, updated));
            // At a limit the clamp gives back the current value, for example 7200 shift-left, so
            // false is returned and nothing is saved.
            if (updated == current) {
                return false;
            }
            plugin.getConfig().set(path, updated);
            return true;
        }
    }

    /**
     * Chooses how a Setting renders its icon, reads its value and reacts to clicks.
     */
    private enum SettingType {
        BOOLEAN,
        INTEGER
    }
}
