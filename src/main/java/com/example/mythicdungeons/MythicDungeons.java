/*
 * Bootstraps the dungeon plugin on the Bukkit platform. On enable it writes default config files,
 * builds storage and then the game managers in the order their constructors need, links two
 * back-references, registers commands, aliases and listeners, and starts the party and instance
 * systems. Any failure during enable is logged and the plugin disables itself. On disable the
 * managers are stopped and cleared before storage is closed. reloadPluginState re-reads config,
 * pushes it to several managers and rebuilds the update checker, while getters expose the shared
 * managers to other code.
 */
package com.example.mythicdungeons;

import com.example.mythicdungeons.admin.AdminSettingsGuiManager;
import com.example.mythicdungeons.boss.BossManager;
import com.example.mythicdungeons.combat.CombatMechanics;
import com.example.mythicdungeons.command.AliasCommandExecutor;
import com.example.mythicdungeons.command.DungeonCommandHandler;
import com.example.mythicdungeons.command.PartyCommandHandler;
import com.example.mythicdungeons.contracts.ContractManager;
import com.example.mythicdungeons.data.DataStorage;
import com.example.mythicdungeons.dungeon.DungeonGenerator;
import com.example.mythicdungeons.instance.InstanceManager;
import com.example.mythicdungeons.listener.BossEntityDeathListener;
import com.example.mythicdungeons.listener.BossTargetListener;
import com.example.mythicdungeons.listener.CombatDamageListener;
import com.example.mythicdungeons.listener.CombatHealListener;
import com.example.mythicdungeons.listener.DownedPlayerMoveListener;
import com.example.mythicdungeons.listener.DungeonBoundaryListener;
import com.example.mythicdungeons.listener.DungeonChestListener;
import com.example.mythicdungeons.listener.DungeonProtectionListener;
import com.example.mythicdungeons.listener.PlayerDeathDungeonListener;
import com.example.mythicdungeons.listener.PlayerJoinListener;
import com.example.mythicdungeons.listener.PlayerQuitListener;
import com.example.mythicdungeons.listener.PlayerRespawnDungeonListener;
import com.example.mythicdungeons.listener.ReviveInteractListener;
import com.example.mythicdungeons.listener.ShopInventoryListener;
import com.example.mythicdungeons.listener.WorldUnloadProtectionListener;
import com.example.mythicdungeons.loot.LootManager;
import com.example.mythicdungeons.party.PartySystem;
import com.example.mythicdungeons.reward.RewardCalculator;
import com.example.mythicdungeons.scale.DifficultyScaler;
import com.example.mythicdungeons.shop.ShopAdminGuiManager;
import com.example.mythicdungeons.update.ModrinthUpdateChecker;

import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.java.JavaPlugin;

public class MythicDungeons extends JavaPlugin {

    /**
     * Every manager is built once in onEnable. If enable throws partway, the later fields stay
     * null, which is why onDisable checks each one before using it.
     */
    private DataStorage dataStorage;
    private DifficultyScaler difficultyScaler;
    private DungeonGenerator dungeonGenerator;
    private PartySystem partySystem;
    private RewardCalculator rewardCalculator;
    private InstanceManager instanceManager;
    private LootManager lootManager;
    private BossManager bossManager;
    private CombatMechanics combatMechanics;
    private ContractManager contractManager;
    private ShopAdminGuiManager shopAdminGuiManager;
    private AdminSettingsGuiManager adminSettingsGuiManager;
    private ModrinthUpdateChecker updateChecker;

    @Override
    public void onEnable() {
        try {
            // Passing false to saveResource keeps any copy of these YAML files already on disk, so
            // admin edits survive restarts.
            saveDefaultConfig();
            saveResource("dungeons.yml", false);
            saveResource("bosses.yml", false);
            saveResource("loot.yml", false);
            // Storage is created and initialized first because the party, reward, loot, contract
            // and combat managers all take it in their constructors.
            dataStorage = new DataStorage(this);
            dataStorage.initialize();
            difficultyScaler = new DifficultyScaler(this);
            dungeonGenerator = new DungeonGenerator(this);
            partySystem = new PartySystem(this, dataStorage);
            rewardCalculator = new RewardCalculator(this, dataStorage);
            lootManager = new LootManager(this, dataStorage);
            contractManager = new ContractManager(this, dataStorage);
            shopAdminGuiManager = new ShopAdminGuiManager(this, lootManager);
            adminSettingsGuiManager = new AdminSettingsGuiManager(this);
            // InstanceManager can only be built here, after the generator, party, storage, reward
            // and contract managers it receives. BossManager in turn needs the instance manager.
            instanceManager = new InstanceManager(this, dungeonGenerator, partySystem, dataStorage, rewardCalculator, contractManager);
            bossManager = new BossManager(this, difficultyScaler, lootManager, partySystem, instanceManager);
            combatMechanics = new CombatMechanics(this, instanceManager, partySystem, dataStorage);
            // Any failure inside this call is caught within it, so a broken update checker never
            // aborts the rest of enable.
            reloadUpdateChecker();
            // PartySystem is built before InstanceManager, and InstanceManager before BossManager,
            // yet each needs the later object. These links are set here by setters, ahead of the
            // start calls that put them to use.
            partySystem.setInstanceManager(instanceManager);
            instanceManager.setBossManager(bossManager);

            registerCommands();
            registerListeners();

            // Starting happens only after commands and listeners are registered, so the systems
            // never run without their handlers in place.
            partySystem.start();
            instanceManager.start();
            getLogger().info("MythicDungeons enabled.");
        } catch (Throwable ex) {
            getLogger().log(Level.SEVERE, "Failed to enable MythicDungeons", ex);
            Bukkit.getPluginManager().disablePlugin(this);
        }
    }

