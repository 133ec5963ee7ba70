/*
 * Stores dungeon runs, parties, completion history, leaderboards, token balances, achievements and
 * contract progress in one SQLite file inside the plugin's data folder, using a single shared JDBC
 * connection. Every statement runs while holding dbLock, so tasks on Bukkit's async threads and
 * calls on the caller's thread take turns on that one connection. Fire-and-forget writes go
 * through runAsync and return at once. Token, contract, achievement-check and party-member calls
 * block the caller until the query finishes. Leaderboard and profile reads return
 * CompletableFutures filled by supplyAsync. initialize must run first to open the connection and
 * build the schema, and SQL errors are logged and turned into zero, empty or false results instead
 * of being thrown.
 */
package com.example.mythicdungeons.data;

import com.example.mythicdungeons.dungeon.DungeonTier;
import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.party.Party;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class DataStorage {
    /**
     * 1000 * 60 * 60 * 24 * 7 = 604,800,000 ms. The L suffixes keep the product in long
     * arithmetic. Subtracting it from the current time gives the rolling seven-day cutoff used by
     * the weekly leaderboard and the weekly completion count.
     */
    private static final long ONE_WEEK_MILLIS = 1000L * 60L * 60L * 24L * 7L;

    private final JavaPlugin plugin;
    private final File databaseFile;
    /**
     * Guards the connection field and every statement run on it. Async tasks and blocking callers
     * both synchronize here, so only one statement uses the connection at a time.
     */
    private final Object dbLock = new Object();
    /**
     * Null before initialize and after close; getConnection reopens it on demand when it is null
     * or closed.
     */
    private Connection connection;

    public DataStorage(JavaPlugin plugin) {
        this.plugin = plugin;
        this.databaseFile = new File(plugin.getDataFolder(), "mythicdungeons.db");
    }

    /**
     * Must be called before any other method so the tables exist. Running it again is harmless
     * because every CREATE uses IF NOT EXISTS.
     */
    public void initialize() {
        synchronized (dbLock) {
            try {
                // A failed mkdirs only logs a warning; the connection attempt below still goes
                // ahead, and any error it raises is caught by the catch at the end.
                if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
                    plugin.getLogger().warning("Could not create plugin data folder.");
                }

                // Loads the SQLite JDBC driver class so DriverManager can resolve the jdbc:sqlite
                // URL. If the class is missing, the generic catch below logs it.
                Class.forName("org.sqlite.JDBC");
                connection = DriverManager.getConnection("jdbc:sqlite:" + databaseFile.getAbsolutePath());
                // With auto-commit on, each executeUpdate commits on its own, including each of
                // the separate inserts that recordCompletion makes.
                connection.setAutoCommit(true);
                createTables();
            } catch (Exception ex) {
                // Every failure is swallowed, so the plugin keeps running. Later calls go through
                // getConnection, which tries to open the file again.
                plugin.getLogger().log(Level.SEVERE, "Failed to initialize SQLite storage.", ex);
            }
        }
    }

    /**
     * Does nothing if the connection was never opened. The field is cleared in finally, so the
     * next getConnection starts a fresh connection even if close threw.
     */
    public void close() {
        synchronized (dbLock) {
            if (connection == null) {
                return;
            }
            try {
                connection.close();
            } catch (SQLException ex) {
                plugin.getLogger().log(Level.WARNING, "Failed closing database connection.", ex);
            } finally {
                connection = null;
            }
        }
    }

    /**
     * The instance's getters are read inside the async task, not at call time, so the row reflects
     * the instance as it is when the task runs.
     */
    public void saveDungeonCreated(DungeonInstance instance) {
        if (instance == null) {
            return;
        }
        runAsync(() -> {
            synchronized (dbLock) {
                // The row is keyed on id, so saving the same instance again overwrites the whole
                // row and resets status to ACTIVE.
                String sql = "INSERT OR REPLACE INTO dungeons(id, tier, createdTime, status, partyID) VALUES(?,?,?,?,?)";
                try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
                    statement.setString(1, instance.getInstanceId());
                    statement.setString(2, instance.getTier().name());
                    statement.setLong(3, instance.getCreatedTime());
                    statement.setString(4, "ACTIVE");
                    statement.setString(5, instance.getPartyId().toString());
                    statement.executeUpdate();
                } catch (SQLException ex) {
                    plugin.getLogger().log(Level.WARNING, "Failed to save dungeon creation.", ex);
                }
            }
        });
    }

    /**
     * Blank or null arguments are ignored before scheduling. An id with no row makes the UPDATE
     * affect zero rows, with no log entry.
     */
    public void updateDungeonStatus(String instanceId, String status) {
        if (instanceId == null || instanceId.isBlank() || status == null || status.isBlank()) {
            return;
        }
        runAsync(() -> {
            synchronized (dbLock) {
                String sql = "UPDATE dungeons SET status = ? WHERE id = ?";
                try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
                    statement.setString(1, status);
                    statement.setString(2, instanceId);
                    statement.executeUpdate();
                } catch (SQLException ex) {
                    plugin.getLogger().log(Level.WARNING, "Failed to update dungeon status.", ex);
                }
            }
        });
    }

    /**
     * Members are written as comma-joined UUID strings in getMembers iteration order;
     * parseMemberList reverses this format when reading.
     */
    public void saveParty(Party party) {
        if (party == null) {
            return;
        }
        runAsync(() -> {
            synchronized (dbLock) {
                StringJoiner members = new StringJoiner(",");
                for (UUID memberId : party.getMembers()) {
                    members.add(memberId.toString());
                }
                // Keyed on partyID, so each save replaces the previous leader and member list.
                String sql = "INSERT OR REPLACE INTO parties(partyID, leader, members) VALUES(?,?,?)";
                try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
                    statement.setString(1, party.getPartyId().toString());
                    statement.setString(2, party.getLeader().toString());
                    statement.setString(3, members.toString());
                    statement.executeUpdate();
                } catch (SQLException ex) {
                    plugin.getLogger().log(Level.WARNING, "Failed to save party.", ex);
                }
            }
        });
    }

    /**
     * Deletes only the parties row. Rows in dungeons, completions, leaderboards and
     * completion_participants that carry this partyID are kept.
     */
    public void removeParty(UUID partyId) {
        if (partyId == null) {
            return;
        }
        runAsync(() -> {
            synchronized (dbLock) {
                String sql = "DELETE FROM parties WHERE partyID = ?";
                try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
                    statement.setString(1, partyId.toString());
                    statement.executeUpdate();
                } catch (SQLException ex) {
                    plugin.getLogger().log(Level.WARNING, "Failed to remove party.", ex);
                }
            }
        });
    }

    /**
     * Looks up the stored party members on the caller's thread, which blocks until dbLock is free,
     * then records the run with a reward of 0. A null instance passes an empty list, and the
     * overload then returns without writing.
     */
    public void recordCompletion(DungeonInstance instance) {
        List<UUID> members = instance == null ? Collections.emptyList() : getPartyMembers(instance.getPartyId().toString());
        recordCompletion(instance, members, 0);
    }

    /**
     * Participants are gathered on the caller's thread. The three inserts then run in one async
     * task under a single hold of dbLock, so no other statement can run between them.
     */
    public void recordCompletion(DungeonInstance instance, Iterable<UUID> participants, int rewardPerPlayer) {
        if (instance == null) {
            return;
        }

        // sanitizeParticipants already drops nulls and duplicates and may block on getPartyMembers
        // when the list is empty. The extra LinkedHashSet copy keeps that same order.
        List<UUID> uniqueParticipants = new ArrayList<>(new LinkedHashSet<>(sanitizeParticipants(participants, instance)));
        runAsync(() -> {
            synchronized (dbLock) {
                // One timestamp is shared by all three inserts, so completedAt in completions and
                // participants matches recordedAt in leaderboards for the same run.
                long now = System.currentTimeMillis();
                // Read when the task runs, not when recordCompletion was called. Every row of this
                // run stores the same value as its completion time.
                long elapsedSeconds = instance.getElapsedSeconds();

                // Each insert helper catches its own SQLException, so a failure in one still lets
                // the following inserts run.
                insertCompletionRow(instance, elapsedSeconds, now);
                insertLeaderboardRow(instance, elapsedSeconds, now);
                insertParticipantRows(instance, uniqueParticipants, rewardPerPlayer, elapsedSeconds, now);
            }
        });
    }

    /**
     * Returns each party's fastest time for the tier, fastest first. For example, party A with
     * runs of 300 and 250 and party B with 280 give A 250 at rank 1 and B 280 at rank 2. The
     * cutoff of 0 tells readLeaderboard to bind only tier and limit.
     */
    public CompletableFuture<List<LeaderboardEntry>> getLeaderboardAsync(DungeonTier tier, int limit) {
        return supplyAsync(() -> {
            synchronized (dbLock) {
                return readLeaderboard(
                        "SELECT partyID, MIN(completionTime) AS best FROM leaderboards WHERE tier = ? GROUP BY partyID ORDER BY best ASC LIMIT ?",
                        tier,
                        limit,
                        0
                );
            }
        });
    }

    /**
     * Same ranking as getLeaderboardAsync, but only rows whose recordedAt falls within the last
     * 604,800,000 ms count. The cutoff is computed when the task runs.
     */
    public CompletableFuture<List<LeaderboardEntry>> getWeeklyLeaderboardAsync(DungeonTier tier, int limit) {
        return supplyAsync(() -> {
            synchronized (dbLock) {
                long cutoff = System.currentTimeMillis() - ONE_WEEK_MILLIS;
                return readLeaderboard(
                        "SELECT partyID, MIN(completionTime) AS best FROM leaderboards WHERE tier = ? AND recordedAt >= ? GROUP BY partyID ORDER BY best ASC LIMIT ?",
                        tier,
                        limit,
                        cutoff
                );
            }
        });
    }

    /**
     * Runs on the caller's thread and waits for dbLock, which an async task may be holding. A
     * player with no row and any SQL error both give 0.
     */
    public int getTokens(UUID playerId) {
        if (playerId == null) {
            return 0;
        }

        synchronized (dbLock) {
            try {
                return getTokensInternal(playerId);
            } catch (SQLException ex) {
                plugin.getLogger().log(Level.WARNING, "Failed to get player tokens.", ex);
                return 0;
            }
        }
    }

    /**
     * Overwrites the balance outright; negative amounts are stored as 0.
     */
    public void setTokens(UUID playerId, int amount) {
        if (playerId == null) {
            return;
        }

        synchronized (dbLock) {
            String sql = "INSERT OR REPLACE INTO tokens(player, amount) VALUES(?, ?)";
            try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
                statement.setString(1, playerId.toString());
                statement.setInt(2, Math.max(0, amount));
                statement.executeUpdate();
            } catch (SQLException ex) {
                plugin.getLogger().log(Level.WARNING, "Failed to set tokens.", ex);
            }
        }
    }

    /**
     * Amounts of zero or less are ignored before the lock is taken. changeTokens creates the row
     * if it is missing.
     */
    public void addTokens(UUID playerId, int amount) {
        int safeAmount = Math.max(0, amount);
        if (playerId == null || safeAmount <= 0) {
            return;
        }

        synchronized (dbLock) {
            changeTokens(playerId, safeAmount);
        }
    }

    /**
     * The negated amount is passed to changeTokens, which clamps the result at 0. For example, a
     * balance of 5 minus 8 becomes MAX(0, -3) = 0, and a player with no row gets a row holding 0.
     */
    public void removeTokens(UUID playerId, int amount) {
        int safeAmount = Math.max(0, amount);
        if (playerId == null || safeAmount <= 0) {
            return;
        }

        synchronized (dbLock) {
            changeTokens(playerId, -safeAmount);
        }
    }

    /**
     * The balance check and the deduction happen in one UPDATE, so the balance can never go below
     * zero here. For example, a balance of 10 spending 4 leaves 6 and returns true. A balance of
     * 3, or no row at all, matches no row and returns false.
     */
    public boolean trySpendTokens(UUID playerId, int amount) {
        int safeAmount = Math.max(0, amount);
        if (playerId == null || safeAmount <= 0) {
            return false;
        }

        synchronized (dbLock) {
            String sql = "UPDATE tokens SET amount = amount - ? WHERE player = ? AND amount >= ?";
            try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
                statement.setInt(1, safeAmount);
                statement.setString(2, playerId.toString());
                statement.setInt(3, safeAmount);
                return statement.executeUpdate() > 0;
            } catch (SQLException ex) {
                plugin.getLogger().log(Level.WARNING, "Failed to spend tokens.", ex);
                return false;
            }
        }
    }

    /**
     * The read and the upsert happen within one hold of dbLock, so increments made through this
     * class cannot interleave. Required progress and the increment are each raised to at least 1.
     * For example, required 5, stored 3 and increment 4 give min(5, 7) = 5, and the contract is
     * marked completed now.
     */
    public ContractProgressUpdate incrementContractProgress(UUID playerId, String contractId, String periodKey, int requiredProgress, int increment) {
        if (playerId == null || contractId == null || contractId.isBlank() || periodKey == null || periodKey.isBlank()) {
            // Missing keys return an all-zero update without touching the database.
            return new ContractProgressUpdate(0, 0, false, false);
        }

        int safeRequired = Math.max(1, requiredProgress);
        int safeIncrement = Math.max(1, increment);

        synchronized (dbLock) {
            String selectSql = "SELECT progress, completed FROM contract_progress WHERE player = ? AND contractId = ? AND periodKey = ?";
            String upsertSql = "INSERT OR REPLACE INTO contract_progress(player, contractId, periodKey, progress, completed, completedAt) VALUES(?,?,?,?,?,?)";

            int currentProgress = 0;
            boolean alreadyCompleted = false;
            try (PreparedStatement select = getConnection().prepareStatement(selectSql)) {
                select.setString(1, playerId.toString());
                select.setString(2, contractId);
                select.setString(3, periodKey);
                try (ResultSet resultSet = select.executeQuery()) {
                    if (resultSet.next()) {
                        // A negative stored progress is treated as 0; a missing row leaves the
                        // defaults of 0 and not completed.
                        currentProgress = Math.max(0, resultSet.getInt("progress"));
                        alreadyCompleted = resultSet.getInt("completed") == 1;
                    }
                }
            } catch (SQLException ex) {
                plugin.getLogger().log(Level.WARNING, "Failed reading contract progress.", ex);
                // A read failure reports no change and never reports a new completion.
                return new ContractProgressUpdate(currentProgress, currentProgress, alreadyCompleted, false);
            }

            // Once completed, further calls write nothing and return completedNow false. Only the
            // call that finishes a contract for a given player and period sees completedNow true.
            if (alreadyCompleted) {
                return new ContractProgressUpdate(currentProgress, currentProgress, true, false);
            }

            // Progress is capped at the requirement, so the stored value never exceeds
            // safeRequired.
            int nextProgress = Math.min(safeRequired, currentProgress + safeIncrement);
            boolean completedNow = nextProgress >= safeRequired;
            // Unfinished rows store 0 as completedAt.
            long completedAt = completedNow ? System.currentTimeMillis() : 0L;

            try (PreparedStatement upsert = getConnection().prepareStatement(upsertSql)) {
                upsert.setString(1, playerId.toString());
                upsert.setString(2, contractId);
                upsert.setString(3, periodKey);
                upsert.setInt(4, nextProgress);
                upsert.setInt(5, completedNow ? 1 : 0);
                upsert.setLong(6, completedAt);
                upsert.executeUpdate();
            } catch (SQLException ex) {
                plugin.getLogger().log(Level.WARNING, "Failed updating contract progress.", ex);
                // A failed write reports the previous progress with no completion, so the caller
                // does not act on a change that was not saved.
                return new ContractProgressUpdate(currentProgress, currentProgress, false, false);
            }

            // completed and completedNow are equal here because already-completed rows returned
            // earlier.
            return new ContractProgressUpdate(currentProgress, nextProgress, completedNow, completedNow);
        }
    }

    /**
     * Returns 0 for blank keys, a missing row or any SQL error; a negative stored value also reads
     * as 0.
     */
    public int getContractProgress(UUID playerId, String contractId, String periodKey) {
        if (playerId == null || contractId == null || contractId.isBlank() || periodKey == null || periodKey.isBlank()) {
            return 0;
        }

        synchronized (dbLock) {
            String sql = "SELECT progress FROM contract_progress WHERE player = ? AND contractId = ? AND periodKey = ?";
            try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
                statement.setString(1, playerId.toString());
                statement.setString(2, contractId);
                statement.setString(3, periodKey);
                try (ResultSet resultSet = statement.executeQuery()) {
                    if (resultSet.next()) {
                        return Math.max(0, resultSet.getInt("progress"));
                    }
                }
            } catch (SQLException ex) {
                plugin.getLogger().log(Level.WARNING, "Failed loading contract progress.", ex);
            }
            return 0;
        }
    }

    /**
     * Takes the party id as a string and blocks on dbLock. A missing row or an SQL error gives a
     * new empty, mutable list, and stored entries that are not valid UUIDs are dropped by
     * parseMemberList.
     */
    public List<UUID> getPartyMembers(String partyId) {
        if (partyId == null || partyId.isBlank()) {
            return new ArrayList<>();
        }

        synchronized (dbLock) {
            String sql = "SELECT members FROM parties WHERE partyID = ?";
            try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
                statement.setString(1, partyId);
                try (ResultSet resultSet = statement.executeQuery()) {
                    if (resultSet.next()) {
                        return parseMemberList(resultSet.getString("members"));
                    }
                }
            } catch (SQLException ex) {
                plugin.getLogger().log(Level.WARNING, "Failed to load party members for " + partyId, ex);
            }
            return new ArrayList<>();
        }
    }

    /**
     * Runs on the caller's thread. The SELECT 1 only tests whether a row exists; any SQL error
     * reads as false.
     */
    public boolean hasAchievement(UUID playerId, String achievement) {
        if (playerId == null || achievement == null || achievement.isBlank()) {
            return false;
        }

        synchronized (dbLock) {
            String sql = "SELECT 1 FROM achievements WHERE player = ? AND achievement = ?";
            try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
                statement.setString(1, playerId.toString());
                statement.setString(2, achievement);
                try (ResultSet resultSet = statement.executeQuery()) {
                    return resultSet.next();
                }
            } catch (SQLException ex) {
                plugin.getLogger().log(Level.WARNING, "Failed to check achievement.", ex);
                return false;
            }
        }
    }

    /**
     * The (player, achievement) primary key makes INSERT OR IGNORE keep the first unlockedAt, so
     * repeated grants are no-ops. Because the insert is async, hasAchievement called right after
     * may still return false.
     */
    public void grantAchievement(UUID playerId, String achievement) {
        if (playerId == null || achievement == null || achievement.isBlank()) {
            return;
        }

        runAsync(() -> {
            synchronized (dbLock) {
                String sql = "INSERT OR IGNORE INTO achievements(player, achievement, unlockedAt) VALUES(?,?,?)";
                try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
                    statement.setString(1, playerId.toString());
                    statement.setString(2, achievement);
                    statement.setLong(3, System.currentTimeMillis());
                    statement.executeUpdate();
                } catch (SQLException ex) {
                    plugin.getLogger().log(Level.WARNING, "Failed to grant achievement.", ex);
                }
            }
        });
    }

    /**
     * Keeps only the party ids of the weekly ranking, in rank order. If the underlying query
     * future fails, the future returned here fails too.
     */
    public CompletableFuture<List<String>> getTopPartiesThisWeekAsync(DungeonTier tier, int limit) {
        return getWeeklyLeaderboardAsync(tier, limit).thenApply(entries -> {
            List<String> partyIds = new ArrayList<>();
            for (LeaderboardEntry entry : entries) {
                partyIds.add(entry.getPartyId());
            }
            return partyIds;
        });
    }

    /**
     * A null player gives an empty snapshot without taking the lock.
     */
    public CompletableFuture<PlayerProfileSnapshot> getPlayerProfileAsync(UUID playerId) {
        return supplyAsync(() -> {
            if (playerId == null) {
                return PlayerProfileSnapshot.empty(null);
            }

            synchronized (dbLock) {
                int currentTokens = 0;
                int totalAchievements = 0;
                int totalCompletions = 0;
                int weeklyCompletions = 0;
                int hardModeClears = 0;
                int totalDeaths = 0;
                int totalTokensEarned = 0;
                double totalDamage = 0.0D;
                double totalHealing = 0.0D;
                long lastCompletionAt = 0L;
                long weeklyCutoff = System.currentTimeMillis() - ONE_WEEK_MILLIS;
                Map<DungeonTier, Long> bestTimesByTier = new LinkedHashMap<>();

                // One try covers every query, so an SQL error at any step leaves the later values
                // at their defaults while a snapshot is still returned.
                try {
                    currentTokens = getTokensInternal(playerId);
                    totalAchievements = countAchievementsInternal(playerId);

                    // COUNT(*) counts participant rows, one per run. COALESCE turns the NULL that
                    // SUM and MAX give over zero rows into 0. Because hardMode is stored as 1 or
                    // 0, its sum is the number of hard-mode clears, and the CASE counts rows
                    // completed at or after the weekly cutoff.
                    String aggregateSql = "SELECT COUNT(*) AS completions, COALESCE(SUM(CASE WHEN completedAt >= ? THEN 1 ELSE 0 END), 0) AS weeklyCompletions, COALESCE(SUM(hardMode), 0) AS hardModeClears, COALESCE(SUM(deaths), 0) AS totalDeaths, COALESCE(SUM(damage), 0) AS totalDamage, COALESCE(SUM(healing), 0) AS totalHealing, COALESCE(SUM(reward), 0) AS totalTokensEarned, COALESCE(MAX(completedAt), 0) AS lastCompletionAt FROM completion_participants WHERE player = ?";
                    try (PreparedStatement aggregate = getConnection().prepareStatement(aggregateSql)) {
                        // The cutoff is bound first because its placeholder appears in the SELECT
                        // list, before the player placeholder in the WHERE clause.
                        aggregate.setLong(1, weeklyCutoff);
                        aggregate.setString(2, playerId.toString());
                        try (ResultSet resultSet = aggregate.executeQuery()) {
                            if (resultSet.next()) {
                                totalCompletions = resultSet.getInt("completions");
                                weeklyCompletions = resultSet.getInt("weeklyCompletions");
                                hardModeClears = resultSet.getInt("hardModeClears");
                                totalDeaths = resultSet.getInt("totalDeaths");
                                totalDamage = resultSet.getDouble("totalDamage");
                                totalHealing = resultSet.getDouble("totalHealing");
                                totalTokensEarned = resultSet.getInt("totalTokensEarned");
                                lastCompletionAt = resultSet.getLong("lastCompletionAt");
                            }
                        }
                    }

                    // Gives the fastest time per tier, ordered by the listed tier names; any other
                    // name sorts last with 99. Because bestTimesByTier is a LinkedHashMap, this
                    // order carries into the snapshot.
                    String bestTimesSql = "SELECT tier, MIN(completionTime) AS bestTime FROM completion_participants WHERE player = ? GROUP BY tier ORDER BY CASE tier WHEN 'NOVICE' THEN 1 WHEN 'APPRENTICE' THEN 2 WHEN 'EXPERT' THEN 3 WHEN 'MASTER' THEN 4 WHEN 'LEGENDARY' THEN 5 ELSE 99 END";
                    try (PreparedStatement bestTimes = getConnection().prepareStatement(bestTimesSql)) {
                        bestTimes.setString(1, playerId.toString());
                        try (ResultSet resultSet = bestTimes.executeQuery()) {
                            while (resultSet.next()) {
                                // Tier names stored in the table that no longer match a
                                // DungeonTier constant are skipped.
                                DungeonTier tier = parseTier(resultSet.getString("tier"));
                                if (tier == null) {
                                    continue;
                                }
                                bestTimesByTier.put(tier, resultSet.getLong("bestTime"));
                            }
                        }
                    }
                } catch (SQLException ex) {
                    plugin.getLogger().log(Level.WARNING, "Failed to load player profile for " + playerId, ex);
                }

                // Picks the fastest positive time across all tiers. The strict < keeps the earlier
                // tier on a tie. For example, APPRENTICE 420 and EXPERT 390 give bestTime 390 and
                // bestTier EXPERT, and with no positive times bestTime stays 0 and bestTier stays
                // null.
                DungeonTier bestTier = null;
                long bestTime = 0L;
                for (Map.Entry<DungeonTier, Long> entry : bestTimesByTier.entrySet()) {
                    if (entry.getValue() == null || entry.getValue() <= 0L) {
                        continue;
                    }
                    if (bestTime == 0L || entry.getValue() < bestTime) {
                        bestTime = entry.getValue();
                        bestTier = entry.getKey();
                    }
                }

                return new PlayerProfileSnapshot(
                        playerId,
                        currentTokens,
                        totalTokensEarned,
                        totalCompletions,
                        weeklyCompletions,
                        hardModeClears,
                        totalDeaths,
                        totalDamage,
                        totalHealing,
                        totalAchievements,
                        bestTime,
                        bestTier,
                        lastCompletionAt,
                        bestTimesByTier
                );
            }
        });
    }

    /**
     * Called by initialize while holding dbLock. IF NOT EXISTS leaves any existing table as it is,
     * so columns added here do not appear in a database file created earlier.
     */
    private void createTables() throws SQLException {
        try (Statement statement = getConnection().createStatement()) {
            statement.executeUpdate(
                    "CREATE TABLE IF NOT EXISTS dungeons (" +
                            "id TEXT PRIMARY KEY," +
                            "tier TEXT NOT NULL," +
                            "createdTime INTEGER NOT NULL," +
                            "status TEXT NOT NULL," +
                            "partyID TEXT NOT NULL" +
                            ")");

            // members holds comma-joined UUID strings, as written by saveParty.
            statement.executeUpdate(
                    "CREATE TABLE IF NOT EXISTS parties (" +
                            "partyID TEXT PRIMARY KEY," +
                            "leader TEXT NOT NULL," +
                            "members TEXT NOT NULL" +
                            ")");

            // One row per finished run, with time in the elapsed seconds passed to
            // recordCompletion.
            statement.executeUpdate(
                    "CREATE TABLE IF NOT EXISTS completions (" +
                            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "partyID TEXT NOT NULL," +
                            "dungeonID TEXT NOT NULL," +
                            "tier TEXT NOT NULL," +
                            "time INTEGER NOT NULL," +
                            "deaths INTEGER NOT NULL," +
                            "completedAt INTEGER NOT NULL" +
                            ")");

            // One row per finished run. Rankings take the MIN per party, so older slower runs stay
            // stored but do not affect the result.
            statement.executeUpdate(
                    "CREATE TABLE IF NOT EXISTS leaderboards (" +
                            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "tier TEXT NOT NULL," +
                            "partyID TEXT NOT NULL," +
                            "completionTime INTEGER NOT NULL," +
                            "recordedAt INTEGER NOT NULL" +
                            ")");

            // One row per player per run; getPlayerProfileAsync computes all of its totals from
            // this table.
            statement.executeUpdate(
                    "CREATE TABLE IF NOT EXISTS completion_participants (" +
                            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "dungeonID TEXT NOT NULL," +
                            "partyID TEXT NOT NULL," +
                            "player TEXT NOT NULL," +
                            "tier TEXT NOT NULL," +
                            "completionTime INTEGER NOT NULL," +
                            "deaths INTEGER NOT NULL," +
                            "damage REAL NOT NULL," +
                            "healing REAL NOT NULL," +
                            "reward INTEGER NOT NULL," +
                            "hardMode INTEGER NOT NULL," +
                            "completedAt INTEGER NOT NULL" +
                            ")");

            // The primary key on player is the conflict target for changeTokens' ON
            // CONFLICT(player) and the key INSERT OR REPLACE overwrites.
            statement.executeUpdate(
                    "CREATE TABLE IF NOT EXISTS tokens (" +
                            "player TEXT PRIMARY KEY," +
                            "amount INTEGER NOT NULL" +
                            ")");

            // The composite primary key is what makes INSERT OR IGNORE in grantAchievement skip
            // duplicates.
            statement.executeUpdate(
                    "CREATE TABLE IF NOT EXISTS achievements (" +
                            "player TEXT NOT NULL," +
                            "achievement TEXT NOT NULL," +
                            "unlockedAt INTEGER NOT NULL," +
                            "PRIMARY KEY (player, achievement)" +
                            ")");

            // The composite key lets INSERT OR REPLACE in incrementContractProgress overwrite one
            // row per player, contract and period.
            statement.executeUpdate(
                    "CREATE TABLE IF NOT EXISTS contract_progress (" +
                            "player TEXT NOT NULL," +
                            "contractId TEXT NOT NULL," +
                            "periodKey TEXT NOT NULL," +
                            "progress INTEGER NOT NULL," +
                            "completed INTEGER NOT NULL," +
                            "completedAt INTEGER NOT NULL," +
                            "PRIMARY KEY (player, contractId, periodKey)" +
                            ")");

            // Serves the leaderboard queries, which filter on tier and aggregate completionTime.
            statement.executeUpdate("CREATE INDEX IF NOT EXISTS idx_leaderboards_tier_time ON leaderboards(tier, completionTime)");
            statement.executeUpdate("CREATE INDEX IF NOT EXISTS idx_completions_tier_time ON completions(tier, time)");
            // Serves the per-player profile aggregates and the weekly completedAt comparison.
            statement.executeUpdate("CREATE INDEX IF NOT EXISTS idx_completion_participants_player_time ON completion_participants(player, completedAt)");
            statement.executeUpdate("CREATE INDEX IF NOT EXISTS idx_completion_participants_player_tier ON completion_participants(player, tier)");
            statement.executeUpdate("CREATE INDEX IF NOT EXISTS idx_completion_participants_tier_time ON completion_participants(tier, completionTime)");
            statement.executeUpdate("CREATE INDEX IF NOT EXISTS idx_contract_progress_player ON contract_progress(player, contractId, periodKey)");
        }
    }

    /**
     * May replace the shared field, so callers must hold dbLock. A reopened connection does not
     * rerun createTables and relies on the JDBC default of auto-commit.
     */
    private Connection getConnection() throws SQLException {
        if (connection == null || connection.isClosed()) {
            connection = DriverManager.getConnection("jdbc:sqlite:" + databaseFile.getAbsolutePath());
        }
        return connection;
    }

    /**
     * Callers pass SQL whose placeholders are tier, then the recordedAt cutoff only when it is
     * positive, then the limit. A null tier returns an empty list without querying.
     */
    private List<LeaderboardEntry> readLeaderboard(String sql, DungeonTier tier, int limit, long recordedAfter) {
        List<LeaderboardEntry> entries = new ArrayList<>();
        if (tier == null) {
            return entries;
        }
        try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
            statement.setString(1, tier.name());
            // A positive cutoff means the query has an extra recordedAt parameter before the limit.
            int limitIndex = 2;
            if (recordedAfter > 0) {
                statement.setLong(2, recordedAfter);
                limitIndex = 3;
            }
            // A limit of zero or less is raised to 1.
            statement.setInt(limitIndex, Math.max(1, limit));
            try (ResultSet resultSet = statement.executeQuery()) {
                // Ranks follow row order and increase by one each row, so parties with equal best
                // times still get distinct ranks.
                int rank = 1;
                while (resultSet.next()) {
                    entries.add(new LeaderboardEntry(
                            resultSet.getString("partyID"),
                            resultSet.getLong("best"),
                            rank++
                    ));
                }
            }
        } catch (SQLException ex) {
            plugin.getLogger().log(Level.WARNING, "Failed to read leaderboard.", ex);
        }
        return entries;
    }

    /**
     * Records the whole party's run with the instance's total death count. Must run under dbLock,
     * as recordCompletion does.
     */
    private void insertCompletionRow(DungeonInstance instance, long elapsedSeconds, long completedAt) {
        String sql = "INSERT INTO completions(partyID, dungeonID, tier, time, deaths, completedAt) VALUES(?,?,?,?,?,?)";
        try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
            statement.setString(1, instance.getPartyId().toString());
            statement.setString(2, instance.getInstanceId());
            statement.setString(3, instance.getTier().name());
            statement.setLong(4, elapsedSeconds);
            statement.setInt(5, instance.getDeathCount());
            statement.setLong(6, completedAt);
            statement.executeUpdate();
        } catch (SQLException ex) {
            plugin.getLogger().log(Level.WARNING, "Failed to save completion.", ex);
        }
    }

    /**
     * recordedAt is what the weekly leaderboard compares against its cutoff.
     */
    private void insertLeaderboardRow(DungeonInstance instance, long elapsedSeconds, long recordedAt) {
        String sql = "INSERT INTO leaderboards(tier, partyID, completionTime, recordedAt) VALUES(?,?,?,?)";
        try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
            statement.setString(1, instance.getTier().name());
            statement.setString(2, instance.getPartyId().toString());
            statement.setLong(3, elapsedSeconds);
            statement.setLong(4, recordedAt);
            statement.executeUpdate();
        } catch (SQLException ex) {
            plugin.getLogger().log(Level.WARNING, "Failed to save leaderboard entry.", ex);
        }
    }

    /**
     * Sends one batch for all participants. Each row takes that player's combat stats from the
     * instance. Negative rewards are stored as 0, and hard mode is stored as 1 or 0 so profile
     * sums can count it.
     */
    private void insertParticipantRows(DungeonInstance instance, List<UUID> participants, int rewardPerPlayer, long elapsedSeconds, long completedAt) {
        // Skips preparing a statement when there is nobody to record.
        if (participants.isEmpty()) {
            return;
        }

        String sql = "INSERT INTO completion_participants(dungeonID, partyID, player, tier, completionTime, deaths, damage, healing, reward, hardMode, completedAt) VALUES(?,?,?,?,?,?,?,?,?,?,?)";
        try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
            for (UUID participantId : participants) {
                DungeonInstance.PlayerCombatStats stats = instance.getCombatStats(participantId);
                statement.setString(1, instance.getInstanceId());
                statement.setString(2, instance.getPartyId().toString());
                statement.setString(3, participantId.toString());
                statement.setString(4, instance.getTier().name());
                statement.setLong(5, elapsedSeconds);
                statement.setInt(6, stats.getDeaths());
                statement.setDouble(7, stats.getDamageDealt());
                statement.setDouble(8, stats.getHealingDone());
                statement.setInt(9, Math.max(0, rewardPerPlayer));
                statement.setInt(10, instance.isHardMode() ? 1 : 0);
                statement.setLong(11, completedAt);
                statement.addBatch();
            }
            statement.executeBatch();
        } catch (SQLException ex) {
            plugin.getLogger().log(Level.WARNING, "Failed to save completion participants.", ex);
        }
    }

    /**
     * Drops nulls and duplicates while keeping the first-seen order. If nothing is left, it falls
     * back to the party's stored members. For example, [A, null, A, B] gives [A, B], while an
     * empty or null list gives whatever getPartyMembers returns.
     */
    private List<UUID> sanitizeParticipants(Iterable<UUID> participants, DungeonInstance instance) {
        LinkedHashSet<UUID> unique = new LinkedHashSet<>();
        if (participants != null) {
            for (UUID participantId : participants) {
                if (participantId != null) {
                    unique.add(participantId);
                }
            }
        }
        if (unique.isEmpty() && instance != null) {
            unique.addAll(getPartyMembers(instance.getPartyId().toString()));
        }
        return new ArrayList<>(unique);
    }

    /**
     * Splits on commas and trims each piece. Blank pieces and pieces that are not valid UUIDs are
     * skipped, so one bad entry does not discard the rest of the list.
     */
    private List<UUID> parseMemberList(String rawMembers) {
        List<UUID> members = new ArrayList<>();
        if (rawMembers == null || rawMembers.isBlank()) {
            return members;
        }
        for (String value : rawMembers.split(",")) {
            if (value == null || value.isBlank()) {
                continue;
            }
            try {
                members.add(UUID.fromString(value.trim()));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return members;
    }

    /**
     * Caller must hold dbLock. The exception is rethrown so each caller chooses its own fallback
     * value. A player with no row has 0.
     */
    private int getTokensInternal(UUID playerId) throws SQLException {
        String sql = "SELECT amount FROM tokens WHERE player = ?";
        try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
            statement.setString(1, playerId.toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    return resultSet.getInt("amount");
                }
                return 0;
            }
        }
    }

    /**
     * Caller must hold dbLock. Counts the player's distinct achievements, since the primary key
     * prevents duplicates.
     */
    private int countAchievementsInternal(UUID playerId) throws SQLException {
        String sql = "SELECT COUNT(*) AS total FROM achievements WHERE player = ?";
        try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
            statement.setString(1, playerId.toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    return Math.max(0, resultSet.getInt("total"));
                }
                return 0;
            }
        }
    }

    /**
     * For a new player, the row starts at max(0, delta), so adding 5 gives 5 and removing gives 0.
     * An existing row becomes MAX(0, amount + delta), so 7 with a delta of -3 becomes 4 and 2 with
     * -3 becomes 0. Caller must hold dbLock.
     */
    private void changeTokens(UUID playerId, int delta) {
        String sql = "INSERT INTO tokens(player, amount) VALUES(?, ?) ON CONFLICT(player) DO UPDATE SET amount = MAX(0, amount + ?)";
        try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
            statement.setString(1, playerId.toString());
            statement.setInt(2, Math.max(0, delta));
            statement.setInt(3, delta);
            statement.executeUpdate();
        } catch (SQLException ex) {
            plugin.getLogger().log(Level.WARNING, "Failed to change tokens.", ex);
        }
    }

    /**
     * valueOf matches the exact constant name after trimming, so a name differing only in case
     * gives null, the same as an unknown name.
     */
    private DungeonTier parseTier(String rawTier) {
        if (rawTier == null || rawTier.isBlank()) {
            return null;
        }
        try {
            return DungeonTier.valueOf(rawTier.trim());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Runs the task on Bukkit's async scheduler and logs any exception it throws. If scheduling
     * itself throws, the task is dropped and only a warning is logged.
     */
    private void runAsync(Runnable runnable) {
        try {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                try {
                    runnable.run();
                } catch (Exception ex) {
                    plugin.getLogger().log(Level.WARNING, "Async database task failed.", ex);
                }
            });
        } catch (Exception ex) {
            plugin.getLogger().log(Level.WARNING, "Failed to schedule async database task.", ex);
        }
    }

    /**
     * The future completes on the async thread with the supplier's result or its exception. If
     * scheduling throws, the future fails at once, so callers always get a future that eventually
     * finishes.
     */
    private <T> CompletableFuture<T> supplyAsync(Supplier<T> supplier) {
        CompletableFuture<T> future = new CompletableFuture<>();
        try {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                try {
                    future.complete(supplier.get());
                } catch (Exception ex) {
                    plugin.getLogger().log(Level.WARNING, "Async database query failed.", ex);
                    future.completeExceptionally(ex);
                }
            });
        } catch (Exception ex) {
            plugin.getLogger().log(Level.WARNING, "Failed to schedule async database query.", ex);
            future.completeExceptionally(ex);
        }
        return future;
    }

    /**
     * Immutable result of incrementContractProgress. completed means the contract is finished in
     * total, while completedNow is true only on the call that finished it.
     */
    public static class ContractProgressUpdate {
        private final int previousProgress;
        private final int progress;
        private final boolean completed;
        private final boolean completedNow;

        public ContractProgressUpdate(int previousProgress, int progress, boolean completed, boolean completedNow) {
            this.previousProgress = previousProgress;
            this.progress = progress;
            this.completed = completed;
            this.completedNow = completedNow;
        }

        public int getPreviousProgress() {
            return previousProgress;
        }

        public int getProgress() {
            return progress;
        }

        public boolean isCompleted() {
            return completed;
        }

        public boolean isCompletedNow() {
            return completedNow;
        }
    }

    /**
     * Immutable profile built by getPlayerProfileAsync; times are in seconds and timestamps in
     * epoch milliseconds.
     */
    public static class PlayerProfileSnapshot {
        private final UUID playerId;
        private final int currentTokens;
        private final int totalTokensEarned;
        private final int totalCompletions;
        private final int weeklyCompletions;
        private final int hardModeClears;
        private final int totalDeaths;
        private final double totalDamage;
        private final double totalHealing;
        private final int achievementCount;
        /**
         * Fastest positive completion time across all tiers, or 0 when there is none.
         */
        private final long bestTime;
        private final DungeonTier bestTier;
        /**
         * Latest completedAt in epoch milliseconds, or 0 when the player has no recorded run.
         */
        private final long lastCompletionAt;
        private final Map<DungeonTier, Long> bestTimesByTier;

        public PlayerProfileSnapshot(UUID playerId, int currentTokens, int totalTokensEarned, int totalCompletions,
                                     int weeklyCompletions, int hardModeClears, int totalDeaths, double totalDamage,
                                     double totalHealing, int achievementCount, long bestTime, DungeonTier bestTier,
                                     long lastCompletionAt, Map<DungeonTier, Long> bestTimesByTier) {
            this.playerId = playerId;
            // Every count and total is clamped at zero, so the getters never return a negative
            // value.
            this.currentTokens = Math.max(0, currentTokens);
            this.totalTokensEarned = Math.max(0, totalTokensEarned);
            this.totalCompletions = Math.max(0, totalCompletions);
            this.weeklyCompletions = Math.max(0, weeklyCompletions);
            this.hardModeClears = Math.max(0, hardModeClears);
            this.totalDeaths = Math.max(0, totalDeaths);
            this.totalDamage = Math.max(0.0D, totalDamage);
            this.totalHealing = Math.max(0.0D, totalHealing);
            this.achievementCount = Math.max(0, achievementCount);
            this.bestTime = Math.max(0L, bestTime);
            this.bestTier = bestTier;
            this.lastCompletionAt = Math.max(0L, lastCompletionAt);
            // bestTimesByTier must not be null. The copy keeps the caller's tier order and the
            // wrapper makes the getter's map read-only.
            this.bestTimesByTier = Collections.unmodifiableMap(new LinkedHashMap<>(bestTimesByTier));
        }

        /**
         * All zeros with a null best tier and an empty map, so hasActivity returns false.
         */
        public static PlayerProfileSnapshot empty(UUID playerId) {
            return new PlayerProfileSnapshot(
                    playerId,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0.0D,
                    0.0D,
                    0,
                    0L,
                    null,
                    0L,
                    Collections.emptyMap()
            );
        }

        public UUID getPlayerId() {
            return playerId;
        }

        public int getCurrentTokens() {
            return currentTokens;
        }

        public int getTotalTokensEarned() {
            return totalTokensEarned;
        }

        public int getTotalCompletions() {
            return totalCompletions;
        }

        public int getWeeklyCompletions() {
            return weeklyCompletions;
        }

        public int getHardModeClears() {
            return hardModeClears;
        }

        public int getTotalDeaths() {
            return totalDeaths;
        }

        public double getTotalDamage() {
            return totalDamage;
        }

        public double getTotalHealing() {
            return totalHealing;
        }

        public int getAchievementCount() {
            return achievementCount;
        }

        public long getBestTime() {
            return bestTime;
        }

        public DungeonTier getBestTier() {
            return bestTier;
        }

        public long getLastCompletionAt() {
            return lastCompletionAt;
        }

        public Map<DungeonTier, Long> getBestTimesByTier() {
            return bestTimesByTier;
        }

        /**
         * Only completions, tokens currently held and achievements count as activity; deaths,
         * damage, healing and best times are not checked.
         */
        public boolean hasActivity() {
            return totalCompletions > 0 || currentTokens > 0 || achievementCount > 0;
        }
    }
}
