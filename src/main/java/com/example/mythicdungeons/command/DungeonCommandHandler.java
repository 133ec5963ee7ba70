/*
 * Handles the /dungeon command and its tab completion for players. onCommand turns away non-player
 * senders, lowercases the first argument, and sends each subcommand to a private handler or
 * straight to a manager; with no arguments or an unknown word it shows help. Handlers parse the
 * remaining arguments with the strict tier, boss-type and hard-flag helpers near the end, then
 * call the injected party, instance, storage, loot, boss, contract and shop managers and format
 * the results as colored chat lines. Profile and leaderboard lookups complete asynchronously and
 * hop back to the server thread through the scheduler before messaging. Admin subcommands sit
 * behind the mythicdungeons.admin permission, and the handler keeps no mutable state of its own.
 */
package com.example.mythicdungeons.command;

import com.example.mythicdungeons.MythicDungeons;
import com.example.mythicdungeons.boss.BossManager;
import com.example.mythicdungeons.boss.BossType;
import com.example.mythicdungeons.contracts.ContractManager;
import com.example.mythicdungeons.data.DataStorage;
import com.example.mythicdungeons.data.LeaderboardEntry;
import com.example.mythicdungeons.dungeon.DungeonGenerator;
import com.example.mythicdungeons.dungeon.DungeonRoom;
import com.example.mythicdungeons.dungeon.DungeonTier;
import com.example.mythicdungeons.dungeon.RunModifier;
import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.instance.InstanceManager;
import com.example.mythicdungeons.loot.LootManager;
import com.example.mythicdungeons.loot.LootRarity;
import com.example.mythicdungeons.party.Party;
import com.example.mythicdungeons.party.PartyReadyCheck;
import com.example.mythicdungeons.party.PartySystem;
import com.example.mythicdungeons.shop.ShopAdminGuiManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

/**
 * Serves as both executor and tab completer, and the two keep separate word lists. Adding or
 * renaming a subcommand means changing the switch in onCommand or handleAdmin and also the
 * matching list in onTabComplete; otherwise players get no suggestion for it, or a suggestion that
 * does nothing.
 */
public class DungeonCommandHandler implements CommandExecutor, TabCompleter {

    /**
     * Collaborators are set once by the constructor and never reassigned. Only adminStatus checks
     * one of them for null, counting a missing bossManager as zero active bosses.
     */
    private final MythicDungeons plugin;
    private final InstanceManager instanceManager;
    private final PartySystem partySystem;
    private final DataStorage dataStorage;
    private final LootManager lootManager;
    private final BossManager bossManager;
    private final ContractManager contractManager;
    private final ShopAdminGuiManager shopAdminGuiManager;

    /**
     * Stores each collaborator exactly as given, with no checks and no calls, so every one must be
     * ready before the first command arrives.
     */
    public DungeonCommandHandler(MythicDungeons plugin,
                                 InstanceManager instanceManager,
                                 PartySystem partySystem,
                                 DataStorage dataStorage,
                                 LootManager lootManager,
                                 BossManager bossManager,
                                 ContractManager contractManager,
                                 ShopAdminGuiManager shopAdminGuiManager) {
        this.plugin = plugin;
        this.instanceManager = instanceManager;
        this.partySystem = partySystem;
        this.dataStorage = dataStorage;
        this.lootManager = lootManager;
        this.bossManager = bossManager;
        this.contractManager = contractManager;
        this.shopAdminGuiManager = shopAdminGuiManager;
    }

    /**
     * Always returns true, so Bukkit never prints the plugin.yml usage line; each error path sends
     * its own red message instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every handler needs a Player for messages, UUID lookups and permission checks, so
        // console and other senders stop here with a plain message.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can use dungeon commands.");
            return true;
        }

        if (args.length == 0) {
            sendHelp(player);
            return true;
        }

        // Locale.ROOT keeps the lowercase step independent of the server's default locale, so
        // "INFO" still matches "info" under locales with special casing rules for the letter I.
        String subcommand = args[0].toLowerCase(Locale.ROOT);
        switch (subcommand) {
            case "create" -> handleCreate(player, args);
            case "preview" -> handlePreview(player, args);
            case "queue" -> handleQueue(player);
            case "profile" -> handleProfile(player, args);
            case "invite" -> handleInvite(player, args);
            case "accept" -> handleAccept(player, args);
            case "decline" -> handleDecline(player, args);
            case "enter" -> handleEnter(player, args);
            case "leave" -> handleLeave(player);
            case "info" -> handleInfo(player);
            case "unstuck" -> handleUnstuck(player);
            case "list" -> handleList(player);
            // shop and contracts skip argument parsing and go straight to their managers; any
            // extra words after them are ignored.
            case "shop" -> lootManager.openShop(player);
            case "contracts" -> contractManager.sendContractsOverview(player);
            case "guide" -> handleGuide(player, args);
            case "quickstart" -> handleQuickStart(player);
            case "leaderboard" -> handleLeaderboard(player, args);
            case "admin" -> handleAdmin(player, args);
            // An unknown subcommand is not an error here; it shows the same help as an empty
            // command.
            default -> sendHelp(player);
        }

        return true;
    }

    /**
     * With no tier argument the run defaults to NOVICE, but a tier that is given and cannot be
     * parsed aborts instead of falling back to NOVICE.
     */
    private void handleCreate(Player player, String[] args) {
        DungeonTier tier = DungeonTier.NOVICE;
        if (args.length >= 2) {
            tier = parseTierStrict(args[1]);
            if (tier == null) {
                player.sendMessage(ChatColor.RED + "Invalid tier. Use: novice, apprentice, expert, master, legendary.");
                return;
            }
        }
        // Hard mode is read only from the third word. Anything that is not an accepted flag, for
        // example "create expert x", quietly gives a normal run rather than an error.
        boolean hardMode = args.length >= 3 && isHardModeFlag(args[2]);

        // When the party system starts a ready check it takes over, and this handler returns
        // without asking for an instance; only when it returns false does the request go straight
        // to the instance manager.
        if (partySystem.beginReadyCheckIfNeeded(player, tier, hardMode)) {
            return;
        }
        instanceManager.requestCreateDungeon(player, tier, hardMode);
    }

    /**
     * Shows the limits of a tier without creating anything. Unlike create, the tier argument is
     * required here, and every figure is worked out from the tier definition and the live plugin
     * config.
     */
    private void handlePreview(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(ChatColor.RED + "Usage: /dungeon preview <tier> [hard]");
            return;
        }

        DungeonTier tier = parseTierStrict(args[1]);
        if (tier == null) {
            player.sendMessage(ChatColor.RED + "Invalid tier. Use: novice, apprentice, expert, master, legendary.");
            return;
        }

        boolean hardMode = args.length >= 3 && isHardModeFlag(args[2]);
        DungeonGenerator.TierDefinition definition = plugin.getDungeonGenerator().getTierDefinition(tier);
        if (definition == null) {
            player.sendMessage(ChatColor.RED + "No dungeon definition was found for " + tier.name() + ".");
            return;
        }

