/*
 * Runs daily and weekly dungeon contracts: reload builds the list from the contracts.daily and
 * contracts.weekly config sections, with two built-in contracts when none load. When a run ends,
 * handleDungeonCompleted tests each enabled contract against the run's tier, death count and
 * hard-mode flag and raises each party member's stored progress under a key for the current day or
 * week, paying tokens when storage reports the contract finished by this step.
 * sendContractsOverview reads the same keys for display. Keys are built in the configured time
 * zone, so progress restarts when the date or week changes there.
 */
package com.example.mythicdungeons.contracts;

import com.example.mythicdungeons.data.DataStorage;
import com.example.mythicdungeons.dungeon.DungeonTier;
import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.party.Party;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class ContractManager {

    private final JavaPlugin plugin;
    private final DataStorage dataStorage;
    /**
     * Rebuilt in place on reload; getContracts wraps this same list, so its views show later
     * reloads.
     */
    private final List<DungeonContract> contracts;

    private boolean enabled;
    private ZoneId zoneId;

    public ContractManager(JavaPlugin plugin, DataStorage dataStorage) {
        this.plugin = plugin;
        this.dataStorage = dataStorage;
        this.contracts = new ArrayList<>();
        reload();
    }

    /**
     * The defaults are added only when both sections give nothing, so a config whose entries are
     * all disabled still gets no built-in contracts.
     */
    public void reload() {
        this.enabled = plugin.getConfig().getBoolean("contracts.enabled", true);
        this.zoneId = resolveZoneId(plugin.getConfig().getString("contracts.timezone", "system"));
        this.contracts.clear();

        loadContractsFromSection("contracts.daily", ContractType.DAILY);
        loadContractsFromSection("contracts.weekly", ContractType.WEEKLY);

        if (this.contracts.isEmpty()) {
            this.contracts.add(new DungeonContract(
                    "daily_expert_deathless_2",
                    ChatColor.GOLD + "Daily: Complete 2 Expert Runs (Deathless)",
                    ContractType.DAILY,
                    DungeonTier.EXPERT,
                    2,
                    true,
                    false,
                    240,
                    true
            ));
            this.contracts.add(new DungeonContract(
                    "weekly_master_5",
                    ChatColor.LIGHT_PURPLE + "Weekly: Complete 5 Master+ Runs",
                    ContractType.WEEKLY,
                    DungeonTier.MASTER,
                    5,
                    false,
                    false,
                    900,
                    true
            ));
        }
    }

    /**
     * Each qualifying contract adds exactly one completion per member per finished run; members
     * who are not online are skipped after their progress is stored.
     */
    public void handleDungeonCompleted(DungeonInstance instance, Party party) {
        if (!enabled || instance == null || party == null || contracts.isEmpty()) {
            return;
        }

        for (UUID memberId : party.getMembers()) {
            for (DungeonContract contract : contracts) {
                if (!contract.isEnabled()) {
                    continue;
                }
                if (!qualifies(instance, contract)) {
                    continue;
                }

                // Computed per contract since daily and weekly contracts use different keys.
                String periodKey = resolvePeriodKey(contract.getType());
                DataStorage.ContractProgressUpdate update = dataStorage.incrementContractProgress(
                        memberId,
                        contract.getId(),
                        periodKey,
                        contract.getRequiredCompletions(),
                        1
                );

                Player player = Bukkit.getPlayer(memberId);
                if (player == null || !player.isOnline()) {
                    continue;
                }

                // Clamped for display, so 7 stored toward a target of 5 shows as 5/5.
                int progress = Math.min(update.getProgress(), contract.getRequiredCompletions());
                // The reward is paid only on the step that storage flags as finishing the
                // contract; otherwise a message is sent only while unfinished and when the shown
                // count rose, for example from 1 to 2 giving "2/5".
                if (update.isCompletedNow()) {
                    dataStorage.addTokens(memberId, contract.getRewardTokens());
                    player.sendMessage(ChatColor.GREEN + "[Contracts] Completed: " + ChatColor.AQUA
                            + ChatColor.stripColor(contract.getDisplayName()) + ChatColor.GREEN
                            + " -> +" + contract.getRewardTokens() + " tokens");
                } else if (!update.isCompleted() && progress > update.getPreviousProgress()) {
                    player.sendMessage(ChatColor.YELLOW + "[Contracts] " + ChatColor.AQUA
                            + ChatColor.stripColor(contract.getDisplayName()) + ChatColor.YELLOW
                            + " progress: " + progress + "/" + contract.getRequiredCompletions());
                }
            }
        }
    }

    /**
     * Lists enabled contracts with this period's stored progress, green once the target is reached
     * and yellow before.
     */
    public void sendContractsOverview(Player player) {
        if (player == null) {
            return;
        }
        if (!enabled) {
            player.sendMessage(ChatColor.RED + "Contracts system is disabled.");
            return;
        }

        player.sendMessage(ChatColor.GOLD + "Dungeon Contracts");
        for (DungeonContract contract : contracts) {
            if (!contract.isEnabled()) {
                continue;
            }

            String periodKey = resolvePeriodKey(contract.getType());
            int progress = Math.min(contract.getRequiredCompletions(),
                    dataStorage.getContractProgress(player.getUniqueId(), contract.getId(), periodKey));
            boolean completed = progress >= contract.getRequiredCompletions();

            ChatColor color = completed ? ChatColor.GREEN : ChatColor.YELLOW;
            // Colors are stripped so the name takes this line's own color.
            String label = ChatColor.stripColor(contract.getDisplayName());
            player.sendMessage(color + "- " + label + ChatColor.GRAY
                    + " [" + progress + "/" + contract.getRequiredCompletions() + "] "
                    + ChatColor.GOLD + "(+" + contract.getRewardTokens() + " tokens)");
        }
    }

    public List<DungeonContract> getContracts() {
        return Collections.unmodifiableList(contracts);
    }

    /**
     * Each child section becomes one contract and entries that are not sections are skipped. The
     * id joins the lowercased type and key, so key Expert2 under weekly gives weekly_expert2;
     * completions and reward are raised to at least 1 and an unknown tier becomes EXPERT.
     */
    private void loadContractsFromSection(String path, ContractType type) {
        ConfigurationSection section = plugin.getConfig().getConfigurationSection(path);
        if (section == null) {
            return;
        }

        for (String key : section.getKeys(false)) {
            ConfigurationSection contractSection = section.getConfigurationSection(key);
            if (contractSection == null) {
                continue;
            }

            boolean contractEnabled = contractSection.getBoolean("enabled", true);
            // Translates '&' color codes; the key itself serves as the name when none is set.
            String displayName = ChatColor.translateAlternateColorCodes('&', contractSection.getString("name", key));
            DungeonTier tier = parseTier(contractSection.getString("tier", "EXPERT"), DungeonTier.EXPERT);
            int requiredCompletions = Math.max(1, contractSection.getInt("requiredCompletions", 1));
            boolean requireDeathless = contractSection.getBoolean("requireDeathless", false);
            boolean hardModeOnly = contractSection.getBoolean("hardModeOnly", false);
            int rewardTokens = Math.max(1, contractSection.getInt("rewardTokens", 100));

            contracts.add(new DungeonContract(
                    type.name().toLowerCase(Locale.ROOT) + "_" + key.toLowerCase(Locale.ROOT),
                    displayName,
                    type,
                    tier,
                    requiredCompletions,
                    requireDeathless,
                    hardModeOnly,
                    rewardTokens,
                    contractEnabled
            ));
        }
    }

    /**
     * Tiers compare by level, so a run at a higher tier than required also counts. Deathless uses
     * the run-wide death count, so any member's death fails it.
     */
    private boolean qualifies(DungeonInstance instance, DungeonContract contract) {
        if (instance.getTier().getLevel() < contract.getRequiredTier().getLevel()) {
            return false;
        }
        if (contract.isRequireDeathless() && instance.getDeathCount() > 0) {
            return false;
        }
        if (contract.isHardModeOnly() && !instance.isHardMode()) {
            return false;
        }
        return true;
    }

    /**
     * Daily keys are today's ISO date in the zone. Weekly keys use Monday-start weeks where week 1
     * has at least four days, as in ISO-8601, and the week-based year so days around New Year join
     * the right week; week 3 gives a key ending in -W03.
     */
    private String resolvePeriodKey(ContractType type) {
        LocalDate now = LocalDate.now(zoneId);
        if (type == ContractType.DAILY) {
            return now.toString();
        }

        WeekFields weekFields = WeekFields.of(DayOfWeek.MONDAY, 4);
        int week = now.get(weekFields.weekOfWeekBasedYear());
        int year = now.get(weekFields.weekBasedYear());
        return year + "-W" + String.format(Locale.ROOT, "%02d", week);
    }

    /**
     * "system", blank or unknown zone ids all fall back to the server's default zone.
     */
    private ZoneId resolveZoneId(String raw) {
        if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("system")) {
            return ZoneId.systemDefault();
        }
        try {
            return ZoneId.of(raw.trim());
        } catch (Exception ignored) {
            return ZoneId.systemDefault();
        }
    }

    /**
     * Case-insensitive after trimming; names that are not tiers give the fallback.
     */
    private DungeonTier parseTier(String raw, DungeonTier fallback) {
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        try {
            return DungeonTier.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (Exception ignored) {
            return fallback;
        }
    }
}
