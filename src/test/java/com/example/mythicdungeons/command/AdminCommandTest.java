/*
 * Exercises the admin side of the plug-in through the paths an op player uses. Commands go through
 * the server's dispatcher, and inventory panels are driven by firing InventoryClickEvent at raw
 * slots of the open view. Most checks read the chat the player received. Where a subcommand writes
 * files, the test reloads config.yml, dungeons.yml or loot.yml from the plug-in's data folder to
 * confirm what reached disk. Each test starts its own server, so no state carries over between
 * tests.
 */
package com.example.mythicdungeons.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mythicdungeons.TestServer;
import com.example.mythicdungeons.dungeon.DungeonTier;
import com.example.mythicdungeons.instance.DungeonInstance;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** /dungeon admin: the permission gate and every admin subcommand, as an admin types and clicks them. */
class AdminCommandTest {

    @Test
    void onlyAdminsMayUseAdminCommandsAndStatusReportsTheServer() throws Exception {
        try (TestServer s = TestServer.start()) {
            Player bob = s.join("Bob");
            TestServer.take(bob);
            s.command(bob, "dungeon admin status");
            s.command(bob, "mdadmin reload");
            // The denial is the same for both command names. Comparing the whole list also proves
            // nothing else, such as a usage line, was sent.
            assertEquals(List.of("You do not have permission.", "You do not have permission."), TestServer.take(bob));

            Player alice = s.joinOp("Alice");
            s.command(alice, "dungeon admin");
            // With no subcommand the usage line is sent; only its start, before the subcommand
            // list, is matched.
            assertTrue(TestServer.saw(alice, "Usage: /dungeon admin <create|"));
            s.command(alice, "dungeon admin nonsense");
            assertTrue(TestServer.saw(alice, "Unknown admin subcommand."));
            s.command(alice, "mdadmin status");
            // No run has been started, so both the instance count and the queue are zero.
            assertTrue(TestServer.saw(alice, "Instances: 0/10 | Queue: 0"));
            assertTrue(TestServer.saw(alice, "Timeout: 60m | Unstuck Cooldown: 45s"));
        }
    }

    @Test
    void createAddsSchematicToTheTierPoolOnDisk() throws Exception {
        try (TestServer s = TestServer.start()) {
            Player alice = s.joinOp("Alice");
            File file = new File(s.plugin.getDataFolder(), "dungeons.yml");
            // The size is read from the loaded generator, so the preview count below proves the
            // edited file was loaded back.
            int before = s.plugin.getDungeonGenerator().getTierDefinition(DungeonTier.EXPERT).getRoomPool().size();

            s.command(alice, "dungeon admin create expert crystal_hall");
            assertTrue(TestServer.saw(alice, "Added schematic crystal_hall to tier EXPERT."));
            // The schematic is written into the expert list only; the novice list is checked as
            // one that must stay unchanged.
            assertTrue(YamlConfiguration.loadConfiguration(file).getStringList("tiers.EXPERT.roomPool").contains("crystal_hall"));
            assertFalse(YamlConfiguration.loadConfiguration(file).getStringList("tiers.NOVICE.roomPool").contains("crystal_hall"));
            // The generator is reloaded: the preview counts the new template.
            s.command(alice, "dungeon preview expert");
            assertTrue(TestServer.saw(alice, "Room Pool: " + (before + 1) + " templates"));

            TestServer.take(alice);
            s.command(alice, "dungeon admin create expert crystal_hall");
            s.command(alice, "dungeon admin create mythic crystal_hall");
            s.command(alice, "dungeon admin create expert");
            // Replies come in command order: a duplicate, an unknown tier name, and a missing
            // schematic argument.
            assertEquals(List.of("Schematic already in pool.",
                    "Invalid tier. Use: novice, apprentice, expert, master, legendary.",
                    "Usage: /dungeon admin create <tier> <schematic>"), TestServer.take(alice));
            // The duplicate attempt must leave a single entry on disk.
            assertEquals(1, YamlConfiguration.loadConfiguration(file).getStringList("tiers.EXPERT.roomPool").stream()
                    .filter("crystal_hall"::equals).count());
        }
    }

