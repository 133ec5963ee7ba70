/*
 * Keeps track of player parties, invitations, downed players waiting for a revive, and ready
 * checks that must pass before a party dungeon is created. Two maps link each player to a party id
 * and each party id to its Party, so every roster change must update both. A repeating one-second
 * tick started by start() refreshes each party's health boss bar, kills downed players whose
 * revive window ran out, and expires ready checks. When every member is ready, the dungeon request
 * goes to the InstanceManager. That manager is given through setInstanceManager, and code that
 * uses it handles it being null.
 */
package com.example.mythicdungeons.party;

import com.example.mythicdungeons.data.DataStorage;
import com.example.mythicdungeons.dungeon.DungeonTier;
import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.instance.InstanceManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class PartySystem {

    /**
     * Supplies the config values and is the owner of the repeating tick task.
     */
    private final JavaPlugin plugin;
    /**
     * Every create, join, kick, leave and leader change writes the party here; disband deletes it.
     */
    private final DataStorage dataStorage;

    /**
     * Holds the Party objects, keyed by party id; getParty reads it only after looking up the id
     * in playerToParty.
     */
    private final Map<UUID, Party> partiesById;
    /**
     * Maps a player's UUID to the id of their party. A player with no entry here counts as not in
     * a party, even if some Party's member set still holds their UUID.
     */
    private final Map<UUID, UUID> playerToParty;
    /**
     * Maps an invited player's UUID to the UUIDs of every leader who has invited them. A target
     * can have invites from several leaders at once, and an entry is removed when its set becomes
     * empty.
     */
    private final Map<UUID, Set<UUID>> invitations;
    /**
     * Holds the players who are currently downed; an entry leaves when the player is revived, dies
     * on expiry, goes offline or has clearDowned called.
     */
    private final Map<UUID, DownedState> downedPlayers;
    /**
     * Stores the last countdown second each downed player was told about, so a second is not
     * announced twice.
     */
    private final Map<UUID, Long> downedLastAnnouncedSecond;
    /**
     * Holds at most one active ready check per party id; starting a new check replaces the old
     * one.
     */
    private final Map<UUID, PartyReadyCheck> readyChecks;

    /**
     * Stays null until setInstanceManager is called, and every use checks for null first.
     */
    private InstanceManager instanceManager;
    /**
     * Is -1 while no tick task is scheduled; stop() uses it to tell whether there is a task to
     * cancel.
     */
    private int tickTaskId = -1;

    private int maxPartySize;
    private int reviveTimeSeconds;
    private boolean readyCheckEnabled;
    private int readyCheckTimeoutSeconds;
    private int readyCheckMinimumMembers;

    /**
     * Uses concurrent maps for all state. The tick and the expiry passes copy a map before
     * iterating it, so they can remove entries while they loop.
     */
    public PartySystem(JavaPlugin plugin, DataStorage dataStorage) {
        this.plugin = plugin;
        this.dataStorage = dataStorage;
        this.partiesById = new ConcurrentHashMap<>();
        this.playerToParty = new ConcurrentHashMap<>();
        this.invitations = new ConcurrentHashMap<>();
        this.downedPlayers = new ConcurrentHashMap<>();
        this.downedLastAnnouncedSecond = new ConcurrentHashMap<>();
        this.readyChecks = new ConcurrentHashMap<>();
        reloadConfig();
    }

    public void setInstanceManager(InstanceManager instanceManager) {
        this.instanceManager = instanceManager;
    }

    /**
     * Reads the settings and clamps each one to a floor, so a bad config value cannot give a zero
     * or tiny limit. For example, maxPartySize 0 becomes 1, reviveTimeSeconds 3 becomes 5, a
     * timeout of 10 becomes 15, and minimumMembers 1 becomes 2. Parties that already exist keep
     * their sharedLoot flag, because createParty reads that flag only at creation.
     */
    public void reloadConfig() {
        this.maxPartySize = Math.max(1, plugin.getConfig().getInt("maxPartySize", 5));
        this.reviveTimeSeconds = Math.max(5, plugin.getConfig().getInt("reviveTimeSeconds", 30));
        this.readyCheckEnabled = plugin.getConfig().getBoolean("partyReadyCheck.enabled", true);
        this.readyCheckTimeoutSeconds = Math.max(15, plugin.getConfig().getInt("partyReadyCheck.timeoutSeconds", 45));
        this.readyCheckMinimumMembers = Math.max(2, plugin.getConfig().getInt("partyReadyCheck.minimumMembers", 2));
    }

    /**
     * Calls stop() first so that calling start twice never leaves two tick tasks running. The task
     * first runs after 20 ticks and then every 20 ticks, which is one second at normal server
     * speed.
     */
    public synchronized void start() {
        stop();
        this.tickTaskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, this::tick, 20L, 20L);
    }

    /**
     * Cancels the tick, hides and drops every party's boss bar, and clears all downed and
     * ready-check state. Parties and invitations are kept, so start() can resume with the same
     * rosters.
     */
    public synchronized void stop() {
        if (tickTaskId != -1) {
            Bukkit.getScheduler().cancelTask(tickTaskId);
            tickTaskId = -1;
        }

        for (Party party : partiesById.values()) {
            BossBar bar = party.getHealthBossBar();
            if (bar == null) {
                continue;
            }
            for (UUID memberId : party.getMembers()) {
                Player player = Bukkit.getPlayer(memberId);
                if (player != null && player.isOnline()) {
                    player.hideBossBar(bar);
                }
            }
            party.setHealthBossBar(null);
        }
        downedPlayers.clear();
        downedLastAnnouncedSecond.clear();
        readyChecks.clear();
    }

    /**
     * Runs once per second on the server thread. The boss bars update first, then downed players
     * and ready checks are checked for expiry.
     */
    private void tick() {
        updatePartyBossBars();
        handleDownedExpirations();
        handleReadyCheckExpirations();
    }

    /**
     * Builds one shared boss bar per party that is in a dungeon instance. A member counts only
     * when online, in the party's instance by id, and standing in that instance's world. For
     * example, members at 15/20 and 10/20 health give progress 25/40 = 0.625, with the title
     * "Party HP | A:15 B:10". Health in the title is rounded up, so 14.2 shows as 15.
     */
    private void updatePartyBossBars() {
        for (Party party : partiesById.values()) {
            DungeonInstance partyInstance = instanceManager == null
                ? null
                : instanceManager.getInstanceByParty(party.getPartyId());

            // When a party has no instance or the instance has no world, its bar is torn down and
            // not just hidden. The next tick where the party is in a dungeon builds a new bar.
            if (partyInstance == null || partyInstance.getWorld() == null) {
                hidePartyBossBar(party);
                continue;
            }

            StringBuilder line = new StringBuilder(ChatColor.GOLD + "Party HP " + ChatColor.GRAY + "|");
            double totalHealth = 0.0D;
            double totalMax = 0.0D;
            Set<UUID> visibleMembers = new HashSet<>();

            for (UUID memberId : party.getMembers()) {
                Player player = Bukkit.getPlayer(memberId);
                if (player == null || !player.isOnline()) {
                    continue;
                }
                DungeonInstance memberInstance = instanceManager == null
                    ? null
                    : instanceManager.getInstanceByPlayer(memberId);
                if (memberInstance == null) {
                    continue;
                }
                if (!partyInstance.getInstanceId().equals(memberInstance.getInstanceId())) {
                    continue;
                }
                // Checks the world as well as the instance id, so a member whose instance is
                // registered but who stands in another world adds no health and does not see the
                // bar.
                if (!player.getWorld().equals(partyInstance.getWorld())) {
                    continue;
                }

                visibleMembers.add(memberId);

                totalHealth += Math.max(0.0D, player.getHealth());
                AttributeInstance maxHealthAttribute = player.getAttribute(Attribute.GENERIC_MAX_HEALTH);
                // Falls back to 20 when the player has no max-health attribute. The floor of 1 on
                // each member's maximum means totalMax is at least 1 whenever anyone is counted.
                double maxHealth = maxHealthAttribute == null ? 20.0D : maxHealthAttribute.getValue();
                totalMax += Math.max(1.0D, maxHealth);

                line.append(" ")
                    .append(ChatColor.YELLOW)
                    .append(player.getName())
                    .append(":")
                    .append(ChatColor.WHITE)
                    .append((int) Math.ceil(player.getHealth()));
            }

            // A party that is in an instance but has no counted member loses its bar, the same as
            // a party that is not in a dungeon.
            if (visibleMembers.isEmpty()) {
                hidePartyBossBar(party);
                continue;
            }

            // Caps the ratio at 1.0, because current health can be above the attribute value. For
            // example, 22 health against a maximum of 20 would give 1.1, which is out of range for
            // a boss bar.
            float progress = totalMax <= 0.0D ? 0.0F : (float) Math.min(1.0D, totalHealth / totalMax);

            BossBar bar = party.getHealthBossBar();
            if (bar == null) {
                bar = BossBar.bossBar(
                    Component.text(line.toString()),
                    progress,
                    BossBar.Color.BLUE,
                    BossBar.Overlay.PROGRESS
                );
                party.setHealthBossBar(bar);
            } else {
                bar.name(Component.text(line.toString()));
                bar.progress(progress);
            }

            // Shows the bar only to counted members and explicitly hides it from other online
            // members. This way a member who leaves the instance stops seeing it on the next tick.
            for (UUID memberId : party.getMembers()) {
                Player player = Bukkit.getPlayer(memberId);
                if (player == null || !player.isOnline()) {
                    continue;
                }
                if (visibleMembers.contains(memberId)) {
                    player.showBossBar(bar);
                } else {
                    player.hideBossBar(bar);
                }
            }
        }
    }

    /**
     * Hides the bar from online members and drops it from the party, so the next update has to
     * create a new BossBar.
     */
    private void hidePartyBossBar(Party party) {
        if (party == null) {
            return;
        }
        BossBar bar = party.getHealthBossBar();
        if (bar == null) {
            return;
        }

        for (UUID memberId : party.getMembers()) {
            Player player = Bukkit.getPlayer(memberId);
            if (player != null && player.isOnline()) {
                player.hideBossBar(bar);
            }
        }
        party.setHealthBossBar(null);
    }

    /**
     * Iterates over a copy, so removing an entry while looping cannot upset the live map. A player
     * who has gone offline is dropped without a message and without removing potion effects,
     * because there is no online Player to act on.
     */
    private void handleDownedExpirations() {
        long now = System.currentTimeMillis();

        for (Map.Entry<UUID, DownedState> entry : new HashMap<>(downedPlayers).entrySet()) {
            UUID playerId = entry.getKey();
            DownedState state = entry.getValue();

            Player player = Bukkit.getPlayer(playerId);
            if (player == null || !player.isOnline()) {
                downedPlayers.remove(playerId);
                downedLastAnnouncedSecond.remove(playerId);
                continue;
            }

            // A state flagged as revived but still in the map is cleaned up here, which also
            // removes its potion effects.
            if (state.isRevived()) {
                clearDowned(player);
                continue;
            }

            long remaining = state.getExpiresAt() - now;
            // When the window has run out, the player is removed from both maps before their
            // health is set to zero. The player therefore dies as a normal death and is no longer
            // counted as downed.
            if (remaining <= 0L) {
                downedPlayers.remove(playerId);
                downedLastAnnouncedSecond.remove(playerId);
                player.setHealth(0.0D);
                continue;
            }

            // Uses integer division, so 25,400 ms gives 25 s and a reminder is sent at 25, 20, 15
            // and so on. If two ticks land in the same whole second, the check against the stored
            // second keeps the reminder from being sent twice.
            long remainingSeconds = remaining / 1000L;
            if (remainingSeconds % 5L == 0L) {
                Long lastSecond = downedLastAnnouncedSecond.get(playerId);
                if (lastSecond == null || lastSecond != remainingSeconds) {
                    downedLastAnnouncedSecond.put(playerId, remainingSeconds);
                    player.sendMessage(ChatColor.RED + "You are downed. Time remaining: " + remainingSeconds + "s");
                }
            }
        }
    }

    /**
     * If the player already belongs to a party, that party is returned whether or not they lead
     * it. A new party starts with the caller as both leader and only member, and is written to
     * storage at once.
     */
    public Party createParty(Player leader) {
        if (leader == null) {
            return null;
        }

        Party existing = getParty(leader.getUniqueId());
        if (existing != null) {
            return existing;
        }

        Party party = new Party(UUID.randomUUID(), leader.getUniqueId(), plugin.getConfig().getBoolean("sharedLoot", false));
        partiesById.put(party.getPartyId(), party);
        playerToParty.put(leader.getUniqueId(), party.getPartyId());
        dataStorage.saveParty(party);

        return party;
    }

    /**
     * Returns false when no check was started: checks are disabled, the party is smaller than
     * minimumMembers, or the caller is not the leader. The leader is marked ready straight away.
     * For example, a 45 s timeout makes the check expire at now + 45,000 ms. A check that already
     * exists for the party is replaced, and the announcement then says "refreshed".
     */
    public boolean beginReadyCheckIfNeeded(Player leader, DungeonTier tier, boolean hardMode) {
        if (!readyCheckEnabled || leader == null || tier == null) {
            return false;
        }

        Party party = getParty(leader.getUniqueId());
        if (party == null || party.getMembers().size() < readyCheckMinimumMembers) {
            return false;
        }
        if (!party.getLeader().equals(leader.getUniqueId())) {
            return false;
        }

        long now = System.currentTimeMillis();
        PartyReadyCheck readyCheck = new PartyReadyCheck(
            party.getPartyId(),
            leader.getUniqueId(),
            tier,
            hardMode,
            now,
            now + (readyCheckTimeoutSeconds * 1000L)
        );
        readyCheck.markReady(leader.getUniqueId());

        boolean replaced = readyChecks.put(party.getPartyId(), readyCheck) != null;
        String modeLabel = hardMode
            ? ChatColor.RED + "Hard Mode"
            : ChatColor.GREEN + "Normal";

        broadcastToParty(
            party,
            ChatColor.LIGHT_PURPLE + leader.getName()
                + (replaced ? " refreshed" : " started") + " a ready check for "
                + ChatColor.AQUA + tier.name() + ChatColor.GRAY + " | "
                + modeLabel + ChatColor.GRAY + " | "
                + readyCheckTimeoutSeconds + "s"
        );
        broadcastReadyProgress(party, readyCheck, ChatColor.GREEN + leader.getName() + " is ready.");
        sendReadyCheckActions(party, readyCheck);
        return true;
    }

    /**
     * PartyReadyCheck.markReady returning false is treated as already ready. A new ready mark is
     * announced and then may complete the check, which can start dungeon creation from inside this
     * call.
     */
    public boolean markReady(Player player) {
        if (player == null) {
            return false;
        }

        Party party = getParty(player.getUniqueId());
        if (party == null) {
            player.sendMessage(ChatColor.RED + "You are not in a party.");
            return false;
        }

        PartyReadyCheck readyCheck = readyChecks.get(party.getPartyId());
        if (readyCheck == null) {
            player.sendMessage(ChatColor.RED + "There is no active ready check.");
            return false;
        }

        if (!readyCheck.markReady(player.getUniqueId())) {
            player.sendMessage(ChatColor.YELLOW + "You are already marked ready.");
            return false;
        }

        broadcastReadyProgress(party, readyCheck, ChatColor.GREEN + player.getName() + " is ready.");
        tryCompleteReadyCheck(party, readyCheck);
        return true;
    }

    /**
     * Never completes or cancels the check; it only removes this player's mark and sends the new
     * progress to the party.
     */
    public boolean markUnready(Player player) {
        if (player == null) {
            return false;
        }

        Party party = getParty(player.getUniqueId());
        if (party == null) {
            player.sendMessage(ChatColor.RED + "You are not in a party.");
            return false;
        }

        PartyReadyCheck readyCheck = readyChecks.get(party.getPartyId());
        if (readyCheck == null) {
            player.sendMessage(ChatColor.RED + "There is no active ready check.");
            return false;
        }

        if (!readyCheck.markUnready(player.getUniqueId())) {
            player.sendMessage(ChatColor.YELLOW + "You were not marked ready.");
            return false;
        }

        broadcastReadyProgress(party, readyCheck, ChatColor.YELLOW + player.getName() + " is no longer ready.");
        return true;
    }

    /**
     * Only the leader can cancel. Removing the check from the map is also the test for whether a
     * check existed, so one call both checks and cancels.
     */
    public boolean cancelReadyCheck(Player player) {
        if (player == null) {
            return false;
        }

        Party party = getParty(player.getUniqueId());
        if (party == null) {
            player.sendMessage(ChatColor.RED + "You are not in a party.");
            return false;
        }

        if (!party.getLeader().equals(player.getUniqueId())) {
            player.sendMessage(ChatColor.RED + "Only the party leader can cancel a ready check.");
            return false;
        }

        if (readyChecks.remove(party.getPartyId()) == null) {
            player.sendMessage(ChatColor.RED + "There is no active ready check.");
            return false;
        }

        broadcastToParty(party, ChatColor.RED + player.getName() + " cancelled the ready check.");
        return true;
    }

    public PartyReadyCheck getReadyCheck(UUID partyId) {
        if (partyId == null) {
            return null;
        }
        return readyChecks.get(partyId);
    }

    /**
     * Refuses an invite when the inviter is not the leader, the party is already at maxPartySize,
     * or the target is already in a party. Inviting the same target again adds nothing to the set
     * but still sends the messages again. The clickable buttons run /dungeon accept or /dungeon
     * decline with the leader's name, which acceptInvite later resolves with an exact online-name
     * lookup.
     */
    public boolean invite(Player leader, Player target) {
        if (leader == null || target == null || leader.getUniqueId().equals(target.getUniqueId())) {
            return false;
        }

        Party party = getParty(leader.getUniqueId());
        if (party == null || !party.getLeader().equals(leader.getUniqueId())) {
            return false;
        }

        if (party.getMembers().size() >= maxPartySize) {
            return false;
        }

        Party targetParty = getParty(target.getUniqueId());
        if (targetParty != null) {
            return false;
        }

        invitations.computeIfAbsent(target.getUniqueId(), key -> new HashSet<>()).add(leader.getUniqueId());

        target.sendMessage(Component.text(leader.getName() + " invited you to a party.", NamedTextColor.AQUA));
        target.sendMessage(Component.text("Party invite actions: ", NamedTextColor.GRAY)
            .append(Component.text("[ACCEPT]", NamedTextColor.GREEN)
                .clickEvent(ClickEvent.runCommand("/dungeon accept " + leader.getName()))
                .hoverEvent(HoverEvent.showText(
                    Component.text("Join " + leader.getName() + "'s party", NamedTextColor.GREEN)
                )))
            .append(Component.text(" ", NamedTextColor.GRAY))
            .append(Component.text("[DECLINE]", NamedTextColor.RED)
                .clickEvent(ClickEvent.runCommand("/dungeon decline " + leader.getName()))
                .hoverEvent(HoverEvent.showText(
                    Component.text("Decline invite", NamedTextColor.RED)
                ))));
        target.sendMessage(ChatColor.GRAY + "Or use: /dungeon accept " + leader.getName() + " or /dungeon decline " + leader.getName());
        return true;
    }

    public boolean acceptInvite(Player target, String leaderName) {
        if (target == null || leaderName == null || leaderName.isBlank()) {
            return false;
        }
        if (getParty(target.getUniqueId()) != null) {
            return false;
        }

        // The leader is found by exact name among online players, so an invite from a leader who
        // has since gone offline cannot be accepted.
        Player leader = Bukkit.getPlayerExact(leaderName);
        if (leader == null) {
            return false;
        }

        Set<UUID> invites = invitations.get(target.getUniqueId());
        if (invites == null || !invites.contains(leader.getUniqueId())) {
            return false;
        }

        // Party size is checked again on accept because the party may have filled up after the
        // invite was sent, and the inviter must still lead the party, not merely be in one.
        Party party = getParty(leader.getUniqueId());
        if (party == null || !party.getLeader().equals(leader.getUniqueId()) || party.getMembers().size() >= maxPartySize) {
            return false;
        }

        // Changes the roster and both lookup maps before cancelling any ready check, so the
        // joining player also gets the cancellation message.
        party.getMembers().add(target.getUniqueId());
        playerToParty.put(target.getUniqueId(), party.getPartyId());
        cancelReadyCheckForParty(party, ChatColor.YELLOW + "Ready check cancelled because the party roster changed.");
        invites.remove(leader.getUniqueId());
        if (invites.isEmpty()) {
            invitations.remove(target.getUniqueId());
        }
        dataStorage.saveParty(party);

        leader.sendMessage(ChatColor.GREEN + target.getName() + " accepted your party invite.");
        // The leader gets their own message, so the leader and the new member are left out of the
        // join announcement.
        for (UUID memberId : party.getMembers()) {
            if (memberId.equals(leader.getUniqueId()) || memberId.equals(target.getUniqueId())) {
                continue;
            }
            Player member = Bukkit.getPlayer(memberId);
            if (member != null && member.isOnline()) {
                member.sendMessage(ChatColor.AQUA + target.getName() + " joined the party.");
            }
        }
        return true;
    }

    /**
     * Only consumes the invite and tells the leader. Like accept, it needs the leader online,
     * because the UUID comes from the name.
     */
    public boolean declineInvite(Player target, String leaderName) {
        if (target == null || leaderName == null || leaderName.isBlank()) {
            return false;
        }

        Player leader = Bukkit.getPlayerExact(leaderName);
        if (leader == null) {
            return false;
        }

        Set<UUID> invites = invitations.get(target.getUniqueId());
        if (invites == null || !invites.remove(leader.getUniqueId())) {
            return false;
        }
        if (invites.isEmpty()) {
            invitations.remove(target.getUniqueId());
        }

        leader.sendMessage(ChatColor.YELLOW + target.getName() + " declined your party invite.");
        return true;
    }

    /**
     * Hides the boss bar from the target before removing them. Once they are off the roster, the
     * tick no longer visits them, so it would never hide the bar. The ready check is cancelled
     * while the target is still a member, so they also get that message.
     */
    public boolean kick(Player leader, Player target) {
        Party party = getParty(leader.getUniqueId());
        if (party == null || !party.getLeader().equals(leader.getUniqueId())) {
            return false;
        }
        if (!party.getMembers().contains(target.getUniqueId())) {
            return false;
        }
        if (target.getUniqueId().equals(party.getLeader())) {
            return false;
        }

        if (party.getHealthBossBar() != null) {
            target.hideBossBar(party.getHealthBossBar());
        }
        cancelReadyCheckForParty(party, ChatColor.YELLOW + "Ready check cancelled because the party roster changed.");
        party.getMembers().remove(target.getUniqueId());
        playerToParty.remove(target.getUniqueId());
        dataStorage.saveParty(party);
        return true;
    }

    /**
     * A leader who leaves disbands the whole party instead of passing leadership on. The step
     * order is the same as in kick, so the bar is hidden and the cancellation message is sent
     * before the player is removed.
     */
    public boolean leave(Player player) {
        Party party = getParty(player.getUniqueId());
        if (party == null) {
            return false;
        }

        if (party.getLeader().equals(player.getUniqueId())) {
            return disband(player);
        }

        if (party.getHealthBossBar() != null) {
            player.hideBossBar(party.getHealthBossBar());
        }
        cancelReadyCheckForParty(party, ChatColor.YELLOW + "Ready check cancelled because the party roster changed.");
        party.getMembers().remove(player.getUniqueId());
        playerToParty.remove(player.getUniqueId());
        dataStorage.saveParty(party);
        return true;
    }

    /**
     * Cancels any ready check without a message, hides the bar, unmaps every member, and only then
     * removes the party from memory and storage. This order leaves no playerToParty entry pointing
     * at a party that has been removed.
     */
    public boolean disband(Player leader) {
        Party party = getParty(leader.getUniqueId());
        if (party == null || !party.getLeader().equals(leader.getUniqueId())) {
            return false;
        }

        cancelReadyCheckForParty(party, null);

        if (party.getHealthBossBar() != null) {
            for (UUID member : party.getMembers()) {
                Player player = Bukkit.getPlayer(member);
                if (player == null) {
                    continue;
                }
                player.hideBossBar(party.getHealthBossBar());
            }
            party.setHealthBossBar(null);
        }

        for (UUID member : party.getMembers()) {
            playerToParty.remove(member);
        }

        partiesById.remove(party.getPartyId());
        dataStorage.removeParty(party.getPartyId());
        return true;
    }

    /**
     * When the leader quits, leadership goes to the remaining member whose UUID string sorts
     * first. For example, members starting with "3f…" and "a1…" pass it to "3f…". The new leader
     * is named even if they are offline. When the leader was the only member, the party is
     * disbanded and the method returns before clearDowned runs.
     */
    public void handlePlayerQuit(Player player) {
        Party party = getParty(player.getUniqueId());
        if (party == null) {
            return;
        }
        cancelReadyCheckForParty(party, ChatColor.YELLOW + "Ready check cancelled because a party member left.");

        if (party.getLeader().equals(player.getUniqueId())) {
            ArrayList<UUID> candidates = new ArrayList<>(party.getMembers());
            candidates.remove(player.getUniqueId());
            candidates.sort(Comparator.comparing(UUID::toString));

            if (candidates.isEmpty()) {
                disband(player);
                return;
            }

            UUID newLeader = candidates.get(0);
            party.setLeader(newLeader);
            party.getMembers().remove(player.getUniqueId());
            playerToParty.remove(player.getUniqueId());
            dataStorage.saveParty(party);

            Player onlineLeader = Bukkit.getPlayer(newLeader);
            if (onlineLeader != null) {
                onlineLeader.sendMessage(ChatColor.GOLD + "You are now the party leader.");
            }
        } else {
            leave(player);
        }

        clearDowned(player);
    }

    /**
     * Both lookups must succeed. A player mapped to a party id that is no longer in partiesById
     * gets null.
     */
    public Party getParty(UUID playerId) {
        UUID partyId = playerToParty.get(playerId);
        if (partyId == null) {
            return null;
        }
        return partiesById.get(partyId);
    }

    public Party getPartyById(UUID partyId) {
        return partiesById.get(partyId);
    }

    public boolean isLeader(Player player) {
        Party party = getParty(player.getUniqueId());
        return party != null && party.getLeader().equals(player.getUniqueId());
    }

    /**
     * Returns a new map, so callers can iterate without seeing parties added or removed later. The
     * Party objects themselves are the same live instances.
     */
    public Map<UUID, Party> getPartiesSnapshot() {
        return new HashMap<>(partiesById);
    }

    /**
     * Drops checks whose party no longer exists, and announces the checks that have expired. The
     * final warning is sent once when 10 s or less remain, and the flag on the check keeps it from
     * repeating. Because the timeout is at least 15 s, a check always has at least about 5 s
     * before that warning.
     */
    private void handleReadyCheckExpirations() {
        long now = System.currentTimeMillis();
        for (Map.Entry<UUID, PartyReadyCheck> entry : new HashMap<>(readyChecks).entrySet()) {
            Party party = partiesById.get(entry.getKey());
            PartyReadyCheck readyCheck = entry.getValue();
            if (party == null || readyCheck == null) {
                readyChecks.remove(entry.getKey());
                continue;
            }

            if (readyCheck.isExpired(now)) {
                readyChecks.remove(entry.getKey());
                broadcastToParty(party, ChatColor.RED + "Ready check expired.");
                continue;
            }

            long remaining = readyCheck.getRemainingSeconds(now);
            if (remaining <= 10L && !readyCheck.isFinalWarningSent()) {
                readyCheck.setFinalWarningSent(true);
                broadcastToParty(
                    party,
                    ChatColor.GOLD + "Ready check expires in " + remaining + "s. Use /party ready."
                );
            }
        }
    }

    /**
     * Removes the check before looking up the leader, so a failed start does not leave a finished
     * check active. It uses the leader recorded when the check started, not the party's current
     * leader.
     */
    private void tryCompleteReadyCheck(Party party, PartyReadyCheck readyCheck) {
        if (party == null || readyCheck == null || !readyCheck.isFullyReady(party.getMembers())) {
            return;
        }

        readyChecks.remove(party.getPartyId());
        Player leader = Bukkit.getPlayer(readyCheck.getLeaderId());
        if (leader == null || !leader.isOnline()) {
            broadcastToParty(party, ChatColor.RED + "Ready check failed because the party leader is offline.");
            return;
        }

        broadcastToParty(party, ChatColor.GREEN + "Everyone is ready. Generating dungeon...");
        if (instanceManager != null) {
            instanceManager.requestCreateDungeonConfirmed(
                leader,
                readyCheck.getTier(),
                readyCheck.isHardMode()
            );
        }
    }

    /**
     * Returns without a message when there was no check to cancel. A null or blank message cancels
     * silently, which disband relies on.
     */
    private void cancelReadyCheckForParty(Party party, String message) {
        if (party == null) {
            return;
        }
        if (readyChecks.remove(party.getPartyId()) == null) {
            return;
        }
        if (message != null && !message.isBlank()) {
            broadcastToParty(party, message);
        }
    }

    /**
     * Sends every online member a reminder with the remaining seconds and clickable /party ready,
     * unready and info buttons. Only the member who is the current leader also gets a cancel
     * button.
     */
    private void sendReadyCheckActions(Party party, PartyReadyCheck readyCheck) {
        long remaining = readyCheck.getRemainingSeconds(System.currentTimeMillis());
        for (UUID memberId : party.getMembers()) {
            Player player = Bukkit.getPlayer(memberId);
            if (player == null || !player.isOnline()) {
                continue;
            }
            player.sendMessage(ChatColor.GRAY + "Use "
                + ChatColor.GREEN + "/party ready"
                + ChatColor.GRAY + " or click below. "
                + "Remaining: " + ChatColor.YELLOW + remaining + "s");
            TextComponent actions = Component.text("Ready check actions: ", NamedTextColor.GRAY)
                .append(Component.text("[READY]", NamedTextColor.GREEN)
                    .clickEvent(ClickEvent.runCommand("/party ready"))
                    .hoverEvent(HoverEvent.showText(Component.text(
                        "Confirm you are ready to enter the dungeon.",
                        NamedTextColor.GREEN
                    ))))
                .append(Component.text(" ", NamedTextColor.GRAY))
                .append(Component.text("[UNREADY]", NamedTextColor.YELLOW)
                    .clickEvent(ClickEvent.runCommand("/party unready"))
                    .hoverEvent(HoverEvent.showText(Component.text(
                        "Remove your ready state.",
                        NamedTextColor.YELLOW
                    ))))
                .append(Component.text(" ", NamedTextColor.GRAY))
                .append(Component.text("[INFO]", NamedTextColor.AQUA)
                    .clickEvent(ClickEvent.runCommand("/party info"))
                    .hoverEvent(HoverEvent.showText(Component.text(
                        "Show ready check progress.",
                        NamedTextColor.AQUA
                    ))));

            if (memberId.equals(party.getLeader())) {
                actions = actions
                    .append(Component.text(" ", NamedTextColor.GRAY))
                    .append(Component.text("[CANCEL]", NamedTextColor.RED)
                        .clickEvent(ClickEvent.runCommand("/party cancel"))
                        .hoverEvent(HoverEvent.showText(Component.text(
                            "Cancel the current ready check.",
                            NamedTextColor.RED
                        ))));
            }
            player.sendMessage(actions);
        }
    }

    /**
     * Counts ready members against the full roster, including offline members. Everyone not yet
     * ready is listed by name, so an offline member who blocks the check still shows in the
     * waiting list.
     */
    private void broadcastReadyProgress(Party party, PartyReadyCheck readyCheck, String headline) {
        int readyCount = 0;
        ArrayList<String> waiting = new ArrayList<>();
        for (UUID memberId : party.getMembers()) {
            if (readyCheck.isReady(memberId)) {
                readyCount++;
            } else {
                waiting.add(getPlayerName(memberId));
            }
        }

        broadcastToParty(
            party,
            headline + ChatColor.GRAY + " [" + readyCount + "/" + party.getMembers().size() + " ready]"
        );
        if (!waiting.isEmpty()) {
            broadcastToParty(
                party,
                ChatColor.GRAY + "Waiting for: "
                    + ChatColor.YELLOW + String.join(
                        ChatColor.GRAY + ", " + ChatColor.YELLOW,
                        waiting
                    )
            );
        }
    }

    /**
     * Sends only to online members. A null or blank message is ignored, which is how callers skip
     * an optional notice.
     */
    private void broadcastToParty(Party party, String message) {
        if (party == null || message == null || message.isBlank()) {
            return;
        }
        for (UUID memberId : party.getMembers()) {
            Player player = Bukkit.getPlayer(memberId);
            if (player != null && player.isOnline()) {
                player.sendMessage(message);
            }
        }
    }

    /**
     * Uses the first 8 characters of the UUID string for a player who is offline, so the waiting
     * list always has a label for each member.
     */
    private String getPlayerName(UUID playerId) {
        Player player = Bukkit.getPlayer(playerId);
        return player != null ? player.getName() : playerId.toString().substring(0, 8);
    }

    /**
     * Returns false for a player who is already downed, so the timer and effects of an earlier
     * down are not reset. Health and food are raised to at least 1 to keep the player alive while
     * downed. Slowness at amplifier 9 and weakness at amplifier 4 last reviveTimeSeconds × 20
     * ticks, which is 600 ticks for 30 s and matches the revive window. Blindness lasts only 60
     * ticks.
     */
    public boolean markDowned(Player player, String instanceId) {
        if (player == null || downedPlayers.containsKey(player.getUniqueId())) {
            return false;
        }

        long expires = System.currentTimeMillis() + (reviveTimeSeconds * 1000L);
        DownedState state = new DownedState(player.getUniqueId(), instanceId, player.getLocation().clone(), expires);
        downedPlayers.put(player.getUniqueId(), state);

        player.setHealth(Math.max(1.0D, player.getHealth()));
        player.setFoodLevel(Math.max(1, player.getFoodLevel()));
        player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, reviveTimeSeconds * 20, 9, false, false, true));
        player.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, reviveTimeSeconds * 20, 4, false, false, true));
        player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 60, 1, false, false, true));
        player.sendMessage(ChatColor.RED + "You are downed. Wait for a party revive or you will die.");
        return true;
    }

    public boolean isDowned(UUID playerId) {
        return downedPlayers.containsKey(playerId);
    }

    public DownedState getDownedState(UUID playerId) {
        return downedPlayers.get(playerId);
    }

    /**
     * The reviver and target must be in the same party and world, and within 3 blocks, since a
     * squared distance above 9 is refused. The heal is 40% of max health capped at 8, and never
     * below 1. For example, a maximum of 20 gives 8, 40 gives 8, and 10 gives 4.
     */
    public boolean revive(Player reviver, Player target) {
        if (reviver == null || target == null) {
            return false;
        }

        Party reviverParty = getParty(reviver.getUniqueId());
        Party targetParty = getParty(target.getUniqueId());
        if (reviverParty == null || targetParty == null || !reviverParty.getPartyId().equals(targetParty.getPartyId())) {
            return false;
        }

        DownedState state = downedPlayers.get(target.getUniqueId());
        if (state == null) {
            return false;
        }

        if (!target.getWorld().equals(reviver.getWorld())) {
            return false;
        }
        if (target.getLocation().distanceSquared(reviver.getLocation()) > 9.0D) {
            return false;
        }

        // Marks the state as revived before clearDowned removes it, so any holder of this
        // DownedState sees the revive flag.
        state.setRevived(true);
        clearDowned(target);
        AttributeInstance maxHealthAttribute = target.getAttribute(Attribute.GENERIC_MAX_HEALTH);
        double maxHealth = maxHealthAttribute == null ? 20.0D : maxHealthAttribute.getValue();
        double healAmount = Math.min(maxHealth * 0.40D, 8.0D);
        target.setHealth(Math.max(1.0D, Math.min(maxHealth, healAmount)));
        target.sendMessage(ChatColor.GREEN + "You were revived by " + reviver.getName() + ".");
        reviver.sendMessage(ChatColor.GREEN + "You revived " + target.getName() + ".");
        return true;
    }

    /**
     * Removes the player from both downed maps and removes the three effects that markDowned gave
     * them. Any other slowness, weakness or blindness the player had is removed too.
     */
    public void clearDowned(Player player) {
        if (player == null) {
            return;
        }
        downedPlayers.remove(player.getUniqueId());
        downedLastAnnouncedSecond.remove(player.getUniqueId());
        player.removePotionEffect(PotionEffectType.SLOW);
        player.removePotionEffect(PotionEffectType.WEAKNESS);
        player.removePotionEffect(PotionEffectType.BLINDNESS);
    }

    /**
     * Returns true only for a downed player whose X or Z changed by more than 0.01. Moving only up
     * or down, or only turning the head, returns false.
     */
    public boolean handleDownedMove(Player player, Location from, Location to) {
        if (player == null || from == null || to == null) {
            return false;
        }
        if (!isDowned(player.getUniqueId())) {
            return false;
        }

        double deltaX = Math.abs(to.getX() - from.getX());
        double deltaZ = Math.abs(to.getZ() - from.getZ());
        return deltaX > 0.01D || deltaZ > 0.01D;
    }

    public int getMaxPartySize() {
        return maxPartySize;
    }

    public int getReviveTimeSeconds() {
        return reviveTimeSeconds;
    }

    public InstanceManager getInstanceManager() {
        return instanceManager;
    }
}