        // The configured room cap is raised to at least 5. The shown maximum is the tier's own
        // maximum unless the cap is lower, and never below the tier minimum. Example: min 6, max
        // 14, cap 11 gives min(14, max(11, 6)) = 11; with min 12 it gives min(14, max(11, 12)) =
        // 12.
        int configuredHardCap = Math.max(5, plugin.getConfig().getInt("dungeonGeneration.maxRoomsHardCap", 11));
        int maxRooms = Math.min(definition.getMaxRooms(), Math.max(configuredHardCap, definition.getMinRooms()));
        // Uses the same config keys as the run-modifier settings; see
        // calculatePreviewModifierCount for how the count is reached.
        int modifierCount = calculatePreviewModifierCount(tier, hardMode);
        int maxPartySize = Math.max(1, plugin.getConfig().getInt("maxPartySize", 5));
        // One is added to the configured vertical level before display, so the default 2 shows as
        // 3 floors; a negative config value still shows at least 1.
        int verticalLevels = Math.max(1, plugin.getConfig().getInt("dungeonGeneration.maxVerticalLevel", 2) + 1);
        boolean affixesEnabled = plugin.getConfig().getBoolean("roomAffixes.enabled", true);

        player.sendMessage(ChatColor.DARK_GRAY + "------------------------------");
        player.sendMessage(ChatColor.GOLD + "Dungeon Preview - "
                + ChatColor.AQUA + formatTierName(tier));
        player.sendMessage(ChatColor.GRAY + "Mode: "
                + (hardMode ? ChatColor.RED + "Hard Mode" : ChatColor.GREEN + "Normal")
                + ChatColor.GRAY + " | Party Size: "
                + ChatColor.YELLOW + "1-" + maxPartySize);
        player.sendMessage(ChatColor.GRAY + "Theme: " + ChatColor.YELLOW + definition.getName()
                + ChatColor.GRAY + " | Recommended Level: " + ChatColor.YELLOW + definition.getRecommendedLevel());
        player.sendMessage(ChatColor.GRAY + "Rooms: " + ChatColor.YELLOW + definition.getMinRooms() + "-" + maxRooms
                + ChatColor.GRAY + " | Vertical Floors: " + ChatColor.YELLOW + verticalLevels);
        player.sendMessage(ChatColor.GRAY + "Time Limit: " + ChatColor.YELLOW + formatDuration(definition.getTimeLimitSeconds())
                + ChatColor.GRAY + " | Room Pool: " + ChatColor.YELLOW + definition.getRoomPool().size() + " templates");
        player.sendMessage(ChatColor.GRAY + "Run Modifiers: "
                + ChatColor.LIGHT_PURPLE + modifierCount + ChatColor.GRAY + " guaranteed"
                + (affixesEnabled ? ChatColor.GRAY + " | Room Affixes: " + ChatColor.GREEN + "ON"
                : ChatColor.GRAY + " | Room Affixes: " + ChatColor.RED + "OFF"));
        // Lists every RunModifier constant, even when runModifiers.enabled is false and the
        // guaranteed count above reads 0.
        player.sendMessage(ChatColor.GRAY + "Modifier Pool: " + ChatColor.WHITE
                + Arrays.stream(RunModifier.values())
                .map(RunModifier::getDisplayName)
                .collect(Collectors.joining(ChatColor.GRAY + ", ")));

        // Reads the same reward keys and defaults (500, 300, 150) as the weekly branch of
        // handleLeaderboard, so the two displays agree.
        if (plugin.getConfig().getBoolean("weeklyCompetitions", true)) {
            int first = plugin.getConfig().getInt("leaderboard.weeklyRewardTokens.first", 500);
            int second = plugin.getConfig().getInt("leaderboard.weeklyRewardTokens.second", 300);
            int third = plugin.getConfig().getInt("leaderboard.weeklyRewardTokens.third", 150);
            player.sendMessage(ChatColor.GRAY + "Weekly Podium: "
                    + ChatColor.GOLD + first + ChatColor.GRAY + " / "
                    + ChatColor.WHITE + second + ChatColor.GRAY + " / "
                    + ChatColor.YELLOW + third + ChatColor.GRAY + " tokens");
        }

