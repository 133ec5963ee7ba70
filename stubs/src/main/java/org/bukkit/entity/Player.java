// Stand-in of the Paper server API for running the plug-in here; not the real server.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.standin.PlainText;

/**
 * A connected player. Everything it is sent is kept, colour codes removed, and handed to the
 * server's output so the console can print it.
 */
public class Player extends HumanEntity implements OfflinePlayer, CommandSender {
    private final String name;
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final Set<String> permissions = ConcurrentHashMap.newKeySet();
    private final Set<BossBar> bossBars = ConcurrentHashMap.newKeySet();
    private boolean op;
    private boolean online = true;
    private GameMode gameMode = GameMode.SURVIVAL;
    private int foodLevel = 20;
    private float fallDistance;
    private boolean sneaking;
    private Location compassTarget;

    public Player(String name, Location location) {
        super(EntityType.PLAYER, location, offlineUuid(name));
        this.name = name;
    }

    /** The id a server in offline mode gives a name, so a player keeps it across joins. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public boolean isValid() {
        return online && !isDead();
    }

    @Override
    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public void addPermission(String permission) {
        permissions.add(permission);
    }

    /** An op has every permission; others have what was given or what plugin.yml gives everyone. */
    @Override
    public boolean hasPermission(String permission) {
        return op || permissions.contains(permission) || Bukkit.getServer().isDefaultPermission(permission);
    }

    // What the player is sent

    private void receive(String text) {
        received.add(text);
        Bukkit.getServer().printTo(this, text);
    }

    public List<String> getReceived() {
        return new ArrayList<>(received);
    }

    public void clearReceived() {
        received.clear();
    }

    @Override
    public void sendMessage(String message) {
        receive(ChatColor.stripColor(message));
    }

    @Override
    public void sendMessage(Component message) {
        receive(PlainText.of(message));
    }

    @Override
    public void sendActionBar(Component message) {
        receive("[action bar] " + PlainText.of(message));
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        receive("[title] " + ChatColor.stripColor(title == null ? "" : title)
                + (subtitle == null || subtitle.isEmpty() ? "" : " / " + ChatColor.stripColor(subtitle)));
    }

    @Override
    public void showBossBar(BossBar bar) {
        bossBars.add(bar);
    }

    @Override
    public void hideBossBar(BossBar bar) {
        bossBars.remove(bar);
    }

    public Set<BossBar> getShownBossBars() {
        return Set.copyOf(bossBars);
    }

    /**
     * The body is empty, so this stub plays nothing and ignores every argument, unlike the server,
     * which plays the sound at the location for this player.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    @Override
    public org.bukkit.inventory.InventoryView openInventory(org.bukkit.inventory.Inventory top) {
        org.bukkit.inventory.InventoryView view = super.openInventory(top);
        receive("[opened] " + ChatColor.stripColor(top.getTitle()) + " (" + top.getSize() + " slots)");
        return view;
    }

    // State

    @Override
    protected void die() {
        markDead(true);
        Bukkit.getPluginManager().callEvent(new PlayerDeathEvent(this));
    }

    /** Back to life at full health, as a respawn does. */
    public void revive() {
        markDead(false);
        setHealth(getMaxHealth());
        foodLevel = 20;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    /**
     * This stub fires no PlayerGameModeChangeEvent and just stores the mode, unlike the server,
     * where a handler can cancel that event and keep the old mode.
     */
    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public void setFallDistance(float fallDistance) {
        this.fallDistance = fallDistance;
    }

    public float getFallDistance() {
        return fallDistance;
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    public void setCompassTarget(Location target) {
        this.compassTarget = target == null ? null : target.clone();
    }

    public Location getCompassTarget() {
        return compassTarget;
    }

    @Override
    public void remove() {
        // A player leaves only by quitting.
    }
}
