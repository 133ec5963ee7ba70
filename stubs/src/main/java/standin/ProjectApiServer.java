// Stand-in of the update API the plug-in's update checker asks, for running it here; not the real service.
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers GET /v2/project/ID/version with the project's versions (newest first, as the file lists
 * them) and GET /v2/project/ID with the project and its status; an unknown project is a 404. The
 * projects file is read on every request, so an edit shows at once. Its form:
 * {"ID": {"status": "approved", "versions": [{"id": "v2", "version_number": "1.1.0"}]}}
 * Usage: ProjectApiServer PORT PROJECTS.json
 */
public final class ProjectApiServer {
    private final HttpServer server;

    public ProjectApiServer(int port, Path projects) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v2/project/", exchange -> answer(exchange, projects));
    }

    public static void main(String[] args) throws IOException {
        ProjectApiServer api = new ProjectApiServer(Integer.parseInt(args[0]), Path.of(args[1]));
        api.start();
        System.out.println("Project API on http://127.0.0.1:" + api.getPort() + " serving " + args[1]);
    }

    public void start() {
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, Path projects) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring("/v2/project/".length()).split("/");
        JsonElement project = JsonParser.parseString(Files.readString(projects, StandardCharsets.UTF_8))
                .getAsJsonObject().get(path[0]);
        if (!exchange.getRequestMethod().equals("GET") || !(project instanceof JsonObject found) || path.length > 2
                || path.length == 2 && !path[1].equals("version")) {
            send(exchange, 404, "{\"error\":\"not_found\"}");
            return;
        }
        if (path.length == 2) {
            JsonElement versions = found.get("versions");
            send(exchange, 200, versions == null ? "[]" : versions.toString());
            return;
        }
        JsonObject body = found.deepCopy();
        body.remove("versions");
        body.addProperty("id", path[0]);
        send(exchange, 200, body.toString());
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
