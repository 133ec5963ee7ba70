/*
 * Polls the Modrinth API for this plugin's newest version and tells operators, or players with the
 * admin permission, in chat when it is newer than the running version. start runs a check at once
 * and then on an async timer; handleJoin either uses the cached result or starts a fresh check and
 * queues the player to be told when it ends. checkNow reads the version list and, on a non-200
 * reply or an unreadable body, falls back to refreshProjectStatus, which flags an unlisted or
 * withheld project so a status notice is sent instead of an update notice. Volatile fields hold
 * the shared result, and concurrent sets stop a notice from repeating until a join, a new version
 * or a status change resets them.
 */
package com.example.mythicdungeons.update;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class ModrinthUpdateChecker {
    /**
     * These regexes read fields straight from the raw JSON text, and each lookup takes the first
     * match in the body.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("\"version_number\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern ID_PATTERN = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern STATUS_PATTERN = Pattern.compile("\"status\"\\s*:\\s*\"([^\"]+)\"");
    /**
     * 5 × 60 × 1000 = 300000 ms; a join within this span of the last check reuses the cached
     * result.
     */
    private static final long JOIN_CHECK_INTERVAL_MS = 5 * 60 * 1000L;

    private final JavaPlugin plugin;
    private final String projectId;
    private final String projectSlug;
    private final String adminPermission;
    private final String apiUrl;
    private final HttpClient httpClient;
    /**
     * Players already told about the current update; an entry is cleared when the latest version
     * changes or the project becomes blocked.
     */
    private final Set<UUID> notifiedPlayers;
    /**
     * Players already told about the blocked status; cleared whenever the blocked flag flips.
     */
    private final Set<UUID> statusNotifiedPlayers;
    /**
     * Players queued during a running check; the check's finally block drains this set and
     * notifies them.
     */
    private final Set<UUID> waitingPlayers;

    private volatile String latestVersion;
    private volatile String latestVersionId;
    private volatile String projectStatus;
    private volatile boolean blockedByStaffStatus;
    private volatile boolean updateAvailable;
    private volatile boolean checking;
    private volatile long lastCheckAt;
    /**
     * -1 means no repeating task is scheduled; it is read and written only inside the synchronized
     * start and stop.
     */
    private int repeatingTaskId = -1;

    public ModrinthUpdateChecker(JavaPlugin plugin, String projectId, String projectSlug, String adminPermission, String apiUrl) {
        this.plugin = plugin;
        this.projectId = projectId;
        this.projectSlug = projectSlug;
        this.adminPermission = adminPermission;
        this.apiUrl = apiUrl;
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(8))
                .build();
        this.notifiedPlayers = ConcurrentHashMap.newKeySet();
        this.statusNotifiedPlayers = ConcurrentHashMap.newKeySet();
        this.waitingPlayers = ConcurrentHashMap.newKeySet();
        this.projectStatus = "unknown";
        this.blockedByStaffStatus = false;
    }

    public synchronized void start() {
        // Cancels any earlier timer first, so calling start twice leaves a single repeating task.
        stop();
        checkNow(null);
        // At 20 ticks per second, 6000 ticks is a 5 minute delay and 432000 ticks is a 6 hour
        // period between checks.
        repeatingTaskId = Bukkit.getScheduler().scheduleAsyncRepeatingTask(
                plugin,
                () -> checkNow(null),
                20L * 60L * 5L,
                20L * 60L * 60L * 6L
        );
    }

    public synchronized void stop() {
        if (repeatingTaskId != -1) {
            Bukkit.getScheduler().cancelTask(repeatingTaskId);
            repeatingTaskId = -1;
        }
        notifiedPlayers.clear();
        statusNotifiedPlayers.clear();
    }

    public void handleJoin(Player player) {
        if (player == null || !player.isOnline()) {
            return;
        }
        if (!canReceive(player)) {
            return;
        }

        long now = System.currentTimeMillis();
        // latestVersion is null before the first successful check and after a blocked status
        // clears it. If the last check began 4 minutes ago, 240000 < 300000, so the cached result
        // is used.
        boolean needsFreshCheck = latestVersion == null || (now - lastCheckAt) >= JOIN_CHECK_INTERVAL_MS;
        if (needsFreshCheck) {
            // Forgets this player in both sets so the notice is sent again once the fresh check
            // finishes.
            notifiedPlayers.remove(player.getUniqueId());
            statusNotifiedPlayers.remove(player.getUniqueId());
            checkNow(player.getUniqueId());
            return;
        }

        // A blocked status takes priority: no update notice is sent while it holds.
        if (blockedByStaffStatus) {
            sendStatusIfNeeded(player);
            return;
        }

        if (updateAvailable) {
            // Removing the player first makes every join by an admin repeat the update notice.
            notifiedPlayers.remove(player.getUniqueId());
            sendIfNeeded(player);
        }
    }

    private boolean canReceive(Player player) {
        return player.isOp() || player.hasPermission(adminPermission);
    }

    private synchronized void checkNow(UUID notifyPlayerId) {
        // The checking flag is read and set under the lock, so only one request runs at a time;
        // a player who joins while a check runs is told once that check ends.
        if (notifyPlayerId != null) {
            waitingPlayers.add(notifyPlayerId);
        }
        if (checking) {
            return;
        }
        checking = true;
        // Set when the request starts, not when it ends, so failed checks also restart the join
        // interval.
        lastCheckAt = System.currentTimeMillis();

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // Requests GET {apiUrl}/v2/project/{projectId}/version.
                URI uri = URI.create(apiUrl + "/v2/project/" + projectId + "/version");
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(uri)
                        .header("User-Agent", plugin.getName() + "/" + plugin.getDescription().getVersion() + " UpdateChecker")
                        .timeout(Duration.ofSeconds(12))
                        .GET()
                        .build();

                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                // The status lookup runs on this same async thread, so it finishes before the
                // finally block notifies waiting players.
                if (response.statusCode() != 200) {
                    refreshProjectStatus();
                    return;
                }

                ParsedVersion parsedVersion = parseLatest(response.body());
                if (parsedVersion == null || parsedVersion.versionNumber.isBlank()) {
                    refreshProjectStatus();
                    return;
                }

                // The old values are kept only to decide which notification sets must be reset.
                String previousLatest = this.latestVersion;
                boolean wasBlocked = this.blockedByStaffStatus;

                this.latestVersion = parsedVersion.versionNumber;
                this.latestVersionId = parsedVersion.versionId;
                this.blockedByStaffStatus = false;
                this.projectStatus = "approved";
                // Compares the numeric parts, e.g. latest "1.10.0" against running "1.9.2": 10 >
                // 9, so an update is available.
                this.updateAvailable = compareVersions(this.latestVersion, plugin.getDescription().getVersion()) > 0;

                // A different latest version clears the set, so every admin is told about the new
                // one.
                if (!Objects.equals(previousLatest, this.latestVersion)) {
                    this.notifiedPlayers.clear();
                }
                // Leaving the blocked state resets the status set, so a later block is reported
                // again.
                if (wasBlocked) {
                    this.statusNotifiedPlayers.clear();
                }
            } catch (Exception ignored) {
            } finally {
                List<UUID> waiting;
                // Clearing checking and taking the queue under the lock means a concurrent
                // checkNow either adds its player before the snapshot or finds checking false and
                // starts its own check.
                synchronized (this) {
                    this.checking = false;
                    waiting = new ArrayList<>(waitingPlayers);
                    waitingPlayers.clear();
                }
                if (!waiting.isEmpty()) {
                    // The notices run as a main-thread task, and each one reads the blocked flag
                    // at that moment, not its value when the check ended.
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        for (UUID waitingId : waiting) {
                            Player player = Bukkit.getPlayer(waitingId);
                            if (player != null && player.isOnline()) {
                                if (blockedByStaffStatus) {
                                    sendStatusIfNeeded(player);
                                } else {
                                    sendIfNeeded(player);
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Asks the project endpoint for its status; any failure or non-200 reply leaves the earlier
     * state unchanged.
     */
    private void refreshProjectStatus() {
        try {
            URI projectUri = URI.create(apiUrl + "/v2/project/" + projectId);
            HttpRequest projectRequest = HttpRequest.newBuilder()
                    .uri(projectUri)
                    .header("User-Agent", plugin.getName() + "/" + plugin.getDescription().getVersion() + " UpdateChecker")
                    .timeout(Duration.ofSeconds(10))
                    .GET()
                    .build();

            HttpResponse<String> projectResponse = httpClient.send(projectRequest, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (projectResponse.statusCode() != 200) {
                return;
            }
            String status = parseProjectStatus(projectResponse.body());
            if (status == null || status.isBlank()) {
                return;
            }

            boolean previousBlocked = this.blockedByStaffStatus;
            // Lowercased so a reply such as "Withheld" still matches.
            this.projectStatus = status.toLowerCase();
            // Only "unlisted" and "withheld" block; any other status, such as "approved", clears
            // the flag.
            this.blockedByStaffStatus = "unlisted".equals(projectStatus) || "withheld".equals(projectStatus);

            // Nulling latestVersion makes the next admin join trigger a fresh check, because
            // needsFreshCheck tests for null.
            if (this.blockedByStaffStatus) {
                this.updateAvailable = false;
                this.latestVersion = null;
                this.latestVersionId = null;
                this.notifiedPlayers.clear();
            }
            if (previousBlocked != this.blockedByStaffStatus) {
                this.statusNotifiedPlayers.clear();
            }
        } catch (Exception ignored) {
        }
    }

    private String parseProjectStatus(String jsonBody) {
        if (jsonBody == null || jsonBody.isBlank()) {
            return null;
        }
        // Takes the first "status" key anywhere in the body.
        Matcher statusMatcher = STATUS_PATTERN.matcher(jsonBody);
        if (!statusMatcher.find()) {
            return null;
        }
        return statusMatcher.group(1).trim();
    }

    private ParsedVersion parseLatest(String jsonBody) {
        if (jsonBody == null || jsonBody.isBlank()) {
            return null;
        }
        Matcher versionMatcher = VERSION_PATTERN.matcher(jsonBody);
        if (!versionMatcher.find()) {
            return null;
        }
        String version = versionMatcher.group(1).trim();
        // The id is optional; if no "id" key is found it stays null.
        String versionId = null;
        Matcher idMatcher = ID_PATTERN.matcher(jsonBody);
        if (idMatcher.find()) {
            versionId = idMatcher.group(1).trim();
        }
        return new ParsedVersion(version, versionId);
    }

    private void sendIfNeeded(Player player) {
        if (player == null || !player.isOnline()) {
            return;
        }
        if (!updateAvailable || latestVersion == null || latestVersion.isBlank()) {
            return;
        }
        if (!canReceive(player)) {
            return;
        }
        // Set.add returns false when the player is already present, so the check and the marking
        // happen in one step.
        if (!notifiedPlayers.add(player.getUniqueId())) {
            return;
        }

        String currentVersion = plugin.getDescription().getVersion();
        player.sendMessage(ChatColor.GOLD + "[" + plugin.getName() + "] " + ChatColor.YELLOW
                + "Update available: " + ChatColor.WHITE + currentVersion + ChatColor.GRAY + " -> " + ChatColor.GREEN + latestVersion);
        player.sendMessage(ChatColor.GOLD + "[" + plugin.getName() + "] " + ChatColor.YELLOW
                + "Download: " + ChatColor.AQUA + buildUpdateUrl());
    }

    private void sendStatusIfNeeded(Player player) {
        if (player == null || !player.isOnline()) {
            return;
        }
        if (!canReceive(player)) {
            return;
        }
        if (!blockedByStaffStatus) {
            return;
        }
        if (!statusNotifiedPlayers.add(player.getUniqueId())) {
            return;
        }

        // Falls back to "unknown" if no status has been recorded.
        String normalized = projectStatus == null ? "unknown" : projectStatus;
        player.sendMessage(ChatColor.GOLD + "[" + plugin.getName() + "] " + ChatColor.RED
                + "Modrinth project status is currently '" + normalized + "' (staff visibility restriction).");
        player.sendMessage(ChatColor.GOLD + "[" + plugin.getName() + "] " + ChatColor.YELLOW
                + "Update checks will retry automatically.");
    }

    private String buildUpdateUrl() {
        // Uses the slug when one is set, otherwise the project id.
        String slug = (projectSlug == null || projectSlug.isBlank()) ? projectId : projectSlug;
        if (slug == null || slug.isBlank()) {
            return "https://modrinth.com/plugins";
        }
        if (latestVersion != null && !latestVersion.isBlank()) {
            // URLEncoder uses form encoding, which turns a space into "+"; replacing it gives a
            // path-safe "%20", so "1.2.0 beta" becomes "1.2.0%20beta", while a literal "+" is
            // already "%2B".
            String encodedVersion = URLEncoder.encode(latestVersion, StandardCharsets.UTF_8).replace("+", "%20");
            return "https://modrinth.com/plugin/" + slug + "/version/" + encodedVersion;
        }
        return "https://modrinth.com/plugin/" + slug + "/versions";
    }

    /**
     * Compares the digit runs in order, with missing parts counted as 0: "1.10" > "1.9", and "1.2"
     * equals "1.2.0". A prefix or suffix such as "v1.2.0" or "1.2.0-release" changes nothing.
     */
    private int compareVersions(String a, String b) {
        List<Integer> aParts = parseNumericParts(a);
        List<Integer> bParts = parseNumericParts(b);
        // The shorter list is padded with zeros, so "1.2" against "1.2.0" compares 0 with 0 at
        // index 2 and returns 0.
        int max = Math.max(aParts.size(), bParts.size());
        for (int i = 0; i < max; i++) {
            int av = i < aParts.size() ? aParts.get(i) : 0;
            int bv = i < bParts.size() ? bParts.get(i) : 0;
            if (av != bv) {
                return Integer.compare(av, bv);
            }
        }
        return 0;
    }

    private List<Integer> parseNumericParts(String version) {
        List<Integer> out = new ArrayList<>();
        if (version == null || version.isBlank()) {
            return out;
        }
        // Collects each run of digits in order: "v1.2.0-rc3" yields 1, 2, 0, 3.
        Matcher m = Pattern.compile("\\d+").matcher(version);
        while (m.find()) {
            try {
                // A digit run too large for an int throws and is skipped, so later parts move up
                // one position.
                out.add(Integer.parseInt(m.group()));
            } catch (NumberFormatException ignored) { }
        }
        return out;
    }

    /**
     * Holds the version_number and id read from the versions response by parseLatest.
     */
    private static final class ParsedVersion {
        private final String versionNumber;
        private final String versionId;

        private ParsedVersion(String versionNumber, String versionId) {
            this.versionNumber = versionNumber;
            this.versionId = versionId;
        }
    }
}
