/*
 * Starts a TestServer whose update checker points at a local ProjectApiServer, which serves the
 * project JSON written to a temporary file. The tests then check what operators and ordinary
 * players are told when they join. Each test writes the file before starting the server, because
 * the check runs when the plug-in is enabled. A fresh API server and file are created before each
 * test and removed after it.
 */
package com.example.mythicdungeons.update;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mythicdungeons.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.ProjectApiServer;

/** The update checker against the stand-in update API on this machine. */
class UpdateCheckerTest {
    private Path projects;
    private ProjectApiServer api;

    @BeforeEach
    void startApi() throws Exception {
        projects = Files.createTempFile("projects", ".json");
        // Port 0 lets the operating system pick a free port; getPort() later gives the one chosen.
        api = new ProjectApiServer(0, projects);
        api.start();
    }

    @AfterEach
    void stopApi() throws Exception {
        api.stop();
        Files.deleteIfExists(projects);
    }

    private TestServer startPointedAtApi() throws Exception {
        TestServer server = TestServer.start(cfg -> {
            cfg.set("updateChecker.enabled", true);
            cfg.set("updateChecker.projectId", "proj");
            // The base URL uses the port the local API server actually bound.
            cfg.set("updateChecker.apiUrl", "http://127.0.0.1:" + api.getPort());
        });
        // The check started at enable finishes before anyone joins.
        server.tick(1);
        return server;
    }

    @Test
    void adminIsToldOfANewerVersionOnlyWhenItIsNewer() throws Exception {
        // 1.10.0 is expected to win as the newest version even though "1.9.0" sorts higher as
        // plain text.
        Files.writeString(projects, "{\"proj\": {\"status\": \"approved\", \"versions\": ["
                + "{\"id\": \"b\", \"version_number\": \"1.10.0\"}, {\"id\": \"a\", \"version_number\": \"1.9.0\"}]}}");
        try (TestServer s = startPointedAtApi()) {
            Player admin = s.joinOp("Admin");
            Player player = s.join("Player");
            s.tick(2);
            // The notice pairs the installed version, 1.0.0 on the test server, with the newest
            // listed version.
            assertTrue(TestServer.saw(admin, "Update available: 1.0.0 -> 1.10.0"), admin.getReceived().toString());
            // The notice also carries a path ending in /version/1.10.0.
            assertTrue(TestServer.saw(admin, "/version/1.10.0"));
            // A player who is not an operator gets no update message at all.
            assertFalse(TestServer.saw(player, "Update"), player.getReceived().toString());
        }

        // Only the installed version is listed now, so nothing newer exists and no notice is
        // expected.
        Files.writeString(projects, "{\"proj\": {\"status\": \"approved\", \"versions\": ["
                + "{\"id\": \"a\", \"version_number\": \"1.0.0\"}]}}");
        try (TestServer s = startPointedAtApi()) {
            Player admin = s.joinOp("Admin");
            s.tick(2);
            assertFalse(TestServer.saw(admin, "Update available"), admin.getReceived().toString());
        }
    }

    @Test
    void restrictedProjectStatusIsReportedToAdmins() throws Exception {
        // A status of "withheld" with an empty version list should be named to operators, with no
        // update notice.
        Files.writeString(projects, "{\"proj\": {\"status\": \"withheld\", \"versions\": []}}");
        try (TestServer s = startPointedAtApi()) {
            Player admin = s.joinOp("Admin");
            Player player = s.join("Player");
            s.tick(2);
            assertTrue(TestServer.saw(admin, "project status is currently 'withheld'"), admin.getReceived().toString());
            assertFalse(TestServer.saw(admin, "Update available"));
            // Ordinary players see no line that mentions the status.
            assertTrue(player.getReceived().stream().noneMatch(line -> line.contains("status")));
        }
    }
}
