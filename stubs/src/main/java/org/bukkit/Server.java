// Stand-in of the Paper server API for running the plug-in here; not the real server.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The stand-in server: worlds, players, entities, plug-ins, commands and the scheduler, all in
 * one process. Worlds live under the server's folder, plug-in data under plugins/NAME.
 */
public class Server {
    private final File root;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<UUID, Entity> entities = new ConcurrentHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private volatile PrintStream out;

    public Server(File root) {
        this.root = root;
        root.mkdirs();
        Bukkit.setServer(this);
        createWorld(new WorldCreator("world"));
    }

    /** Where what players are sent is printed; null prints nothing. */
    public void setOutput(PrintStream out) {
        this.out = out;
    }

    public void printTo(Player player, String text) {
        PrintStream stream = out;
        if (stream != null) {
            stream.println("[" + player.getName() + "] " + text);
        }
    }

    public File getWorldContainer() {
        return root;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    // Plug-ins

    /** Loads a plug-in jar: plugin.yml, then its main class through a class loader of its own. */
    public JavaPlugin loadPlugin(File jar) throws IOException, ReflectiveOperationException {
        URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, Server.class.getClassLoader());
        return loadPlugin(loader, loader.findResource("plugin.yml"));
    }

    /** Loads the plug-in whose plugin.yml and classes the given loader holds. */
    public JavaPlugin loadPlugin(ClassLoader loader) throws IOException, ReflectiveOperationException {
        return loadPlugin(loader, loader.getResource("plugin.yml"));
    }

    private JavaPlugin loadPlugin(ClassLoader loader, URL descriptor) throws IOException, ReflectiveOperationException {
        if (descriptor == null) {
            throw new IOException("plugin.yml not found");
        }
        PluginDescriptionFile description;
        try (InputStream in = descriptor.openStream()) {
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(description, new File(new File(root, "plugins"), description.getName()));
        plugins.add(plugin);
        pluginManager.addPlugin(plugin);
        return plugin;
    }

    public void enablePlugins() {
        for (JavaPlugin plugin : plugins) {
            plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            pluginManager.enablePlugin(plugin);
        }
    }

    public boolean isDefaultPermission(String node) {
        for (JavaPlugin plugin : plugins) {
            if ("true".equalsIgnoreCase(plugin.getDescription().getPermissionDefault(node))) {
                return true;
            }
        }
        return false;
    }

    /** Disables every plug-in and stops the scheduler's workers. */
    public void shutdown() {
        for (JavaPlugin plugin : new ArrayList<>(plugins)) {
            plugin.getLogger().info("Disabling " + plugin.getName());
            pluginManager.disablePlugin(plugin);
        }
        scheduler.shutdown();
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            scheduler.tick();
        }
    }

    // Commands

    private PluginCommand findCommand(String label) {
        for (JavaPlugin plugin : plugins) {
            for (PluginCommand command : plugin.getCommands()) {
                if (command.getName().equalsIgnoreCase(label)
                        || command.getAliases().stream().anyMatch(a -> a.equalsIgnoreCase(label))) {
                    return command;
                }
            }
        }
        return null;
    }

    /** Runs "name args..." (without the slash) as the sender typed it. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.trim().split(" +");
        PluginCommand command = findCommand(parts[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return true;
    }

    /** The completions for the last argument of a partly typed command line. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        PluginCommand command = findCommand(parts[0]);
        if (command == null || parts.length < 2) {
            return List.of();
        }
        return command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    // Worlds

    public synchronized World createWorld(WorldCreator creator) {
        World existing = worlds.get(creator.name());
        if (existing != null) {
            return existing;
        }
        File folder = new File(root, creator.name());
        folder.mkdirs();
        World world = new World(creator.name(), folder, creator.generator());
        worlds.put(creator.name(), world);
        return world;
    }

    public synchronized List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    public synchronized World getWorld(String name) {
        // World names are matched case-sensitively here, whereas a real server finds a world by
        // its name in any case.
        return worlds.get(name);
    }

    public synchronized World getWorld(UUID uid) {
        return worlds.values().stream().filter(w -> w.getUID().equals(uid)).findFirst().orElse(null);
    }

    /** As a real server: the main world and a world with players in it stay; the event may refuse. */
    public boolean unloadWorld(World world, boolean save) {
        // The save flag is ignored and nothing is written to disk, while a real server saves the
        // world's chunks when it is true.
        if (world == null || getWorld(world.getName()) != world || getWorlds().get(0) == world || !world.getPlayers().isEmpty()) {
            return false;
        }
        if (pluginManager.callEvent(new WorldUnloadEvent(world)).isCancelled()) {
            return false;
        }
        for (Entity entity : world.getEntities()) {
            entities.remove(entity.getUniqueId());
        }
        synchronized (this) {
            worlds.remove(world.getName());
        }
        return true;
    }

    // Entities

    public Entity createEntity(EntityType type, Location location) {
        Entity entity;
        if (!type.isAlive()) {
            entity = new Entity(type, location, UUID.randomUUID());
        } else if (type.isHostile()) {
            entity = new Monster(type, location, defaultHealth(type));
        } else {
            entity = new Mob(type, location, defaultHealth(type));
        }
        entities.put(entity.getUniqueId(), entity);
        return entity;
    }

    private static double defaultHealth(EntityType type) {
        return switch (type) {
            case IRON_GOLEM -> 100.0D;
            case EVOKER, WITCH -> 24.0D;
            case SPIDER -> 16.0D;
            case CAVE_SPIDER -> 12.0D;
            case VEX -> 14.0D;
            case SILVERFISH -> 8.0D;
            default -> 20.0D;
        };
    }

    public void forgetEntity(Entity entity) {
        entities.remove(entity.getUniqueId());
    }

    public Entity getEntity(UUID id) {
        Entity entity = entities.get(id);
        return entity != null ? entity : getPlayer(id);
    }

    /** Every living entity of every world, players included. */
    public List<LivingEntity> getLivingEntities() {
        List<LivingEntity> result = new ArrayList<>();
        for (World world : getWorlds()) {
            result.addAll(world.getLivingEntities());
        }
        return result;
    }

    // Players

    /** A player connects: placed at the main world's spawn, then PlayerJoinEvent. */
    public Player join(String name, boolean op) {
        Player player = getPlayerExact(name);
        if (player != null) {
            return player;
        }
        player = new Player(name, getWorlds().get(0).getSpawnLocation());
        player.setOp(op);
        synchronized (this) {
            players.put(name.toLowerCase(), player);
        }
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        player.closeInventory();
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.setOnline(false);
        synchronized (this) {
            players.remove(player.getName().toLowerCase());
        }
    }

    /** After a death: PlayerRespawnEvent, then the player is alive again where the event says. */
    public void respawn(Player player) {
        PlayerRespawnEvent event = new PlayerRespawnEvent(player, getWorlds().get(0).getSpawnLocation());
        pluginManager.callEvent(event);
        player.revive();
        player.teleport(event.getRespawnLocation());
    }

    public synchronized Collection<Player> getOnlinePlayers() {
        return new ArrayList<>(players.values());
    }

    public synchronized Player getPlayerExact(String name) {
        return name == null ? null : players.get(name.toLowerCase());
    }

    public synchronized Player getPlayer(UUID id) {
        return players.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        Player online = getPlayerExact(name);
        if (online != null) {
            return online;
        }
        UUID id = Player.offlineUuid(name);
        return new OfflinePlayer() {
            @Override
            public UUID getUniqueId() {
                return id;
            }

            @Override
            public String getName() {
                return name;
            }

            @Override
            public boolean isOnline() {
                return false;
            }
        };
    }
}