    @Test
    void setbossSpawnsInsideARunAndClearinstancesClosesEveryRun() throws Exception {
        try (TestServer s = TestServer.start()) {
            Player alice = s.joinOp("Alice");
            s.command(alice, "dungeon admin setboss frost_queen");
            // Outside a run there is no instance to spawn into.
            assertTrue(TestServer.saw(alice, "Could not spawn boss. You must be inside an active instance."));

            DungeonInstance run = s.startRun(alice);
            World world = run.getWorld();
            // The count is taken first so that any Frost Queen already in the run world is not
            // mistaken for the new one.
            long queensBefore = queens(world);
            // The upper-case name is accepted just as the lower-case one was.
            s.command(alice, "dungeon admin setboss FROST_QUEEN");
            assertTrue(TestServer.saw(alice, "Spawned test boss FROST_QUEEN."));
            assertEquals(queensBefore + 1, queens(world));
            s.command(alice, "dungeon admin setboss lich_king");
            assertTrue(TestServer.saw(alice, "Invalid boss type."));

            s.command(alice, "dungeon admin status");
            // Status now counts the one active run.
            assertTrue(TestServer.saw(alice, "Instances: 1/10"));
            TestServer.take(alice);
            s.command(alice, "dungeon admin clearinstances");
            assertTrue(TestServer.saw(alice, "All active instances were cleared."));
            // After clearinstances the manager holds no runs and the player is back in the main
            // world. The run world is unloaded and its folder deleted from the world container.
            assertTrue(s.plugin.getInstanceManager().getActiveInstances().isEmpty());
            assertNull(s.plugin.getInstanceManager().getInstanceByPlayer(alice.getUniqueId()));
            assertEquals("world", alice.getWorld().getName());
            assertNull(Bukkit.getWorld(world.getName()));
            assertFalse(new File(Bukkit.getWorldContainer(), world.getName()).exists());
        }
    }

    @Test
    void reloadAppliesTheEditedConfigFile() throws Exception {
        try (TestServer s = TestServer.start()) {
            Player alice = s.joinOp("Alice");
            File file = new File(s.plugin.getDataFolder(), "config.yml");
            // The file is edited outside the plug-in; nothing changes until reload reads it again.
            YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
            config.set("shop.title", "&6Relic Bazaar");
            config.set("commands.unstuckCooldownSeconds", 90);
            config.save(file);

            s.command(alice, "dungeon shop");
            // Before the reload the shop opens under its default title. The trailing space ends
            // the title, which is followed by the slot count.
            assertTrue(TestServer.saw(alice, "[opened] Dungeon Shop "));
            // Closing the shop means the next /dungeon shop builds a new inventory with the
            // reloaded title.
            alice.closeInventory();
            s.command(alice, "dungeon admin reload");
            assertTrue(TestServer.saw(alice, "MythicDungeons reloaded."));
            TestServer.take(alice);
            s.command(alice, "dungeon shop");
            s.command(alice, "dungeon admin status");
            // The colour code of the new title is not in the received text, so only the plain
            // title is matched.
            assertTrue(TestServer.saw(alice, "[opened] Relic Bazaar "));
            assertTrue(TestServer.saw(alice, "Unstuck Cooldown: 90s"));
        }
    }

