// Stand-in for the Glint skins service: a small loopback server that stores shared skins and capes.
package standin.skins;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;

/**
 * Routes: {@code POST /skins/upload} (the {@code glint.skins.share} URL), {@code GET /skins/lookup?ids=..}
 * (the {@code glint.skins.url} URL) and {@code GET /downloads/glint-skins/<file>}. Everything lives in a
 * folder: the PNGs under their served names and {@code players.json}, the record of each player.
 */
public final class SkinsService {
    private static final int MAX_BYTES = 300_000;
    private static final String FILES = "/downloads/glint-skins/";

    /** What a player shared; skin and cape are file names in the folder, or null. */
    private record Player(String token, String model, String skin, String cape) {
    }

    private final Path dir;
    private final Map<String, Player> players;
    private final HttpServer server;

    private SkinsService(int port, Path dir) throws IOException {
        this.dir = Files.createDirectories(dir);
        Path index = dir.resolve("players.json");
        players = Files.exists(index)
                ? new Gson().fromJson(Files.readString(index), new TypeToken<HashMap<String, Player>>() { }.getType())
                : new HashMap<>();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/skins/upload", this::upload);
        server.createContext("/skins/lookup", this::lookup);
        server.createContext(FILES, this::download);
        server.start();
    }

    /** Starts a service on 127.0.0.1; port 0 takes any free one, a null dir a fresh temporary folder. */
    public static SkinsService start(int port, Path dir) throws IOException {
        return new SkinsService(port, dir != null ? dir : Files.createTempDirectory("glint-skins"));
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        SkinsService s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? Path.of(args[1]) : null);
        System.out.println("Glint skins stand-in on http://127.0.0.1:" + s.port() + " storing in " + s.dir.toAbsolutePath());
        System.out.println("  -Dglint.skins.share=http://127.0.0.1:" + s.port() + "/skins/upload"
                + " -Dglint.skins.url=http://127.0.0.1:" + s.port() + "/skins/lookup");
    }

    private void upload(HttpExchange ex) throws IOException {
        JsonObject body;
        try {
            body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            reply(ex, 400, error("The request isn't JSON."));
            return;
        }
        String name = string(body, "username");
        String token = string(body, "token");
        if (name == null || name.isBlank() || token == null || !token.matches("[0-9a-f]{64}")) {
            reply(ex, 400, error("The request needs a username and a token."));
            return;
        }
        String id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        Player old = players.get(id);
        if (old != null && !old.token().equals(token)) {
            reply(ex, 403, error("The name " + name + " is already shared from another computer."));
            return;
        }
        String[] kinds = {"skin", "cape"};
        byte[][] pngs = new byte[2][];
        for (int i = 0; i < 2; i++) {
            String data = string(body, kinds[i]);
            if (data == null) {
                continue;
            }
            try {
                pngs[i] = Base64.getDecoder().decode(data);
            } catch (IllegalArgumentException e) {
                pngs[i] = new byte[0];
            }
            byte[] png = pngs[i];
            if (png.length > MAX_BYTES || png.length < 24 || (png[0] & 0xFF) != 0x89 || png[1] != 'P' || png[2] != 'N' || png[3] != 'G') {
                reply(ex, 400, error("The " + kinds[i] + " isn't a PNG image of at most 300 KB."));
                return;
            }
        }
        String[] files = new String[2];
        for (int i = 0; i < 2; i++) {
            if (pngs[i] != null) {
                files[i] = id + "-" + kinds[i] + "-" + hash16(pngs[i]) + ".png";
                Files.write(dir.resolve(files[i]), pngs[i]);
            }
        }
        if (old != null) {
            // Files of the previous upload that this one no longer uses.
            for (String f : new String[] {old.skin(), old.cape()}) {
                if (f != null && !f.equals(files[0]) && !f.equals(files[1])) {
                    Files.deleteIfExists(dir.resolve(f));
                }
            }
        }
        players.put(id, new Player(token, "slim".equals(string(body, "model")) ? "slim" : "wide", files[0], files[1]));
        Files.writeString(dir.resolve("players.json"), new Gson().toJson(players));
        reply(ex, 200, "{}");
    }

    private void lookup(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        JsonObject found = new JsonObject();
        if (query != null && query.startsWith("ids=")) {
            for (String id : query.substring(4).split(",")) {
                Player p = players.get(id);
                if (p == null) {
                    continue;
                }
                JsonObject o = new JsonObject();
                if (p.skin() != null) {
                    o.addProperty("skin", FILES + p.skin());
                }
                if (p.cape() != null) {
                    o.addProperty("cape", FILES + p.cape());
                }
                o.addProperty("model", p.model());
                found.add(id, o);
            }
        }
        JsonObject out = new JsonObject();
        out.add("players", found);
        reply(ex, 200, out.toString());
    }

    private void download(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(FILES.length());
        Path file = dir.resolve(name);
        if (!name.matches("[0-9a-f]{32}-(skin|cape)-[0-9a-f]{16}\\.png") || !Files.isRegularFile(file)) {
            reply(ex, 404, error("No such file."));
            return;
        }
        send(ex, 200, "image/png", Files.readAllBytes(file));
    }

    private static String string(JsonObject o, String key) {
        JsonElement v = o.get(key);
        return v != null && v.isJsonPrimitive() ? v.getAsString() : null;
    }

    private static String error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o.toString();
    }

    private static String hash16(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data)).substring(0, 16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reply(HttpExchange ex, int status, String json) throws IOException {
        send(ex, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