    /**
     * Stops any running checker first, then builds a new one from the updateChecker.* config keys.
     * It leaves the field null when the checker is disabled, has no usable project id, or fails to
     * start.
     */
    private void reloadUpdateChecker() {
        try {
            // Stopping the old instance first means a reload never leaves two checkers running
            // side by side.
            if (updateChecker != null) {
                updateChecker.stop();
                updateChecker = null;
            }
            // A missing key counts as enabled.
            if (!getConfig().getBoolean("updateChecker.enabled", true)) {
                return;
            }

            String projectId = getConfig().getString("updateChecker.projectId", "VwL5bbjd");
            // A blank project id turns the checker off silently instead of starting it with
            // nothing to query.
            if (projectId == null || projectId.isBlank()) {
                return;
            }

            String projectSlug = getConfig().getString("updateChecker.projectSlug", "mythicdungeons");
            // Unlike the other keys, a null slug is replaced with an empty string instead of its
            // default.
            if (projectSlug == null) {
                projectSlug = "";
            }

            String adminPermission = getConfig().getString("updateChecker.adminPermission", "mythicdungeons.admin");
            // A blank permission falls back to the admin node, so notices always go to some
            // permission group.
            if (adminPermission == null || adminPermission.isBlank()) {
                adminPermission = "mythicdungeons.admin";
            }

            // The base of both API requests, without a trailing slash.
            String apiUrl = getConfig().getString("updateChecker.apiUrl", "https://api.modrinth.com");
            if (apiUrl == null || apiUrl.isBlank()) {
                apiUrl = "https://api.modrinth.com";
            }

            updateChecker = new ModrinthUpdateChecker(this, projectId, projectSlug, adminPermission, apiUrl);
            updateChecker.start();
        } catch (Throwable ex) {
            // Keep plugin startup safe even if update checker fails.
            getLogger().log(Level.FINE, "Update checker failed to start.", ex);
            updateChecker = null;
        }
    }

    @Override
    public void onDisable() {
        // Party and instance systems are stopped first, instances and bosses are cleared next, and
        // storage is closed last. The managers built on storage are therefore shut down before it
        // goes away.
        try {
            if (partySystem != null) {
                partySystem.stop();
            }
            if (instanceManager != null) {
                instanceManager.stop();
                instanceManager.clearAllInstances();
            }
            if (bossManager != null) {
                bossManager.clearBosses();
            }
            if (dataStorage != null) {
                dataStorage.close();
            }
            if (updateChecker != null) {
                updateChecker.stop();
            }
        } catch (Throwable ex) {
            getLogger().log(Level.SEVERE, "Error disabling MythicDungeons", ex);
        }
    }

    /**
     * A single handler object serves both its main command and all of its aliases, so they share
     * one state.
     */
    private void registerCommands() {
        DungeonCommandHandler dungeonHandler = new DungeonCommandHandler(this, instanceManager, partySystem, dataStorage, lootManager, bossManager, contractManager, shopAdminGuiManager);
        PartyCommandHandler partyHandler = new PartyCommandHandler(partySystem);

        registerCommand("dungeon", dungeonHandler);
        registerCommand("party", partyHandler);

        // Each alias wraps the same handler together with the subcommand word it stands for. For
        // example, dcreate reaches the dungeon handler with "create" as its fixed prefix.
        registerAlias("dcreate", dungeonHandler, "create");
        registerAlias("denter", dungeonHandler, "enter");
        registerAlias("dleave", dungeonHandler, "leave");
        registerAlias("dinfo", dungeonHandler, "info");
        registerAlias("dunstuck", dungeonHandler, "unstuck");
        registerAlias("dlist", dungeonHandler, "list");
        registerAlias("dshop", dungeonHandler, "shop");
        registerAlias("dleaderboard", dungeonHandler, "leaderboard");

        registerAlias("pcreate", partyHandler, "create");
        registerAlias("pinvite", partyHandler, "invite");
        registerAlias("paccept", partyHandler, "accept");
        registerAlias("pkick", partyHandler, "kick");
        registerAlias("pleave", partyHandler, "leave");
        registerAlias("pdisband", partyHandler, "disband");
        registerAlias("pinfo", partyHandler, "info");
        registerAlias("previve", partyHandler, "revive");

        registerAlias("mdadmin", dungeonHandler, "admin");
    }

