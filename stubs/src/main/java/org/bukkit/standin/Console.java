// Stand-in of the Paper server API for running the plug-in here; not the real server.
package org.bukkit.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Starts the stand-in server with one plug-in jar and turns console lines into what players do.
 * Usage: Console [--manual-ticks] [--dir FOLDER] PLUGIN.jar
 */
public final class Console {
    private static final String EOF = "\u0000eof";

    private final Server server;

    private Console(Server server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        boolean manual = false;
        File dir = new File("server");
        File jar = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--manual-ticks" -> manual = true;
                case "--dir" -> dir = new File(args[++i]);
                default -> jar = new File(args[i]);
            }
        }
        if (jar == null) {
            System.err.println("Usage: Console [--manual-ticks] [--dir FOLDER] PLUGIN.jar");
            System.exit(2);
        }
        Server server = new Server(dir);
        server.setOutput(System.out);
        server.loadPlugin(jar);
        server.enablePlugins();
        new Console(server).run(manual);
        server.shutdown();
        System.exit(0);
    }

    private void run(boolean manual) throws InterruptedException {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    lines.put(line);
                }
            } catch (Exception ignored) {
                // End of input.
            }
            lines.add(EOF);
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();

        long nextTick = System.currentTimeMillis() + 50;
        while (true) {
            String line = manual ? lines.take()
                    : lines.poll(Math.max(0, nextTick - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            if (line != null) {
                if (line.equals(EOF) || line.trim().equals("stop")) {
                    return;
                }
                try {
                    handle(line);
                } catch (RuntimeException ex) {
                    System.out.println("Error: " + ex);
                }
            }
            if (!manual && System.currentTimeMillis() >= nextTick) {
                server.tick(1);
                nextTick = Math.max(nextTick + 50, System.currentTimeMillis() - 1000);
            }
        }
    }

    private void handle(String typed) {
        // The tab line keeps the text as typed, so a trailing space asks for every completion.
        String line = typed.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        String[] a = line.split(" +");
        if (a.length >= 2 && a[1].startsWith("/")) {
            server.dispatchCommand(player(a[0]), line.substring(line.indexOf('/') + 1));
            return;
        }
        switch (a[0].toLowerCase(Locale.ROOT)) {
            case "join" -> server.join(a[1], a.length > 2 && a[2].equalsIgnoreCase("op"));
            case "quit" -> server.quit(player(a[1]));
            case "tab" -> System.out.println("[tab] " + String.join(", ",
                    server.tabComplete(player(a[1]), typed.substring(typed.indexOf('/') + 1))));
            case "tick" -> server.tick(a.length > 1 ? Integer.parseInt(a[1]) : 1);
            case "move" -> move(player(a[1]), a);
            case "use" -> use(player(a[1]), a);
            case "break", "place" -> changeBlock(player(a[1]), a);
            case "hit" -> ((LivingEntity) entity(a[2])).damage(Double.parseDouble(a[3]), entity(a[1]));
            case "heal" -> ((LivingEntity) entity(a[1])).heal(Double.parseDouble(a[2]));
            case "interact" -> Bukkit.getPluginManager().callEvent(new PlayerInteractEntityEvent(player(a[1]), entity(a[2])));
            case "respawn" -> server.respawn(player(a[1]));
            case "hold" -> player(a[1]).getInventory().setItemInMainHand(
                    new ItemStack(Material.valueOf(a[2].toUpperCase(Locale.ROOT)), a.length > 3 ? Integer.parseInt(a[3]) : 1));
            case "click" -> click(player(a[1]), Integer.parseInt(a[2]), a.length > 3 ? a[3] : "left");
            case "close" -> player(a[1]).closeInventory();
            case "inv" -> inventory(player(a[1]));
            case "entities" -> entities();
            case "where" -> {
                Player p = player(a[1]);
                System.out.printf(Locale.ROOT, "%s is in %s at %.1f %.1f %.1f, health %.1f/%.1f%s%n", p.getName(),
                        p.getWorld().getName(), p.getLocation().getX(), p.getLocation().getY(), p.getLocation().getZ(),
                        p.getHealth(), p.getMaxHealth(), p.isDead() ? " (dead)" : "");
            }
            default -> System.out.println("Unknown console line: " + line);
        }
    }

    private Player player(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException("no player " + name + " online");
        }
        return player;
    }

    /** A player name, or an entity id as 'entities' prints it. */
    private Entity entity(String ref) {
        Player player = server.getPlayerExact(ref);
        if (player != null) {
            return player;
        }
        for (LivingEntity entity : server.getLivingEntities()) {
            if (String.valueOf(entity.getEntityId()).equals(ref)) {
                return entity;
            }
        }
        throw new IllegalArgumentException("no player or entity " + ref);
    }

    private void move(Player player, String[] a) {
        Location from = player.getLocation();
        Location to = new Location(from.getWorld(), Double.parseDouble(a[2]), Double.parseDouble(a[3]),
                Double.parseDouble(a[4]), from.getYaw(), from.getPitch());
        int teleports = player.getTeleportCount();
        PlayerMoveEvent event = Bukkit.getPluginManager().callEvent(new PlayerMoveEvent(player, from, to));
        // As on Paper, a handler's teleport during the event wins over the move.
        if (!event.isCancelled() && player.getTeleportCount() == teleports) {
            player.teleport(event.getTo());
        }
    }

    private void use(Player player, String[] a) {
        Block block = blockAt(player, a);
        PlayerInteractEvent event = Bukkit.getPluginManager().callEvent(
                new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, block));
        if (!event.isCancelled() && block.getState() instanceof Chest chest) {
            player.openInventory(chest.getInventory());
        }
    }

    /** The block at the line's x y z (a[2] to a[4]) in the player's world. */
    private static Block blockAt(Player player, String[] a) {
        return player.getWorld().getBlockAt(Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]));
    }

    /** break: the player breaks the block to AIR; place: the player places the material there. */
    private void changeBlock(Player player, String[] a) {
        Block block = blockAt(player, a);
        boolean breaking = a[0].equalsIgnoreCase("break");
        CancellableEvent event = Bukkit.getPluginManager().callEvent(breaking ? new BlockBreakEvent(block, player)
                : new BlockPlaceEvent(block, player));
        if (!event.isCancelled()) {
            block.setType(breaking ? Material.AIR : Material.valueOf(a[5].toUpperCase(Locale.ROOT)));
        }
        System.out.println("Block at " + a[2] + " " + a[3] + " " + a[4] + (event.isCancelled() ? " unchanged, " : " changed, now ")
                + block.getType());
    }

    private void click(Player player, int slot, String type) {
        InventoryView view = player.getOpenInventory();
        if (view == null) {
            System.out.println(player.getName() + " has no inventory open");
            return;
        }
        Bukkit.getPluginManager().callEvent(new InventoryClickEvent(view, slot, ClickType.valueOf(type.toUpperCase(Locale.ROOT))));
    }

    private void inventory(Player player) {
        InventoryView view = player.getOpenInventory();
        if (view != null) {
            print("open: " + view.getTitle(), view.getTopInventory());
        }
        print("own inventory", player.getInventory());
    }

    private static void print(String heading, Inventory inventory) {
        System.out.println(org.bukkit.ChatColor.stripColor(heading));
        ItemStack[] contents = inventory.getContents();
        for (int slot = 0; slot < contents.length; slot++) {
            ItemStack item = contents[slot];
            if (item == null || item.getType().isAir()) {
                continue;
            }
            ItemMeta meta = item.getItemMeta();
            String name = meta != null && meta.hasDisplayName() ? meta.getDisplayName() : "";
            String lore = meta != null && meta.getLore() != null ? String.join(" | ", meta.getLore()) : "";
            System.out.println(org.bukkit.ChatColor.stripColor("  " + slot + ": " + item.getType() + " x" + item.getAmount()
                    + (name.isEmpty() ? "" : " \"" + name + "\"") + (lore.isEmpty() ? "" : " [" + lore + "]")));
        }
    }

    private void entities() {
        for (LivingEntity entity : server.getLivingEntities()) {
            if (entity instanceof Player) {
                continue;
            }
            Location at = entity.getLocation();
            System.out.printf(Locale.ROOT, "%d %s \"%s\" %.1f/%.1f %s %.1f %.1f %.1f %s%n", entity.getEntityId(), entity.getType(),
                    entity.getCustomName() == null ? "" : org.bukkit.ChatColor.stripColor(entity.getCustomName()),
                    entity.getHealth(), entity.getMaxHealth(), at.getWorld().getName(), at.getX(), at.getY(), at.getZ(),
                    Arrays.toString(entity.getMetadataKeys().stream().sorted().toArray()));
        }
    }
}
