/*
 * Turns /party subcommands into calls on PartySystem and reports the outcome to the players
 * involved. onCommand accepts only players, lowercases the first argument and hands off to one
 * handler per subcommand. Handlers that need another player look them up by exact name and stop
 * when that player is offline. For leave and disband, the member list is copied before the
 * PartySystem call changes or clears the party, and the copy is then used to tell online members.
 * ready, unready and cancel go straight to PartySystem with no reply here.
 */
package com.example.mythicdungeons.command;

import com.example.mythicdungeons.party.DownedState;
import com.example.mythicdungeons.party.Party;
import com.example.mythicdungeons.party.PartyReadyCheck;
import com.example.mythicdungeons.party.PartySystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Handles /party and its aliases. PartySystem sends its own messages for ready checks, invites and
 * revives; this handler tells players the outcome where the system only returns a result.
 */
public class PartyCommandHandler implements CommandExecutor {

    /**
     * This is the only state held; all party data lives in, and is changed through, this
     * PartySystem.
     */
    private final PartySystem partySystem;

    public PartyCommandHandler(PartySystem partySystem) {
        this.partySystem = partySystem;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and command blocks get a plain reply and true, so no usage text is printed.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can use party commands.");
            return true;
        }

        if (args.length == 0) {
            sendHelp(player);
            return true;
        }

        // Unknown subcommands fall through to help and still return true, so Bukkit never prints
        // its own usage text.
        String subcommand = args[0].toLowerCase(Locale.ROOT);
        // Matching uses the first word lowercased with Locale.ROOT, so CREATE and Create behave
        // the same on any server locale. Arguments beyond those a handler reads are ignored.
        switch (subcommand) {
            case "create" -> handleCreate(player);
            case "invite" -> handleInvite(player, args);
            case "accept" -> handleAccept(player, args);
            case "decline" -> handleDecline(player, args);
            case "kick" -> handleKick(player, args);
            case "leave" -> handleLeave(player);
            case "disband" -> handleDisband(player);
            case "info" -> handleInfo(player);
            case "revive" -> handleRevive(player, args);
            case "ready" -> partySystem.markReady(player);
            case "unready" -> partySystem.markUnready(player);
            case "cancel" -> partySystem.cancelReadyCheck(player);
            default -> sendHelp(player);
        }