    /**
     * getCommand returns null for a command missing from the plugin descriptor. The exception
     * raised here then aborts onEnable and disables the plugin.
     */
    private void registerCommand(String name, CommandExecutor executor) {
        PluginCommand command = getCommand(name);
        if (command == null) {
            throw new IllegalStateException("Command not defined: " + name);
        }
        command.setExecutor(executor);
        // Tab completion is attached only when the handler also implements TabCompleter.
        if (executor instanceof TabCompleter completer) {
            command.setTabCompleter(completer);
        }
    }

    private void registerAlias(String alias, CommandExecutor delegate, String fixedPrefix) {
        PluginCommand command = getCommand(alias);
        if (command == null) {
            throw new IllegalStateException("Alias command not defined: " + alias);
        }
        // Alias commands get an executor but no tab completer.
        command.setExecutor(new AliasCommandExecutor(delegate, fixedPrefix));
    }

    /**
     * Every listener is registered against this plugin. The two GUI managers are registered
     * directly because they are themselves listeners.
     */
    private void registerListeners() {
        Bukkit.getPluginManager().registerEvents(new PlayerQuitListener(partySystem, instanceManager), this);
        Bukkit.getPluginManager().registerEvents(new PlayerJoinListener(this, dataStorage), this);
        Bukkit.getPluginManager().registerEvents(new DownedPlayerMoveListener(partySystem), this);
        Bukkit.getPluginManager().registerEvents(new ReviveInteractListener(partySystem), this);
        Bukkit.getPluginManager().registerEvents(new CombatDamageListener(combatMechanics, bossManager), this);
        Bukkit.getPluginManager().registerEvents(new CombatHealListener(combatMechanics), this);
        Bukkit.getPluginManager().registerEvents(new PlayerDeathDungeonListener(combatMechanics, partySystem), this);
        Bukkit.getPluginManager().registerEvents(new PlayerRespawnDungeonListener(this, instanceManager, combatMechanics, partySystem), this);
        Bukkit.getPluginManager().registerEvents(new DungeonProtectionListener(instanceManager), this);
        Bukkit.getPluginManager().registerEvents(new DungeonBoundaryListener(this, instanceManager), this);
        Bukkit.getPluginManager().registerEvents(new DungeonChestListener(instanceManager, lootManager), this);
        Bukkit.getPluginManager().registerEvents(new ShopInventoryListener(lootManager), this);
        // These are the same instances that the command handler and the getters hand out, so GUI
        // state is shared between them.
        Bukkit.getPluginManager().registerEvents(shopAdminGuiManager, this);
        Bukkit.getPluginManager().registerEvents(adminSettingsGuiManager, this);
        Bukkit.getPluginManager().registerEvents(new BossEntityDeathListener(bossManager), this);
        Bukkit.getPluginManager().registerEvents(new BossTargetListener(this, instanceManager, partySystem), this);
        Bukkit.getPluginManager().registerEvents(new WorldUnloadProtectionListener(instanceManager), this);
    }

    /**
     * reloadConfig runs first so every later reload reads the fresh values. The fields are used
     * without null checks, so this must only be called after onEnable has built every manager.
     */
    public void reloadPluginState() {
        reloadConfig();
        // The checker is rebuilt rather than reconfigured, so changes to its enabled flag, project
        // id or API base take effect here.
        reloadUpdateChecker();
        difficultyScaler.reload();
        dungeonGenerator.reload();
        lootManager.reload();
        bossManager.reload();
        contractManager.reload();
        partySystem.reloadConfig();
        instanceManager.reloadConfig();
        combatMechanics.reloadConfig();
    }

    public DungeonGenerator getDungeonGenerator() {
        return dungeonGenerator;
    }

    public LootManager getLootManager() {
        return lootManager;
    }

    public BossManager getBossManager() {
        return bossManager;
    }

    public InstanceManager getInstanceManager() {
        return instanceManager;
    }

    public PartySystem getPartySystem() {
        return partySystem;
    }

    public DataStorage getDataStorage() {
        return dataStorage;
    }

    /**
     * Returns null when the checker is disabled, has a blank project id, or failed to start.
     */
    public ModrinthUpdateChecker getUpdateChecker() {
        return updateChecker;
    }

    public AdminSettingsGuiManager getAdminSettingsGuiManager() {
        return adminSettingsGuiManager;
    }
}