        // Echoes a ready-to-type create command with the tier lowercased and "hard" appended only
        // when a flag was recognised, so aliases such as "hm" come back as "hard".
        player.sendMessage(ChatColor.GRAY + "Use " + ChatColor.YELLOW + "/dungeon create "
                + tier.name().toLowerCase(Locale.ROOT) + (hardMode ? " hard" : "")
                + ChatColor.GRAY + " when your party is ready.");
        player.sendMessage(ChatColor.DARK_GRAY + "------------------------------");
    }

    /**
     * Queue status is keyed by party id, so a player without a party stops here before the
     * instance manager is asked.
     */
    private void handleQueue(Player player) {
        Party party = partySystem.getParty(player.getUniqueId());
        if (party == null) {
            player.sendMessage(ChatColor.RED + "You are not in a party. Use /party create first.");
            return;
        }

        InstanceManager.QueueStatus status = instanceManager.getQueueStatus(party.getPartyId());
        switch (status.getStage()) {
            // An existing instance is reported with its id so the player can rejoin with the enter
            // subcommand.
            case ACTIVE -> {
                player.sendMessage(ChatColor.GREEN + "Your party already has an active dungeon instance "
                        + ChatColor.YELLOW + status.getInstanceId() + ChatColor.GREEN + ".");
                player.sendMessage(ChatColor.GRAY + "Use " + ChatColor.YELLOW + "/dungeon info"
                        + ChatColor.GRAY + " for live run info or " + ChatColor.YELLOW + "/dungeon enter "
                        + status.getInstanceId() + ChatColor.GRAY + " to rejoin.");
            }
            case GENERATING -> {
                player.sendMessage(ChatColor.GOLD + "Your party is next up right now.");
                player.sendMessage(ChatColor.GRAY + "The instance is currently being generated. Hold tight.");
            }
            // Position and size come from the same status snapshot, so they are consistent with
            // each other; the tier line is skipped when the status carries no tier.
            case QUEUED -> {
                player.sendMessage(ChatColor.GOLD + "Dungeon Queue Status");
                player.sendMessage(ChatColor.GRAY + "Position: " + ChatColor.YELLOW + "#" + status.getPosition()
                        + ChatColor.GRAY + " of " + ChatColor.YELLOW + status.getQueueSize());
                if (status.getTier() != null) {
                    player.sendMessage(ChatColor.GRAY + "Requested Run: " + ChatColor.AQUA
                            + formatTierName(status.getTier()) + ChatColor.GRAY + " | Mode: "
                            + (status.isHardMode() ? ChatColor.RED + "Hard" : ChatColor.GREEN + "Normal"));
                }
                player.sendMessage(ChatColor.GRAY + "Tip: queues move automatically when a world slot frees up.");
            }
            // NONE does not always mean idle. A pending ready check is reported first, with ready
            // members against the full member count and the seconds left measured from the current
            // wall-clock time in milliseconds.
            case NONE -> {
                PartyReadyCheck readyCheck = partySystem.getReadyCheck(party.getPartyId());
                if (readyCheck != null) {
                    long now = System.currentTimeMillis();
                    int readyCount = readyCheck.getReadyMembers().size();
                    int memberCount = party.getMembers().size();
                    player.sendMessage(ChatColor.LIGHT_PURPLE + "Your party is in a ready check for "
                            + ChatColor.AQUA + formatTierName(readyCheck.getTier()) + ChatColor.GRAY
                            + " (" + readyCount + "/" + memberCount + " ready, "
                            + readyCheck.getRemainingSeconds(now) + "s left).");
                    return;
                }
                player.sendMessage(ChatColor.GRAY + "Your party is not queued right now.");
                player.sendMessage(ChatColor.GRAY + "Use " + ChatColor.YELLOW + "/dungeon preview <tier>"
                        + ChatColor.GRAY + " or " + ChatColor.YELLOW + "/dungeon create <tier>"
                        + ChatColor.GRAY + " to start a run.");
            }
        }
    }

    /**
     * With no name, the sender's own profile is shown. With a name, an exact online match wins;
     * otherwise Bukkit.getOfflinePlayer resolves the name, which returns a player object even for
     * a name that has never joined, so such a lookup ends in the "no data" message.
     */
    private void handleProfile(Player player, String[] args) {
        OfflinePlayer target = player;
        String requestedName = player.getName();

        if (args.length >= 2) {
            requestedName = args[1];
            Player online = Bukkit.getPlayerExact(requestedName);
            target = online != null ? online : Bukkit.getOfflinePlayer(requestedName);
        }

        UUID targetId = target.getUniqueId();
        // getName can be null for a player the server has never seen, so the name as typed is used
        // for display.
        String profileName = target.getName() != null ? target.getName() : requestedName;
        player.sendMessage(ChatColor.GOLD + "Loading dungeon profile for " + ChatColor.YELLOW + profileName
                + ChatColor.GOLD + "...");

        // The storage future completes on a thread the caller does not control, so the result is
        // rescheduled onto the server thread with runTask before any player message is sent.
        dataStorage.getPlayerProfileAsync(targetId).thenAccept(snapshot -> Bukkit.getScheduler().runTask(plugin, () -> {
            // A missing snapshot and one with no recorded activity give the same message, and the
            // rest of the report is skipped.
            if (snapshot == null || !snapshot.hasActivity()) {
                player.sendMessage(ChatColor.GRAY + "No dungeon profile data found for "
                        + ChatColor.YELLOW + profileName + ChatColor.GRAY + " yet.");
                return;
            }

            player.sendMessage(ChatColor.DARK_GRAY + "------------------------------");
            player.sendMessage(ChatColor.GOLD + "Dungeon Profile - " + ChatColor.AQUA + profileName);
            player.sendMessage(ChatColor.GRAY + "Current Tokens: " + ChatColor.AQUA + snapshot.getCurrentTokens()
                    + ChatColor.GRAY + " | Earned From Clears: " + ChatColor.GOLD + snapshot.getTotalTokensEarned());
            player.sendMessage(ChatColor.GRAY + "Completions: " + ChatColor.YELLOW + snapshot.getTotalCompletions()
                    + ChatColor.GRAY + " | This Week: " + ChatColor.YELLOW + snapshot.getWeeklyCompletions()
                    + ChatColor.GRAY + " | Hard Clears: " + ChatColor.RED + snapshot.getHardModeClears());

            // Best overall needs both a tier and a positive time; a zero time counts as no clear.
            if (snapshot.getBestTier() != null && snapshot.getBestTime() > 0L) {
                player.sendMessage(ChatColor.GRAY + "Best Overall: " + ChatColor.AQUA
                        + formatTierName(snapshot.getBestTier()) + ChatColor.GRAY + " in "
                        + ChatColor.YELLOW + formatDuration(snapshot.getBestTime()));
            } else {
                player.sendMessage(ChatColor.GRAY + "Best Overall: " + ChatColor.DARK_GRAY + "No recorded clear yet");
            }

            // Damage and healing totals are doubles rounded to the nearest whole number for
            // display, while deaths are shown as stored.
            player.sendMessage(ChatColor.GRAY + "Combat Totals: "
                    + ChatColor.RED + (int) Math.round(snapshot.getTotalDamage()) + ChatColor.GRAY + " dmg"
                    + ChatColor.GRAY + " | "
                    + ChatColor.GREEN + (int) Math.round(snapshot.getTotalHealing()) + ChatColor.GRAY + " heal"
                    + ChatColor.GRAY + " | "
                    + ChatColor.WHITE + snapshot.getTotalDeaths() + ChatColor.GRAY + " deaths");
            player.sendMessage(ChatColor.GRAY + "Achievements: "
                    + ChatColor.LIGHT_PURPLE + snapshot.getAchievementCount()
                    + ChatColor.GRAY + " | Last Clear: "
                    + ChatColor.YELLOW + formatRelativeTime(snapshot.getLastCompletionAt()));
            // Tiers with no or non-positive times are left out; see formatPersonalBests.
            String personalBests = formatPersonalBests(snapshot.getBestTimesByTier());
            player.sendMessage(ChatColor.GRAY + "Personal Bests: " + personalBests);
            player.sendMessage(ChatColor.DARK_GRAY + "------------------------------");
        }));
    }

    /**
     * The instance id is passed through as typed; the instance manager decides whether the player
     * may enter, and this handler only reports the boolean it returns.
     */
    private void handleEnter(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(ChatColor.RED + "Usage: /dungeon enter <instanceId>");
            return;
        }

        if (instanceManager.enterInstance(player, args[1])) {
            player.sendMessage(ChatColor.GREEN + "Entered dungeon instance " + args[1] + ".");
        } else {
            player.sendMessage(ChatColor.RED + "Could not enter that instance.");
        }
    }

    /**
     * Only online players can be invited, matched by exact name. A false result from the party
     * system gets one generic hint, since no reason comes back.
     */
    private void handleInvite(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(ChatColor.RED + "Usage: /dungeon invite <player>");
            return;
        }

        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            player.sendMessage(ChatColor.RED + "Target player not online.");
            return;
        }

        if (partySystem.invite(player, target)) {
            player.sendMessage(ChatColor.GREEN + "Invitation sent to " + target.getName() + ".");
        } else {
            player.sendMessage(ChatColor.RED + "Could not invite player. Create a party first and ensure you are the leader.");
        }
    }

    /**
     * The second word is the inviting leader's name, which the party system resolves to the
     * pending invitation.
     */
    private void handleAccept(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(ChatColor.RED + "Usage: /dungeon accept <leaderName>");
            return;
        }

        if (partySystem.acceptInvite(player, args[1])) {
            player.sendMessage(ChatColor.GREEN + "You joined the party.");
        } else {
            player.sendMessage(ChatColor.RED + "No valid invitation from that leader.");
        }
    }

    /**
     * Takes the same leader-name argument as accept, and shares its failure message when no
     * matching invitation is found.
     */
    private void handleDecline(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(ChatColor.RED + "Usage: /dungeon decline <leaderName>");
            return;
        }

        if (partySystem.declineInvite(player, args[1])) {
            player.sendMessage(ChatColor.YELLOW + "Invitation declined.");
        } else {
            player.sendMessage(ChatColor.RED + "No valid invitation from that leader.");
        }
    }

    /**
     * The result depends only on whether the instance manager reports that it removed the player.
     */
    private void handleLeave(Player player) {
        if (instanceManager.leaveInstance(player)) {
            player.sendMessage(ChatColor.YELLOW + "You left the dungeon instance.");
        } else {
            player.sendMessage(ChatColor.RED + "You are not inside a dungeon instance.");
        }
    }

    /**
     * Prints the active count against the configured maximum, then one line per instance and the
     * queue size. The party UUID is cut to its first 8 characters, which is the first hex group of
     * its string form.
     */
    private void handleList(Player player) {
        List<DungeonInstance> instances = instanceManager.getActiveInstances();
        player.sendMessage(ChatColor.GOLD + "Active instances: " + instances.size() + "/" + instanceManager.getMaxActiveInstances());
        for (DungeonInstance instance : instances) {
            player.sendMessage(ChatColor.YELLOW + instance.getInstanceId() + ChatColor.GRAY
                    + " | Tier " + instance.getTier().name()
                    + " | Party " + instance.getPartyId().toString().substring(0, 8)
                    + " | Time " + instance.getElapsedSeconds() + "s"
                    + ChatColor.GRAY + " | Mods: " + formatModifierInline(instance));
        }
        player.sendMessage(ChatColor.GRAY + "Queue size: " + instanceManager.getQueueSize());
    }

    /**
     * Builds a snapshot of the sender's current run from the instance, the party system and the
     * live boss entity, then prints it as one block.
     */
    private void handleInfo(Player player) {
        DungeonInstance instance = instanceManager.getInstanceByPlayer(player.getUniqueId());
        if (instance == null) {
            player.sendMessage(ChatColor.RED + "You are not inside a dungeon instance.");
            return;
        }

        long elapsed = instance.getElapsedSeconds();
        // The limit is raised to at least one second and the remaining time is clamped at zero, so
        // an overrun shows 0s. Example: limit 600 and elapsed 650 give remaining 0; a limit of 0
        // displays as 1s.
        long limit = Math.max(1L, instance.getTimeLimitSeconds());
        long remaining = Math.max(0L, limit - elapsed);
        int roomsTotal = instance.getRooms().size();
        // Cleared rooms are counted by scanning every room on each call rather than read from a
        // stored counter.
        int roomsCleared = 0;
        for (DungeonRoom room : instance.getRooms()) {
            if (room.isCleared()) {
                roomsCleared++;
            }
        }

        // If the party can no longer be found by id, the party field reads "Unknown" instead of
        // failing.
        String partyInfo = "Unknown";
        Party party = partySystem.getPartyById(instance.getPartyId());
        if (party != null) {
            partyInfo = party.getMembers().size() + " players";
        }

        // The boss line has three states: no boss id yet shows "Spawning...", a valid living
        // entity shows its health, and anything else (not found, dead, invalid or not living)
        // shows "Defeated/Invalid".
        String bossLine = ChatColor.GRAY + "Boss: " + ChatColor.YELLOW + "Spawning...";
        UUID bossEntityId = instance.getBossEntityId();
        if (bossEntityId != null) {
            Entity entity = Bukkit.getEntity(bossEntityId);
            if (entity instanceof LivingEntity living && living.isValid() && !living.isDead()) {
                AttributeInstance maxHealthAttribute = living.getAttribute(Attribute.GENERIC_MAX_HEALTH);
                // Max health comes from the GENERIC_MAX_HEALTH attribute, raised to at least 1;
                // without the attribute, current health is used instead. Both numbers are rounded
                // up, so 0.4 HP shows as 1.
                double maxHealth = maxHealthAttribute == null ? living.getHealth() : Math.max(1.0, maxHealthAttribute.getValue());
                bossLine = ChatColor.GRAY + "Boss: " + ChatColor.GREEN + instance.getBossType()
                        + ChatColor.GRAY + " | HP " + ChatColor.RED + (int) Math.ceil(living.getHealth())
                        + ChatColor.DARK_RED + "/" + (int) Math.ceil(maxHealth);
            } else {
                bossLine = ChatColor.GRAY + "Boss: " + ChatColor.RED + "Defeated/Invalid";
            }
        }

        player.sendMessage(ChatColor.DARK_GRAY + "------------------------------");
        player.sendMessage(ChatColor.GOLD + "Dungeon Run Info");
        player.sendMessage(ChatColor.GRAY + "Instance: " + ChatColor.YELLOW + instance.getInstanceId()
                + ChatColor.GRAY + " | Tier: " + ChatColor.AQUA + instance.getTier().name());
        player.sendMessage(ChatColor.GRAY + "Hard Mode: "
                + (instance.isHardMode() ? ChatColor.RED + "ON" : ChatColor.GREEN + "OFF")
                + ChatColor.GRAY + " | Party: " + ChatColor.YELLOW + partyInfo);
        player.sendMessage(ChatColor.GRAY + "Time: " + ChatColor.YELLOW + formatDuration(elapsed) + ChatColor.GRAY
                + " / " + ChatColor.YELLOW + formatDuration(limit)
                + ChatColor.GRAY + " | Remaining: " + ChatColor.YELLOW + formatDuration(remaining));
        player.sendMessage(ChatColor.GRAY + "Rooms: " + ChatColor.YELLOW + roomsCleared + "/" + roomsTotal
                + ChatColor.GRAY + " cleared");
        player.sendMessage(ChatColor.GRAY + "Run Mods: " + formatModifierDetail(instance));
        // The token multiplier is shown as its gain over 1.0 in percent, clamped at zero: 1.25
        // prints +25%, and 0.9 prints +0% rather than a negative value.
        player.sendMessage(ChatColor.GRAY + "Reward Bonus: "
                + ChatColor.AQUA + "+" + (int) Math.round(Math.max(0.0, (instance.getTokenRewardMultiplier() - 1.0) * 100.0)) + "% tokens"
                + ChatColor.GRAY + " | Chest Bonus: "
                + ChatColor.GOLD + "+" + instance.getExtraChestRolls() + " rolls");
        player.sendMessage(bossLine);
        player.sendMessage(ChatColor.DARK_GRAY + "------------------------------");
    }

    /**
     * Holders of mythicdungeons.admin are passed as the bypass flag to the instance manager, which
     * decides what the flag changes.
     */
    private void handleUnstuck(Player player) {
        boolean bypass = player.hasPermission("mythicdungeons.admin");
        InstanceManager.UnstuckResult result = instanceManager.unstuck(player, bypass);
        switch (result.getStatus()) {
            // A success with no destination gets a generic message; otherwise the block
            // coordinates of the destination are printed.
            case SUCCESS -> {
                if (result.getDestination() == null) {
                    player.sendMessage(ChatColor.GREEN + "Teleported to a safe position.");
                } else {
                    player.sendMessage(ChatColor.GREEN + "Teleported to safe room: "
                            + result.getDestination().getBlockX() + ", "
                            + result.getDestination().getBlockY() + ", "
                            + result.getDestination().getBlockZ());
                }
            }
            case COOLDOWN -> player.sendMessage(ChatColor.RED + "Unstuck is on cooldown for " + result.getWaitSeconds() + "s.");
            case NOT_IN_INSTANCE -> player.sendMessage(ChatColor.RED + "You are not inside a dungeon instance.");
            case NO_SAFE_LOCATION -> player.sendMessage(ChatColor.RED + "Could not find a safe location for unstuck.");
            // Any other status sends no message at all.
            default -> {
            }
        }
    }

    /**
     * The tier defaults to NOVICE and the scope to all-time. "weekly" or "week" and "alltime" or
     * "all" are accepted in any case, and any other scope word prints usage before storage is
     * queried.
     */
    private void handleLeaderboard(Player player, String[] args) {
        DungeonTier tier = DungeonTier.NOVICE;
        if (args.length >= 2) {
            tier = parseTierStrict(args[1]);
            if (tier == null) {
                player.sendMessage(ChatColor.RED + "Invalid tier. Use: novice, apprentice, expert, master, legendary.");
                return;
            }
        }

        String scope = args.length >= 3 ? args[2].toLowerCase(Locale.ROOT) : "alltime";
        boolean weekly;
        if (scope.equals("weekly") || scope.equals("week")) {
            weekly = true;
        } else if (scope.equals("alltime") || scope.equals("all")) {
            weekly = false;
        } else {
            player.sendMessage(ChatColor.RED + "Usage: /dungeon leaderboard <tier> [weekly|alltime]");
            return;
        }

        // leaderboard.topSize goes to storage without bounds checks; the default is 10.
        int limit = plugin.getConfig().getInt("leaderboard.topSize", 10);
        // tier is reassigned above, so it cannot be captured by the lambda; selectedTier is an
        // effectively final copy. weekly is assigned exactly once on each path, so it can be
        // captured as is.
        DungeonTier selectedTier = tier;
        // The loading line goes out at once; the ternary then picks the weekly or all-time future,
        // and both results are handled by the same callback on the server thread.
        player.sendMessage(ChatColor.GOLD + "Loading " + (weekly ? "weekly" : "all-time") + " leaderboard for "
                + formatTierName(selectedTier) + "...");
        (weekly ? dataStorage.getWeeklyLeaderboardAsync(selectedTier, limit)
                : dataStorage.getLeaderboardAsync(selectedTier, limit))
                .thenAccept(entries -> Bukkit.getScheduler().runTask(plugin, () -> {
            // A null or empty result gives one gray line instead of the framed table.
            if (entries == null || entries.isEmpty()) {
                player.sendMessage(ChatColor.GRAY + "No " + (weekly ? "weekly " : "") + "leaderboard entries yet.");
                return;
            }

            player.sendMessage(ChatColor.DARK_GRAY + "------------------------------");
            // The header uses the number of entries returned, not the configured size, so three
            // results show as "Top 3" even when topSize is 10.
            player.sendMessage(ChatColor.GOLD + (weekly ? "Weekly" : "All-Time") + " Top " + entries.size()
                    + " - " + ChatColor.AQUA + formatTierName(selectedTier));
            for (LeaderboardEntry entry : entries) {
                player.sendMessage(ChatColor.YELLOW + "#" + entry.getRank() + ChatColor.WHITE + " Party "
                        + shortenPartyId(entry.getPartyId()) + ChatColor.GRAY + " - "
                        + ChatColor.AQUA + formatDuration(entry.getCompletionTime()));
            }
            // The reward line appears only for the weekly scope and only while weeklyCompetitions
            // is on, using the same keys and defaults as the preview podium.
            if (weekly && plugin.getConfig().getBoolean("weeklyCompetitions", true)) {
                int first = plugin.getConfig().getInt("leaderboard.weeklyRewardTokens.first", 500);
                int second = plugin.getConfig().getInt("leaderboard.weeklyRewardTokens.second", 300);
                int third = plugin.getConfig().getInt("leaderboard.weeklyRewardTokens.third", 150);
                player.sendMessage(ChatColor.GRAY + "Weekly rewards: "
                        + ChatColor.GOLD + first + ChatColor.GRAY + " / "
                        + ChatColor.WHITE + second + ChatColor.GRAY + " / "
                        + ChatColor.YELLOW + third + ChatColor.GRAY + " tokens");
            }
            player.sendMessage(ChatColor.DARK_GRAY + "------------------------------");
        }));
    }

    /**
     * With no option, the current setting is shown with the usage text. Otherwise on, off, toggle
     * and status each end in one confirmation line showing the resulting state.
     */
    private void handleGuide(Player player, String[] args) {
        if (args.length < 2) {
            boolean enabled = instanceManager.isBossGuideEnabled(player.getUniqueId());
            player.sendMessage(ChatColor.YELLOW + "Boss guide is currently "
                    + (enabled ? ChatColor.GREEN + "ON" : ChatColor.RED + "OFF") + ChatColor.YELLOW
                    + ". Usage: /dungeon guide <on|off|status|toggle>");
            return;
        }

        // enabled is assigned in every case that reaches the final message; the default case
        // returns, which satisfies Java's definite-assignment rule.
        boolean enabled;
        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "on" -> {
                instanceManager.setBossGuideEnabled(player.getUniqueId(), true);
                enabled = true;
            }
            case "off" -> {
                instanceManager.setBossGuideEnabled(player.getUniqueId(), false);
                enabled = false;
                // Turning the guide off also sends an empty action bar, clearing whatever is
                // displayed there right away.
                player.sendActionBar(Component.empty());
            }
            // toggle returns the new state from the instance manager, so the message matches what
            // was stored.
            case "toggle" -> enabled = instanceManager.toggleBossGuide(player.getUniqueId());
            case "status" -> enabled = instanceManager.isBossGuideEnabled(player.getUniqueId());
            default -> {
                player.sendMessage(ChatColor.RED + "Usage: /dungeon guide <on|off|status|toggle>");
                return;
            }
        }

        player.sendMessage(ChatColor.YELLOW + "Boss guide is now "
                + (enabled ? ChatColor.GREEN + "ON" : ChatColor.RED + "OFF") + ChatColor.YELLOW + ".");
    }

    /**
     * Prints a fixed walkthrough; nothing here depends on config, permissions or the player's
     * state.
     */
    private void handleQuickStart(Player player) {
        player.sendMessage(ChatColor.DARK_GRAY + "------------------------------");
        player.sendMessage(ChatColor.GOLD + "MythicDungeons Quick Start");
        player.sendMessage(ChatColor.YELLOW + "1) Scope a tier: " + ChatColor.WHITE + "/dungeon preview novice");
        player.sendMessage(ChatColor.YELLOW + "2) Create a party: " + ChatColor.WHITE + "/party create");
        player.sendMessage(ChatColor.YELLOW + "3) Invite friends: " + ChatColor.WHITE + "/dungeon invite <player>");
        player.sendMessage(ChatColor.YELLOW + "4) Launch a run: " + ChatColor.WHITE + "/dungeon create novice");
        player.sendMessage(ChatColor.YELLOW + "5) Track queue or ready-check: " + ChatColor.WHITE + "/dungeon queue");
        player.sendMessage(ChatColor.YELLOW + "6) Recover mid-run: " + ChatColor.WHITE + "/dungeon info"
                + ChatColor.GRAY + " and " + ChatColor.WHITE + "/dungeon unstuck");
        player.sendMessage(ChatColor.YELLOW + "7) Grow progression: " + ChatColor.WHITE + "/dungeon shop"
                + ChatColor.GRAY + ", " + ChatColor.WHITE + "/dungeon contracts"
                + ChatColor.GRAY + ", " + ChatColor.WHITE + "/dungeon profile");
        player.sendMessage(ChatColor.YELLOW + "Tip: " + ChatColor.WHITE + "/dungeon leaderboard legendary weekly"
                + ChatColor.GRAY + " shows the active race.");
        player.sendMessage(ChatColor.DARK_GRAY + "------------------------------");
    }

    /**
     * One permission check covers every admin subcommand, including the read-only status view.
     */
    private void handleAdmin(Player player, String[] args) {
        if (!player.hasPermission("mythicdungeons.admin")) {
            player.sendMessage(ChatColor.RED + "You do not have permission.");
            return;
        }

        if (args.length < 2) {
            // A missing admin subcommand prints this usage line, while an unknown one falls
            // through to the default case below.
            player.sendMessage(ChatColor.RED + "Usage: /dungeon admin <create|setboss|clearinstances|reload|giveloot|shopgui|status|settings>");
            return;
        }

        String sub = args[1].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "create" -> adminCreateRoom(player, args);
            case "setboss" -> adminSetBoss(player, args);
            case "clearinstances" -> {
                // Clears every active instance at once, with no confirmation step.
                instanceManager.clearAllInstances();
                player.sendMessage(ChatColor.GREEN + "All active instances were cleared.");
            }
            case "reload" -> {
                plugin.reloadPluginState();
                player.sendMessage(ChatColor.GREEN + "MythicDungeons reloaded.");
            }
            case "giveloot" -> adminGiveLoot(player, args);
            case "shopgui" -> shopAdminGuiManager.openEditor(player);
            case "status" -> adminStatus(player);
            // settings, config and panel are aliases for one GUI; the manager is checked for null,
            // and when it is missing a message is shown instead.
            case "settings", "config", "panel" -> {
                if (plugin.getAdminSettingsGuiManager() != null) {
                    plugin.getAdminSettingsGuiManager().open(player);
                } else {
                    player.sendMessage(ChatColor.RED + "Admin settings GUI is not available.");
                }
            }
            default -> player.sendMessage(ChatColor.RED + "Unknown admin subcommand.");
        }
    }

    /**
     * Collects live counts and config values and prints them in one block. Timeout and unstuck
     * cooldown are raised to at least 5 before display, so a config value of 2 shows as 5.
     */
    private void adminStatus(Player player) {
        int activeInstances = instanceManager.getActiveInstances().size();
        int maxInstances = instanceManager.getMaxActiveInstances();
        int queueSize = instanceManager.getQueueSize();
        int parties = partySystem.getPartiesSnapshot().size();
        int bosses = bossManager == null ? 0 : bossManager.getActiveBosses().size();
        boolean affixesEnabled = plugin.getConfig().getBoolean("roomAffixes.enabled", true);
        boolean modifiersEnabled = plugin.getConfig().getBoolean("runModifiers.enabled", true);
        int timeoutMinutes = Math.max(5, plugin.getConfig().getInt("instanceTimeoutMinutes", 60));
        int unstuckCooldown = Math.max(5, plugin.getConfig().getInt("commands.unstuckCooldownSeconds", 45));

        player.sendMessage(ChatColor.DARK_GRAY + "------------------------------");
        player.sendMessage(ChatColor.GOLD + "MythicDungeons Status");
        player.sendMessage(ChatColor.YELLOW + "Instances: " + ChatColor.WHITE + activeInstances
                + ChatColor.GRAY + "/" + maxInstances + ChatColor.GRAY + " | Queue: "
                + ChatColor.WHITE + queueSize);
        player.sendMessage(ChatColor.YELLOW + "Parties: " + ChatColor.WHITE + parties
                + ChatColor.GRAY + " | Bosses: " + ChatColor.WHITE + bosses);
        player.sendMessage(ChatColor.YELLOW + "Affixes: " + (affixesEnabled ? ChatColor.GREEN + "ON" : ChatColor.RED + "OFF")
                + ChatColor.GRAY + " | Modifiers: " + (modifiersEnabled ? ChatColor.GREEN + "ON" : ChatColor.RED + "OFF"));
        player.sendMessage(ChatColor.YELLOW + "Timeout: " + ChatColor.WHITE + timeoutMinutes + "m"
                + ChatColor.GRAY + " | Unstuck Cooldown: " + ChatColor.WHITE + unstuckCooldown + "s");
        player.sendMessage(ChatColor.DARK_GRAY + "------------------------------");
    }

    /**
     * Reads dungeons.yml from the data folder, adds the schematic name to tiers.<TIER>.roomPool
     * when it is not already there, saves, and reloads the generator. The key uses the uppercase
     * enum name, so "/dungeon admin create expert crypt_hall" writes to tiers.EXPERT.roomPool.
     */
    private void adminCreateRoom(Player player, String[] args) {
        if (args.length < 4) {
            player.sendMessage(ChatColor.RED + "Usage: /dungeon admin create <tier> <schematic>");
            return;
        }

        DungeonTier tier = parseTierStrict(args[2]);
        if (tier == null) {
            player.sendMessage(ChatColor.RED + "Invalid tier. Use: novice, apprentice, expert, master, legendary.");
            return;
        }

        String schematic = args[3];
        File file = new File(plugin.getDataFolder(), "dungeons.yml");
        YamlConfiguration configuration = YamlConfiguration.loadConfiguration(file);
        String path = "tiers." + tier.name() + ".roomPool";
        List<String> pool = configuration.getStringList(path);
        // The duplicate check is exact and case-sensitive, so "Crypt" and "crypt" are stored as
        // two entries.
        if (pool.contains(schematic)) {
            player.sendMessage(ChatColor.YELLOW + "Schematic already in pool.");
            return;
        }
        pool.add(schematic);
        configuration.set(path, pool);
        // The generator reloads only after a successful save; an IOException skips the reload and
        // reports the failure.
        try {
            configuration.save(file);
            plugin.getDungeonGenerator().reload();
            player.sendMessage(ChatColor.GREEN + "Added schematic " + schematic + " to tier " + tier.name() + ".");
        } catch (IOException ex) {
            player.sendMessage(ChatColor.RED + "Could not save dungeons.yml.");
        }
    }

    /**
     * Accepts only exact BossType names in any case, through parseBossTypeStrict; the spawn result
     * comes back from the boss manager as a boolean.
     */
    private void adminSetBoss(Player player, String[] args) {
        if (args.length < 3) {
            player.sendMessage(ChatColor.RED + "Usage: /dungeon admin setboss <bossType>");
            return;
        }

        BossType type = parseBossTypeStrict(args[2]);
        if (type == null) {
            player.sendMessage(ChatColor.RED + "Invalid boss type. Use: infernal_titan, frost_queen, shadow_reaper, storm_herald, nature_guardian.");
            return;
        }

        if (bossManager.spawnTestBoss(player, type)) {
            player.sendMessage(ChatColor.GREEN + "Spawned test boss " + type.name() + ".");
        } else {
            player.sendMessage(ChatColor.RED + "Could not spawn boss. You must be inside an active instance.");
        }
    }

    /**
     * The target must be online and matched by exact name before any loot is made.
     */
    private void adminGiveLoot(Player player, String[] args) {
        if (args.length < 4) {
            player.sendMessage(ChatColor.RED + "Usage: /dungeon admin giveloot <player> <rarity>");
            return;
        }

        Player target = Bukkit.getPlayerExact(args[2]);
        if (target == null) {
            player.sendMessage(ChatColor.RED + "Target player not online.");
            return;
        }

        // Unlike the tier and boss parsers here, rarity goes through LootRarity.fromString, so
        // unknown text is handled by that enum, not here. addItem returns the stacks that did not
        // fit, and those go to dropLeftovers.
        LootRarity rarity = LootRarity.fromString(args[3]);
        // Loot handed out by an admin is always generated at the LEGENDARY tier, whatever the
        // rarity. What does not fit in a full inventory is dropped at the target's feet.
        lootManager.dropLeftovers(target, target.getInventory().addItem(lootManager.createLootItemForPlayer(target.getUniqueId(), DungeonTier.LEGENDARY, rarity)));
        player.sendMessage(ChatColor.GREEN + "Gave " + rarity.name() + " loot to " + target.getName() + ".");
    }

    /**
     * Player commands are always listed; the admin line appears only for holders of
     * mythicdungeons.admin.
     */
    private void sendHelp(Player player) {
        player.sendMessage(ChatColor.GOLD + "Dungeon commands:");
        player.sendMessage(ChatColor.YELLOW + "/dungeon preview <tier> [hard]" + ChatColor.GRAY + " - scope the run before launch");
        player.sendMessage(ChatColor.YELLOW + "/dungeon create <tier> [hard]" + ChatColor.GRAY + " - start or queue a run");
        player.sendMessage(ChatColor.YELLOW + "/dungeon queue" + ChatColor.GRAY + " - see queue, ready-check, or active instance status");
        player.sendMessage(ChatColor.YELLOW + "/dungeon profile [player]" + ChatColor.GRAY + " - view tokens, clears, and personal bests");
        player.sendMessage(ChatColor.YELLOW + "/dungeon info" + ChatColor.GRAY + " - see current run progress");
        player.sendMessage(ChatColor.YELLOW + "/dungeon leaderboard <tier> [weekly|alltime]" + ChatColor.GRAY + " - track server rankings");
        player.sendMessage(ChatColor.YELLOW + "/dungeon shop" + ChatColor.GRAY + ", "
                + ChatColor.YELLOW + "/dungeon contracts" + ChatColor.GRAY + ", "
                + ChatColor.YELLOW + "/dungeon quickstart");
        player.sendMessage(ChatColor.YELLOW + "/dungeon guide <on|off|status|toggle>" + ChatColor.GRAY + ", "
                + ChatColor.YELLOW + "/dungeon unstuck");
        if (player.hasPermission("mythicdungeons.admin")) {
            player.sendMessage(ChatColor.YELLOW + "/dungeon admin <status|reload|clearinstances|settings|shopgui|create|setboss|giveloot>");
        }
    }

    /**
     * Completion depends on position: the argument count and the earlier words choose a candidate
     * list, which filter narrows by the word being typed. Unmatched positions return an empty
     * list, which also stops Bukkit's default player-name completion.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            return filter(args[0], List.of("create", "preview", "queue", "profile", "invite", "accept", "decline", "enter", "leave", "info", "unstuck", "list", "shop", "contracts", "guide", "quickstart", "leaderboard", "admin"));
        }

        // Tier suggestions are the lowercase enum names, which parseTierStrict accepts back.
        if (args.length == 2 && (args[0].equalsIgnoreCase("create") || args[0].equalsIgnoreCase("preview") || args[0].equalsIgnoreCase("leaderboard"))) {
            return filter(args[1], Arrays.stream(DungeonTier.values()).map(tier -> tier.name().toLowerCase(Locale.ROOT)).toList());
        }

        // Name suggestions come only from online players, even for profile, which can also look up
        // offline names.
        if (args.length == 2 && (args[0].equalsIgnoreCase("invite") || args[0].equalsIgnoreCase("accept") || args[0].equalsIgnoreCase("decline") || args[0].equalsIgnoreCase("profile"))) {
            List<String> names = new ArrayList<>();
            for (Player online : Bukkit.getOnlinePlayers()) {
                names.add(online.getName());
            }
            return filter(args[1], names);
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("guide")) {
            return filter(args[1], List.of("on", "off", "status", "toggle"));
        }

        // Only "settings" is suggested; the "config" and "panel" aliases are accepted by
        // handleAdmin but not offered.
        if (args.length == 2 && args[0].equalsIgnoreCase("admin")) {
            return filter(args[1], List.of("create", "setboss", "clearinstances", "reload", "giveloot", "shopgui", "status", "settings"));
        }

        // Only "hard" is suggested, though isHardModeFlag also accepts "hardmode" and "hm".
        if (args.length == 3 && (args[0].equalsIgnoreCase("create") || args[0].equalsIgnoreCase("preview"))) {
            return filter(args[2], List.of("hard"));
        }

        if (args.length == 3 && args[0].equalsIgnoreCase("leaderboard")) {
            return filter(args[2], List.of("weekly", "alltime"));
        }

        if (args.length == 3 && args[0].equalsIgnoreCase("admin") && args[1].equalsIgnoreCase("create")) {
            return filter(args[2], Arrays.stream(DungeonTier.values()).map(tier -> tier.name().toLowerCase(Locale.ROOT)).toList());
        }

        if (args.length == 3 && args[0].equalsIgnoreCase("admin") && args[1].equalsIgnoreCase("setboss")) {
            return filter(args[2], Arrays.stream(BossType.values()).map(type -> type.name().toLowerCase(Locale.ROOT)).toList());
        }

        if (args.length == 3 && args[0].equalsIgnoreCase("admin") && args[1].equalsIgnoreCase("giveloot")) {
            List<String> names = new ArrayList<>();
            for (Player online : Bukkit.getOnlinePlayers()) {
                names.add(online.getName());
            }
            return filter(args[2], names);
        }

        if (args.length == 4 && args[0].equalsIgnoreCase("admin") && args[1].equalsIgnoreCase("giveloot")) {
            return filter(args[3], Arrays.stream(LootRarity.values()).map(rarity -> rarity.name().toLowerCase(Locale.ROOT)).toList());
        }

        // An empty list, not null, so nothing is suggested at positions this method does not
        // handle.
        return Collections.emptyList();
    }

    /**
     * Starts from minPerRun, adds one for tiers of level 3 or above, then adds the legendary and
     * hard-mode bonuses; negative config values count as zero. Example: minPerRun 1 on a level-3
     * tier in hard mode with a hard bonus of 1 gives 1 + 1 + 1 = 3.
     */
    private int calculatePreviewModifierCount(DungeonTier tier, boolean hardMode) {
        if (!plugin.getConfig().getBoolean("runModifiers.enabled", true)) {
            return 0;
        }

        int desired = Math.max(0, plugin.getConfig().getInt("runModifiers.minPerRun", 1));
        if (tier.getLevel() >= 3) {
            desired++;
        }
        if (tier == DungeonTier.LEGENDARY) {
            desired += Math.max(0, plugin.getConfig().getInt("runModifiers.legendaryBonusCount", 1));
        }
        if (hardMode) {
            desired += Math.max(0, plugin.getConfig().getInt("runModifiers.hardModeBonusCount", 1));
        }

        // maxPerRun is raised to at least desired, so the next min keeps desired unchanged; only
        // the number of RunModifier constants can lower the result.
        int maxPerRun = Math.max(desired, plugin.getConfig().getInt("runModifiers.maxPerRun", 3));
        desired = Math.min(maxPerRun, desired);
        return Math.min(desired, RunModifier.values().length);
    }

    /**
     * Negative input is treated as zero. Units are shown from the largest non-zero one down: 3725
     * gives "1h 2m 5s", 3605 gives "1h 0m 5s", and 59 gives "59s".
     */
    private String formatDuration(long totalSeconds) {
        long seconds = Math.max(0L, totalSeconds);
        long hours = seconds / 3600L;
        long minutes = (seconds % 3600L) / 60L;
        long secs = seconds % 60L;
        if (hours > 0L) {
            return hours + "h " + minutes + "m " + secs + "s";
        }
        if (minutes > 0L) {
            return minutes + "m " + secs + "s";
        }
        return secs + "s";
    }

    /**
     * Expects epoch milliseconds; zero or negative means Never. Elapsed time is raised to at least
     * one second, so a timestamp in the future shows "1s ago", and each unit is truncated: 7199
     * seconds shows "1h ago".
     */
    private String formatRelativeTime(long timestamp) {
        if (timestamp <= 0L) {
            return ChatColor.DARK_GRAY + "Never";
        }

        long elapsedSeconds = Math.max(1L, (System.currentTimeMillis() - timestamp) / 1000L);
        if (elapsedSeconds < 60L) {
            return elapsedSeconds + "s ago";
        }
        if (elapsedSeconds < 3600L) {
            return (elapsedSeconds / 60L) + "m ago";
        }
        if (elapsedSeconds < 86400L) {
            return (elapsedSeconds / 3600L) + "h ago";
        }
        return (elapsedSeconds / 86400L) + "d ago";
    }

    /**
     * Strips each modifier's own colors and tints the whole list purple, giving one uniform color
     * for the dense list lines; a null instance or an empty list shows "none".
     */
    private String formatModifierInline(DungeonInstance instance) {
        if (instance == null || instance.getRunModifiers().isEmpty()) {
            return ChatColor.DARK_GRAY + "none";
        }
        List<String> parts = new ArrayList<>();
        for (RunModifier modifier : instance.getRunModifiers()) {
            parts.add(ChatColor.stripColor(modifier.formatDisplay()));
        }
        return ChatColor.LIGHT_PURPLE + String.join(", ", parts);
    }

    /**
     * Keeps each modifier's own colors and joins them with gray commas for the info view; no
     * modifiers reads as a green "None".
     */
    private String formatModifierDetail(DungeonInstance instance) {
        if (instance == null || instance.getRunModifiers().isEmpty()) {
            return ChatColor.GREEN + "None";
        }
        List<String> parts = new ArrayList<>();
        for (RunModifier modifier : instance.getRunModifiers()) {
            parts.add(modifier.formatDisplay());
        }
        return String.join(ChatColor.GRAY + ", ", parts);
    }

    /**
     * Capitalises only the first letter of the enum name, so LEGENDARY becomes "Legendary"; null
     * gives "Unknown".
     */
    private String formatTierName(DungeonTier tier) {
        if (tier == null) {
            return "Unknown";
        }
        String lower = tier.name().toLowerCase(Locale.ROOT);
        return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }

    /**
     * Entries with null or non-positive times are skipped, and the order follows the map's own
     * iteration order. If every entry is skipped, the same message as for an empty map is
     * returned.
     */
    private String formatPersonalBests(Map<DungeonTier, Long> bestTimes) {
        if (bestTimes == null || bestTimes.isEmpty()) {
            return ChatColor.DARK_GRAY + "No clears recorded";
        }

        List<String> parts = new ArrayList<>();
        for (Map.Entry<DungeonTier, Long> entry : bestTimes.entrySet()) {
            if (entry.getValue() == null || entry.getValue() <= 0L) {
                continue;
            }
            parts.add(ChatColor.AQUA + formatTierName(entry.getKey()) + ChatColor.GRAY + " "
                    + ChatColor.YELLOW + formatDuration(entry.getValue()));
        }
        return parts.isEmpty() ? ChatColor.DARK_GRAY + "No clears recorded" : String.join(ChatColor.GRAY + " | ", parts);
    }

    /**
     * Returns at most the first 8 characters, so shorter ids are shown whole; null or blank ids
     * become "unknown".
     */
    private String shortenPartyId(String partyId) {
        if (partyId == null || partyId.isBlank()) {
            return "unknown";
        }
        return partyId.substring(0, Math.min(8, partyId.length()));
    }

    /**
     * Matching is a case-insensitive prefix test, but candidates keep their own case in the
     * result; a null or empty prefix matches every value.
     */
    private List<String> filter(String prefix, List<String> values) {
        String normalized = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        List<String> filtered = new ArrayList<>();
        for (String value : values) {
            if (value.toLowerCase(Locale.ROOT).startsWith(normalized)) {
                filtered.add(value);
            }
        }
        return filtered;
    }

    /**
     * Accepts "hard", "hardmode" or "hm" after trimming, in any case; null or blank means normal
     * mode.
     */
    private boolean isHardModeFlag(String input) {
        if (input == null || input.isBlank()) {
            return false;
        }
        String normalized = input.trim().toLowerCase(Locale.ROOT);
        return normalized.equals("hard") || normalized.equals("hardmode") || normalized.equals("hm");
    }

    /**
     * Returns null instead of throwing, so callers print their own error. Only full enum names
     * match after trimming and uppercasing; "Expert" works but abbreviations do not.
     */
    private DungeonTier parseTierStrict(String input) {
        if (input == null || input.isBlank()) {
            return null;
        }
        try {
            return DungeonTier.valueOf(input.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Works like parseTierStrict for BossType, so "frost_queen" becomes FROST_QUEEN, and anything
     * unrecognised gives null.
     */
    private BossType parseBossTypeStrict(String input) {
        if (input == null || input.isBlank()) {
            return null;
        }
        try {
            return BossType.valueOf(input.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

}