        return true;
    }

    private void handleCreate(Player player) {
        // createParty returns the existing party for a player already in one, so that case is
        // told apart here first.
        if (partySystem.getParty(player.getUniqueId()) != null) {
            player.sendMessage(ChatColor.RED + "You are already in a party.");
            return;
        }
        partySystem.createParty(player);
        player.sendMessage(ChatColor.GREEN + "Party created. Invite players with "
                + ChatColor.YELLOW + "/party invite <player>" + ChatColor.GREEN + ".");
    }

    /**
     * The invite goes through PartySystem, which returns only false for every refusal, so the
     * failure reply lists each rule.
     */
    private void handleInvite(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(ChatColor.RED + "Usage: /party invite <player>");
            return;
        }

        // getPlayerExact finds only an online player with that full name, so a partial name is
        // treated as offline.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            player.sendMessage(ChatColor.RED + "Target player not online.");
            return;
        }

        if (partySystem.invite(player, target)) {
            player.sendMessage(ChatColor.GREEN + "Invitation sent to " + target.getName() + ".");
        } else {
            player.sendMessage(ChatColor.RED + "Could not invite player. You must lead a party that is not full, "
                    + "and the player must not be in a party.");
        }
    }

    /**
     * The second argument is the leader's name as typed and is passed to acceptInvite unchanged;
     * unlike invite and kick, no online check is done here.
     */
    private void handleAccept(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(ChatColor.RED + "Usage: /party accept <leaderName>");
            return;
        }

        if (partySystem.acceptInvite(player, args[1])) {
            player.sendMessage(ChatColor.GREEN + "You joined the party.");
        } else {
            player.sendMessage(ChatColor.RED + "No valid invitation from that leader, or you are already in a party.");
        }
    }

    /**
     * Mirrors accept: the name goes to declineInvite unchanged, and only the boolean result
     * decides the reply.
     */
    private void handleDecline(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(ChatColor.RED + "Usage: /party decline <leaderName>");
            return;
        }

        if (partySystem.declineInvite(player, args[1])) {
            player.sendMessage(ChatColor.YELLOW + "Invitation declined.");
        } else {
            player.sendMessage(ChatColor.RED + "No valid invitation from that leader.");
        }
    }

    private void handleKick(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(ChatColor.RED + "Usage: /party kick <player>");
            return;
        }

        // kick() uses the target without a null check, so only online players can be kicked.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            player.sendMessage(ChatColor.RED + "Target player not online.");
            return;
        }

        // On success, both the kicker and the kicked player are told.
        if (partySystem.kick(player, target)) {
            player.sendMessage(ChatColor.YELLOW + "Kicked " + target.getName() + " from the party.");
            target.sendMessage(ChatColor.RED + "You were kicked from the party by " + player.getName() + ".");
        } else {
            player.sendMessage(ChatColor.RED + "Could not kick that player. Only the party leader can kick other members.");
        }
    }

    private void handleLeave(Player player) {
        Party party = partySystem.getParty(player.getUniqueId());
        if (party == null) {
            player.sendMessage(ChatColor.RED + "You are not in a party.");
            return;
        }

        // A leader leaving disbands the party, and the roster is gone afterwards, so it is taken
        // first.
        boolean leader = party.getLeader().equals(player.getUniqueId());
        List<UUID> members = new ArrayList<>(party.getMembers());
        if (!partySystem.leave(player)) {
            player.sendMessage(ChatColor.RED + "Could not leave the party.");
            return;
        }

        // A leader leaving disbands the party, so only the disband notice goes out, to every
        // online member in the copied roster.
        if (leader) {
            tellMembers(members, ChatColor.RED + "The party was disbanded because " + player.getName() + " left.");
            return;
        }
        player.sendMessage(ChatColor.YELLOW + "You left the party.");
        // remove takes the UUID as an Object, so it removes that member rather than an index. The
        // leaver already got their own message, so only the rest hear that they left.
        members.remove(player.getUniqueId());
        tellMembers(members, ChatColor.YELLOW + player.getName() + " left the party.");
    }

    private void handleDisband(Player player) {
        Party party = partySystem.getParty(player.getUniqueId());
        if (party == null) {
            player.sendMessage(ChatColor.RED + "You are not in a party.");
            return;
        }

        // disband() sends nothing and clears the roster, so the members are taken before.
        List<UUID> members = new ArrayList<>(party.getMembers());
        // A false result is read as a non-leader attempt. The roster copy is used only on success,
        // to tell every online member, the leader included.
        if (!partySystem.disband(player)) {
            player.sendMessage(ChatColor.RED + "Only the party leader can disband the party.");
            return;
        }
        tellMembers(members, ChatColor.RED + "The party was disbanded by " + player.getName() + ".");
    }

    private void handleInfo(Player player) {
        Party party = partySystem.getParty(player.getUniqueId());
        if (party == null) {
            player.sendMessage(ChatColor.RED + "You are not in a party. Use /party create first.");
            return;
        }

        // now is read once, so every downed countdown and the ready-check time are measured from
        // the same instant.
        long now = System.currentTimeMillis();
        player.sendMessage(ChatColor.DARK_GRAY + "------------------------------");
        player.sendMessage(ChatColor.GOLD + "Party Info");
        player.sendMessage(ChatColor.GRAY + "Party: " + ChatColor.YELLOW + party.getPartyId());
        player.sendMessage(ChatColor.GRAY + "Leader: " + ChatColor.YELLOW + getName(party.getLeader()));
        player.sendMessage(ChatColor.GRAY + "Members: " + ChatColor.YELLOW + party.getMembers().size()
                + "/" + partySystem.getMaxPartySize());
        for (UUID memberId : party.getMembers()) {
            Player member = Bukkit.getPlayer(memberId);
            String state;
            DownedState downed = partySystem.getDownedState(memberId);
            // Downed is checked first, so a downed member shows as DOWNED even if also offline. A
            // null from getPlayer means offline.
            if (downed != null) {
                // Seconds left before the downed player dies, never shown below 0.
                long left = Math.max(0L, (downed.getExpiresAt() - now) / 1000L);
                // Integer division truncates: 4,500 ms left shows 4s, and a time 1,500 ms past
                // expiry shows 0s.
                state = ChatColor.RED + "DOWNED (" + left + "s)";
            } else if (member == null || !member.isOnline()) {
                state = ChatColor.DARK_GRAY + "offline";
            } else {
                state = ChatColor.GREEN + "OK";
            }
            player.sendMessage(ChatColor.GRAY + " - " + ChatColor.YELLOW + getName(memberId)
                    + ChatColor.GRAY + " | " + state);
        }

        // The ready section appears only while PartySystem holds a check for this party. The list
        // walks the members in party order and names each one isReady accepts.
        PartyReadyCheck readyCheck = partySystem.getReadyCheck(party.getPartyId());
        if (readyCheck != null) {
            List<String> ready = new ArrayList<>();
            for (UUID memberId : party.getMembers()) {
                if (readyCheck.isReady(memberId)) {
                    ready.add(getName(memberId));
                }
            }
            player.sendMessage(ChatColor.LIGHT_PURPLE + "Ready Check: " + ChatColor.AQUA + readyCheck.getTier().name()
                    + ChatColor.GRAY + " | "
                    + (readyCheck.isHardMode() ? ChatColor.RED + "Hard Mode" : ChatColor.GREEN + "Normal")
                    + ChatColor.GRAY + " | " + ChatColor.YELLOW + readyCheck.getRemainingSeconds(now) + "s"
                    + ChatColor.GRAY + " left");
            // With 2 of 4 ready, this reads "Ready (2/4): " followed by the two names joined by
            // commas; with none ready, it shows "nobody".
            player.sendMessage(ChatColor.GRAY + "Ready (" + ready.size() + "/" + party.getMembers().size() + "): "
                    + (ready.isEmpty() ? ChatColor.DARK_GRAY + "nobody"
                    : ChatColor.GREEN + String.join(ChatColor.GRAY + ", " + ChatColor.GREEN, ready)));
        }
        player.sendMessage(ChatColor.DARK_GRAY + "------------------------------");
    }

    private void handleRevive(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(ChatColor.RED + "Usage: /party revive <player>");
            return;
        }

        // The target must be online; whether the revive is allowed is left wholly to revive().
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            player.sendMessage(ChatColor.RED + "Target player not online.");
            return;
        }

        // On success revive() tells both players itself.
        if (!partySystem.revive(player, target)) {
            player.sendMessage(ChatColor.RED + "Cannot revive this player. They must be a downed member of your party within 3 blocks.");
        }
    }

    /**
     * Sends message to each listed member who is online; offline ones are skipped, and nothing is
     * stored for them.
     */
    private void tellMembers(List<UUID> members, String message) {
        for (UUID memberId : members) {
            Player member = Bukkit.getPlayer(memberId);
            if (member != null && member.isOnline()) {
                member.sendMessage(message);
            }
        }
    }

    private String getName(UUID playerId) {
        // Bukkit.getPlayer returns null for an offline player, which is what selects the UUID
        // fallback below.
        Player player = Bukkit.getPlayer(playerId);
        // Offline members are shown by the first 8 characters of their UUID, as PartySystem does.
        return player != null ? player.getName() : playerId.toString().substring(0, 8);
    }

    /**
     * Shown for no arguments and for any unknown subcommand, it lists each subcommand the switch
     * handles.
     */
    private void sendHelp(Player player) {
        player.sendMessage(ChatColor.GOLD + "Party commands:");
        player.sendMessage(ChatColor.YELLOW + "/party create" + ChatColor.GRAY + " - start a party you lead");
        player.sendMessage(ChatColor.YELLOW + "/party invite <player>" + ChatColor.GRAY + " - invite an online player");
        player.sendMessage(ChatColor.YELLOW + "/party accept <leader>" + ChatColor.GRAY + ", "
                + ChatColor.YELLOW + "/party decline <leader>" + ChatColor.GRAY + " - answer an invite");
        player.sendMessage(ChatColor.YELLOW + "/party kick <player>" + ChatColor.GRAY + ", "
                + ChatColor.YELLOW + "/party leave" + ChatColor.GRAY + ", "
                + ChatColor.YELLOW + "/party disband");
        player.sendMessage(ChatColor.YELLOW + "/party info" + ChatColor.GRAY + " - members, downed state and ready check");
        player.sendMessage(ChatColor.YELLOW + "/party revive <player>" + ChatColor.GRAY + " - revive a downed party member");
        player.sendMessage(ChatColor.YELLOW + "/party ready" + ChatColor.GRAY + ", "
                + ChatColor.YELLOW + "/party unready" + ChatColor.GRAY + ", "
                + ChatColor.YELLOW + "/party cancel" + ChatColor.GRAY + " - answer or cancel a ready check");
    }
}