    @Test
    void givelootGivesAnItemFromLootYmlWithItsRarity() throws Exception {
        try (TestServer s = TestServer.start()) {
            Player alice = s.joinOp("Alice");
            Player bob = s.join("Bob");
            YamlConfiguration loot = YamlConfiguration.loadConfiguration(new File(s.plugin.getDataFolder(), "loot.yml"));
            // Expected names are built from loot.yml the way a display name is shown: & codes are
            // translated to colours and then all colour is stripped. This makes them comparable
            // with the item's stripped name.
            Set<String> epicNames = loot.getConfigurationSection("items").getKeys(false).stream()
                    .filter(id -> "EPIC".equalsIgnoreCase(loot.getString("items." + id + ".rarity")))
                    .map(id -> ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', loot.getString("items." + id + ".displayName"))))
                    .collect(Collectors.toSet());

            s.command(alice, "dungeon admin giveloot Bob epic");
            assertTrue(TestServer.saw(alice, "Gave EPIC loot to Bob."));
            // The given item is expected in the recipient's first inventory slot.
            ItemStack item = bob.getInventory().getContents()[0];
            assertNotNull(item);
            assertTrue(epicNames.contains(ChatColor.stripColor(item.getItemMeta().getDisplayName())), item.toString());
            List<String> lore = item.getItemMeta().getLore();
            // The rarity is shown on the last lore line.
            assertEquals("Rarity: EPIC", ChatColor.stripColor(lore.get(lore.size() - 1)));

            TestServer.take(alice);
            s.command(alice, "dungeon admin giveloot Carol epic");
            s.command(alice, "dungeon admin giveloot Bob");
            // Replies in order: an offline target name, then a missing rarity argument.
            assertEquals(List.of("Target player not online.", "Usage: /dungeon admin giveloot <player> <rarity>"), TestServer.take(alice));
        }
    }

    @Test
    void shopEditorPlacesPricesAndSavesTheStockTheShopSells() throws Exception {
        try (TestServer s = TestServer.start()) {
            Player alice = s.joinOp("Alice");
            s.command(alice, "dungeon admin shopgui");
            // The editor is a 54-slot panel. Slots 45 and 47 save and close it, and 49, 51 and 52
            // act on the price of the selected slot.
            assertTrue(TestServer.saw(alice, "[opened] Dungeon Shop Editor (54 slots)"));
            // The built-in stock is laid out for editing.
            assertEquals(Material.GOLDEN_APPLE, top(alice).getItem(10).getType());

            click(alice, 51, ClickType.LEFT);
            assertTrue(TestServer.saw(alice, "Select a shop slot first."));
            alice.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND, 3));
            // Clicking a slot with an item in the main hand places that item with a cost of 100.
            // The stack size of 3 is kept, as the shop shows below.
            click(alice, 0, ClickType.LEFT);
            assertTrue(TestServer.saw(alice, "Placed item in slot 0 with cost 100 tokens."));
            // With an empty hand, later left-clicks select a slot instead of placing an item.
            alice.getInventory().setItemInMainHand(null);
            // A right-click clears the slot, removing the built-in golden apple from slot 10.
            click(alice, 10, ClickType.RIGHT);
            assertTrue(TestServer.saw(alice, "Cleared slot 10."));
            click(alice, 0, ClickType.LEFT);
            assertTrue(TestServer.saw(alice, "Selected slot 0."));
            // These two control clicks together take the selected slot's cost from 100 to 190.
            click(alice, 52, ClickType.LEFT);
            click(alice, 49, ClickType.LEFT);
            assertTrue(TestServer.saw(alice, "Slot 0 cost set to 190 tokens."));
            click(alice, 45, ClickType.LEFT);
            assertTrue(TestServer.saw(alice, "Shop config saved and reloaded."));
            // Saving writes the new cost into config.yml on disk, not only into the live shop.
            assertEquals(190, YamlConfiguration.loadConfiguration(new File(s.plugin.getDataFolder(), "config.yml"))
                    .getInt("shop.items.diamond_0.cost"));

            click(alice, 47, ClickType.LEFT);
            // Slot 47 closes the editor, leaving no open view.
            assertNull(alice.getOpenInventory());
            s.command(alice, "dungeon shop");
            Inventory shop = top(alice);
            ItemStack diamond = shop.getItem(0);
            assertEquals(Material.DIAMOND, diamond.getType());
            assertEquals(3, diamond.getAmount());
            assertEquals(List.of("Cost: 190 tokens"), diamond.getItemMeta().getLore().stream().map(ChatColor::stripColor).toList());
            // The cleared slot stays empty, and untouched stock such as the ender pearl at 12
            // remains.
            assertNull(shop.getItem(10));
            assertEquals(Material.ENDER_PEARL, shop.getItem(12).getType());
        }
    }

    @Test
    void settingsPanelTogglesAdjustsReloadsAndCloses() throws Exception {
        try (TestServer s = TestServer.start()) {
            Player alice = s.joinOp("Alice");
            File file = new File(s.plugin.getDataFolder(), "config.yml");
            s.command(alice, "dungeon admin settings");
            assertTrue(TestServer.saw(alice, "[opened] MythicDungeons | Settings (54 slots)"));

            // Slot 15 toggles shared loot. The new value is saved to file and the icon's name is
            // redrawn with the new state.
            click(alice, 15, ClickType.LEFT);
            assertTrue(TestServer.saw(alice, "Updated Shared Loot -> ON"));
            assertTrue(YamlConfiguration.loadConfiguration(file).getBoolean("sharedLoot"));
            assertTrue(ChatColor.stripColor(top(alice).getItem(15).getItemMeta().getDisplayName()).endsWith("[ON]"));

            // A left-click on slot 10 raises the max party size, which then reads 6 on disk.
            click(alice, 10, ClickType.LEFT);
            assertEquals(6, YamlConfiguration.loadConfiguration(file).getInt("maxPartySize"));
            // Shift right-click takes the size straight to 1, the floor that the next right-click
            // cannot go below.
            click(alice, 10, ClickType.SHIFT_RIGHT);
            assertTrue(TestServer.saw(alice, "Updated Max Party Size -> 1"));
            assertEquals(1, s.plugin.getConfig().getInt("maxPartySize"));
            TestServer.take(alice);
            // At the minimum a further decrease changes and saves nothing.
            click(alice, 10, ClickType.RIGHT);
            // The double click that follows two quick clicks changes nothing of its own.
            click(alice, 10, ClickType.DOUBLE_CLICK);
            click(alice, 15, ClickType.DOUBLE_CLICK);
            // Neither the clamped decrease nor the double clicks send any message.
            assertEquals(List.of(), TestServer.take(alice));
            assertEquals(1, s.plugin.getConfig().getInt("maxPartySize"));
            assertTrue(s.plugin.getConfig().getBoolean("sharedLoot"));
            s.command(alice, "dungeon preview novice");
            // The preview's party range now tops out at 1.
            assertTrue(TestServer.saw(alice, "Party Size: 1-1"));

            // Reload re-reads the file, edited outside the panel.
            YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
            config.set("sharedLoot", false);
            config.save(file);
            // Slot 45 of the settings panel reloads from disk, so the outside edit turns shared
            // loot off and the icon is redrawn as OFF.
            click(alice, 45, ClickType.LEFT);
            assertTrue(TestServer.saw(alice, "MythicDungeons reloaded."));
            assertFalse(s.plugin.getConfig().getBoolean("sharedLoot"));
            assertTrue(ChatColor.stripColor(top(alice).getItem(15).getItemMeta().getDisplayName()).endsWith("[OFF]"));

            // Slot 49 closes the settings panel.
            click(alice, 49, ClickType.LEFT);
            assertNull(alice.getOpenInventory());
        }
    }

    /**
     * Counts living Frost Queens in one world: Stray entities that are not dead and whose
     * colour-stripped custom name contains the boss name. Unnamed Strays are skipped.
     */
    private static long queens(World world) {
        return Bukkit.getServer().getLivingEntities().stream()
                .filter(e -> e.getType() == EntityType.STRAY && world.equals(e.getWorld()) && !e.isDead())
                .map(LivingEntity::getCustomName)
                .filter(name -> name != null && ChatColor.stripColor(name).contains("Frost Queen"))
                .count();
    }

    /**
     * The top inventory of the open view is the plug-in's panel, not the player's own inventory.
     */
    private static Inventory top(Player player) {
        return player.getOpenInventory().getTopInventory();
    }

    private static void click(Player player, int rawSlot, ClickType type) {
        // The click goes through the plugin manager, so the plug-in's registered listener handles
        // it as it would a real click. rawSlot indexes the whole view, so low numbers land in the
        // top panel.
        Bukkit.getPluginManager().callEvent(new InventoryClickEvent(player.getOpenInventory(), rawSlot, type));
    }
}
