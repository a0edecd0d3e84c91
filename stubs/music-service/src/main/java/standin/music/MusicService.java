// Stand-in for Spotify's accounts service and Web API, and LRCLIB: one small loopback server with
// the PKCE login, a player over a made-up library, generated covers and a lyrics lookup.
package standin.music;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import standin.music.Catalog.Playlist;
import standin.music.Catalog.Track;

public final class MusicService {
    static final String USER = "Stand-in Listener";
    private static final long TOKEN_MS = 3_600_000L;
    private static final SecureRandom RANDOM = new SecureRandom();

    private record Grant(String clientId, String redirect, String challenge, String scope) {}
    private record Reply(int code, String type, byte[] body, String location) {}

    private final HttpServer server;
    private final String base;

    // accounts: one-time codes, refresh token -> client, access token -> expiry
    private final Map<String, Grant> codes = new HashMap<>();
    private final Map<String, Grant> refreshTokens = new HashMap<>();
    private final Map<String, Long> accessTokens = new HashMap<>();

    // the player
    private List<Track> list = Catalog.ALBUMS.get(0).tracks(), order = list;
    private String context = Catalog.ALBUMS.get(0).uri();
    private int index;
    private Track current = list.get(0);
    private long pos, at = System.currentTimeMillis();
    private boolean playing, shuffle;
    private String repeat = "off", device = "desktop";
    private final ArrayDeque<Track> queue = new ArrayDeque<>();
    private final Map<String, String[]> devices = new LinkedHashMap<>(Map.of(
            "desktop", new String[] { "Stand-in Desktop", "Computer" }, "phone", new String[] { "Stand-in Phone", "Smartphone" }));
    private final Map<String, Integer> volumes = new HashMap<>(Map.of("desktop", 70, "phone", 40));
    private final List<Track> liked = new ArrayList<>(List.of(Catalog.KITES, Catalog.HARBOUR));

    private MusicService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Starts the service on 127.0.0.1 at {@code port} (0 = a free port). */
    public static MusicService start(int port) throws IOException {
        MusicService s = new MusicService(port);
        s.server.start();
        return s;
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    /** Lets every access token run out now, as an hour passing would; refresh tokens stay good. */
    public synchronized void expireTokens() { accessTokens.clear(); }

    public static void main(String[] args) throws IOException {
        MusicService s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Music service (stand-in for Spotify and LRCLIB) on " + s.base);
        System.out.println("  -Dglint.spotify.accounts=" + s.base + " -Dglint.spotify.api=" + s.base + "/v1 -Dglint.lrclib.url=" + s.base);
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath(), m = ex.getRequestMethod();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Reply r;
            synchronized (this) {
                try {
                    r = path.startsWith("/v1/") ? api(m, path.substring(3), q, body, ex.getRequestHeaders().getFirst("Authorization"))
                            : path.equals("/authorize") ? authorize(q)
                            : path.equals("/api/token") && m.equals("POST") ? token(query(body))
                            : path.equals("/api/get") ? lrclib(q)
                            : path.startsWith("/covers/") ? cover(path.substring(8))
                            : json(404, error(404, "Not found"));
                } catch (RuntimeException e) {
                    r = json(400, error(400, "Bad request: " + e.getMessage()));
                }
            }
            if (r.location() != null) ex.getResponseHeaders().add("Location", r.location());
            if (r.type() != null) ex.getResponseHeaders().add("Content-Type", r.type());
            ex.sendResponseHeaders(r.code(), r.body().length == 0 ? -1 : r.body().length);
            if (r.body().length > 0) ex.getResponseBody().write(r.body());
        }
    }

    // ── Accounts ──────────────────────────────────────────────────────────

    /** The login page: the stand-in user agrees at once and goes back to the app with a code. */
    private Reply authorize(Map<String, String> q) {
        String client = q.getOrDefault("client_id", ""), redirect = q.getOrDefault("redirect_uri", "");
        if (client.isBlank() || redirect.isBlank())
            return new Reply(400, "text/plain", bytes("INVALID_CLIENT: Invalid client or redirect URI"), null);
        String back = redirect + (redirect.contains("?") ? "&" : "?");
        if (!"code".equals(q.get("response_type")) || !"S256".equals(q.get("code_challenge_method")) || !q.containsKey("code_challenge"))
            back += "error=invalid_request";
        else {
            String code = random();
            codes.put(code, new Grant(client, redirect, q.get("code_challenge"), q.getOrDefault("scope", "")));
            back += "code=" + code;
        }
        if (q.containsKey("state")) back += "&state=" + enc(q.get("state"));
        return new Reply(302, null, new byte[0], back);
    }

    private Reply token(Map<String, String> f) {
        String client = f.getOrDefault("client_id", "");
        Grant g;
        switch (f.getOrDefault("grant_type", "")) {
            case "authorization_code" -> {
                g = codes.remove(f.getOrDefault("code", ""));
                if (g == null || !g.clientId().equals(client) || !g.redirect().equals(f.get("redirect_uri"))
                        || !g.challenge().equals(s256(f.getOrDefault("code_verifier", ""))))
                    return tokenError("invalid_grant", "Invalid authorization code or code verifier");
            }
            case "refresh_token" -> {
                g = refreshTokens.get(f.getOrDefault("refresh_token", ""));
                if (g == null || !g.clientId().equals(client)) return tokenError("invalid_grant", "Invalid refresh token");
                refreshTokens.remove(f.get("refresh_token"));
            }
            default -> { return tokenError("unsupported_grant_type", "grant_type must be authorization_code or refresh_token"); }
        }
        String access = random(), refresh = random();
        accessTokens.put(access, System.currentTimeMillis() + TOKEN_MS);
        refreshTokens.put(refresh, g);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", access);
        o.addProperty("token_type", "Bearer");
        o.addProperty("scope", g.scope());
        o.addProperty("expires_in", TOKEN_MS / 1000);
        o.addProperty("refresh_token", refresh);
        return json(200, o);
    }

    private Reply tokenError(String error, String text) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.addProperty("error_description", text);
        return json(400, o);
    }

    // ── Web API ───────────────────────────────────────────────────────────

    private Reply api(String m, String p, Map<String, String> q, String body, String auth) {
        Long exp = auth != null && auth.startsWith("Bearer ") ? accessTokens.get(auth.substring(7)) : null;
        // Any missing, unknown or expired token gets this same 401 and message here, whereas
        // Spotify words a missing or malformed token differently from an expired one.
        if (exp == null || exp < System.currentTimeMillis()) return json(401, error(401, "The access token expired"));
        long now = System.currentTimeMillis();
        settle(now);
        JsonObject b = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        switch (m + " " + p) {
            case "GET /me" -> {
                JsonObject o = new JsonObject();
                o.addProperty("id", "standin");
                o.addProperty("display_name", USER);
                // The id is fixed at standin and the product at premium, unlike Spotify, which
                // reports the account's own plan; player commands are therefore never refused here
                // for lack of Premium.
                o.addProperty("product", "premium");
                return json(200, o);
            }
            // This always answers 200 with a full state, since one device here is always active;
            // Spotify answers 204 with no body when no device is active.
            case "GET /me/player" -> { return json(200, player(now)); }
            case "PUT /me/player" -> {
                String id = b.getAsJsonArray("device_ids").get(0).getAsString();
                if (!devices.containsKey(id)) return json(404, error(404, "Device not found"));
                anchor(now);
                device = id;
                if (b.has("play") && b.get("play").getAsBoolean()) playing = true;
            }
            case "GET /me/player/devices" -> {
                JsonArray a = new JsonArray();
                for (String id : devices.keySet()) a.add(device(id));
                return json(200, wrap("devices", a));
            }
            case "GET /me/player/queue" -> {
                JsonArray a = new JsonArray();
                for (Track t : queue) a.add(track(t));
                for (Track t : order.subList(index + 1, order.size())) a.add(track(t));
                JsonObject o = wrap("queue", a);
                o.add("currently_playing", track(current));
                return json(200, o);
            }
            case "POST /me/player/queue" -> queue.add(known(q.get("uri")));
            case "PUT /me/player/play" -> {
                if (b.has("context_uri") || b.has("uris")) {
                    List<Track> l = b.has("uris") ? new ArrayList<>() : Catalog.context(b.get("context_uri").getAsString());
                    if (l == null) return json(404, error(404, "Context not found"));
                    if (b.has("uris")) for (JsonElement u : b.getAsJsonArray("uris")) l.add(known(u.getAsString()));
                    int i = b.has("offset") ? b.getAsJsonObject("offset").get("position").getAsInt() : 0;
                    if (i < 0 || i >= l.size()) return json(400, error(400, "Invalid offset"));
                    list = l;
                    context = b.has("uris") ? null : b.get("context_uri").getAsString();
                    current = l.get(i);
                    order = shuffle ? shuffled(current) : l;
                    index = order.indexOf(current);
                    pos = 0;
                } else anchor(now);
                at = now;
                playing = true;
            }
            case "PUT /me/player/pause" -> {
                if (!playing) return json(403, error(403, "Player command failed: Restriction violated"));
                anchor(now);
                playing = false;
            }
            case "POST /me/player/next" -> next(now);
            case "POST /me/player/previous" -> {
                int i = current == order.get(index) ? index - 1 : index;
                if (i < 0 && repeat.equals("context")) i = order.size() - 1;
                if (position(now) <= 3000 && i >= 0) current = order.get(index = i);
                pos = 0;
                at = now;
            }
            case "PUT /me/player/seek" -> {
                pos = Math.max(0, Math.min(current.dur(), Long.parseLong(q.get("position_ms"))));
                at = now;
            }
            case "PUT /me/player/volume" -> {
                int v = Integer.parseInt(q.get("volume_percent"));
                if (v < 0 || v > 100) return json(400, error(400, "Invalid volume"));
                volumes.put(device, v);
            }
            case "PUT /me/player/shuffle" -> {
                Track c = order.get(index);
                shuffle = Boolean.parseBoolean(q.get("state"));
                order = shuffle ? shuffled(c) : list;
                index = order.indexOf(c);
            }
            case "PUT /me/player/repeat" -> {
                if (!List.of("off", "context", "track").contains(q.get("state"))) return json(400, error(400, "Invalid repeat state"));
                repeat = q.get("state");
            }
            case "GET /me/library/contains" -> {
                JsonArray a = new JsonArray();
                for (String u : q.get("uris").split(",")) a.add(liked.contains(Catalog.track(u)));
                return json(200, a);
            }
            case "PUT /me/library", "DELETE /me/library" -> {
                for (String u : q.get("uris").split(",")) {
                    Track t = known(u);
                    liked.remove(t);
                    if (m.equals("PUT")) liked.add(0, t);
                }
                return new Reply(200, null, new byte[0], null);
            }
            case "GET /me/playlists" -> {
                JsonArray a = new JsonArray();
                Catalog.PLAYLISTS.stream().limit(limit(q)).forEach(pl -> a.add(playlist(pl)));
                return json(200, wrap("items", a));
            }
            case "GET /me/tracks" -> {
                JsonArray a = new JsonArray();
                liked.stream().limit(limit(q)).forEach(t -> a.add(wrap("track", track(t))));
                return json(200, wrap("items", a));
            }
            case "GET /search" -> {
                // A missing q is taken as empty and so matches every name, and a missing type
                // returns no result groups, where Spotify rejects a search that lacks either with
                // 400; q is only a case-blind substring test, with no field filters such as
                // artist:.
                String s = q.getOrDefault("q", "").toLowerCase(Locale.ROOT), types = q.getOrDefault("type", "");
                Predicate<String> hit = x -> x.toLowerCase(Locale.ROOT).contains(s);
                JsonObject o = new JsonObject();
                JsonArray ts = new JsonArray(), ps = new JsonArray();
                Catalog.TRACKS.stream().filter(t -> hit.test(t.name()) || hit.test(t.artist()) || hit.test(t.album()))
                        .limit(limit(q)).forEach(t -> ts.add(track(t)));
                Catalog.PLAYLISTS.stream().filter(pl -> hit.test(pl.name())).limit(limit(q)).forEach(pl -> ps.add(playlist(pl)));
                if (types.contains("track")) o.add("tracks", wrap("items", ts));
                if (types.contains("playlist")) o.add("playlists", wrap("items", ps));
                return json(200, o);
            }
            default -> { return json(404, error(404, "Service not found")); }
        }
        return new Reply(204, null, new byte[0], null);
    }

    private long position(long now) { return playing ? pos + now - at : pos; }

    private void anchor(long now) { pos = position(now); at = now; }

    /** Moves on through tracks that have ended while nobody asked. */
    private void settle(long now) {
        while (playing && position(now) >= current.dur()) {
            long end = at + current.dur() - pos;
            if (repeat.equals("track")) { pos = 0; at = end; } else next(end);
        }
    }

    /** The queue first, then the play order; past the end it wraps on repeat, else stops at the start. */
    private void next(long when) {
        if (!queue.isEmpty()) current = queue.poll();
        else if (index + 1 < order.size()) current = order.get(++index);
        else {
            current = order.get(index = 0);
            if (!repeat.equals("context")) playing = false;
        }
        pos = 0;
        at = when;
    }

    private List<Track> shuffled(Track first) {
        List<Track> l = new ArrayList<>(list);
        l.remove(first);
        Collections.shuffle(l, RANDOM);
        l.add(0, first);
        return l;
    }

    private JsonObject player(long now) {
        JsonObject o = new JsonObject(), dis = new JsonObject(), actions = new JsonObject();
        o.add("device", device(device));
        o.addProperty("shuffle_state", shuffle);
        o.addProperty("repeat_state", repeat);
        o.addProperty("timestamp", now);
        o.add("context", context == null ? JsonNull.INSTANCE : wrap("uri", context));
        o.addProperty("progress_ms", position(now));
        o.add("item", track(current));
        o.addProperty("currently_playing_type", "track");
        dis.addProperty(playing ? "resuming" : "pausing", true);
        actions.add("disallows", dis);
        o.add("actions", actions);
        o.addProperty("is_playing", playing);
        return o;
    }

    private JsonObject device(String id) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("is_active", id.equals(device));
        o.addProperty("name", devices.get(id)[0]);
        o.addProperty("type", devices.get(id)[1]);
        o.addProperty("volume_percent", volumes.get(id));
        o.addProperty("supports_volume", true);
        return o;
    }

    private JsonObject track(Track t) {
        JsonObject o = new JsonObject(), al = new JsonObject(), ar = new JsonObject();
        JsonArray ars = new JsonArray();
        ar.addProperty("id", t.artistId());
        ar.addProperty("uri", "spotify:artist:" + t.artistId());
        ar.addProperty("name", t.artist());
        ars.add(ar);
        al.addProperty("id", t.albumId());
        al.addProperty("uri", "spotify:album:" + t.albumId());
        al.addProperty("name", t.album());
        al.add("images", images(t.albumId()));
        al.add("artists", ars);
        o.addProperty("id", t.id());
        o.addProperty("uri", t.uri());
        o.addProperty("type", "track");
        o.addProperty("name", t.name());
        o.addProperty("track_number", t.number());
        o.addProperty("duration_ms", t.dur());
        o.add("artists", ars);
        o.add("album", al);
        return o;
    }

    private JsonObject playlist(Playlist p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id());
        o.addProperty("uri", p.uri());
        o.addProperty("name", p.name());
        o.add("owner", wrap("display_name", p.owner()));
        o.add("images", images(p.id()));
        o.add("tracks", wrap("total", p.tracks().size()));
        return o;
    }

    private JsonArray images(String id) {
        JsonArray a = new JsonArray();
        for (int size : new int[] { 640, 300, 64 }) {
            JsonObject i = wrap("url", base + "/covers/" + id + "/" + size + ".png");
            i.addProperty("width", size);
            i.addProperty("height", size);
            a.add(i);
        }
        return a;
    }

    private Track known(String uri) {
        Track t = Catalog.track(uri);
        if (t == null) throw new IllegalArgumentException("unknown track " + uri);
        return t;
    }

    /**
     * A limit over 50 is cut down to 50 here, where Spotify rejects it with 400; the offset
     * parameter is ignored, and lists come back with only items, without the paging fields such as
     * total, next and offset that Spotify adds.
     */
    private static long limit(Map<String, String> q) { return Math.min(50, Integer.parseInt(q.getOrDefault("limit", "20"))); }

    // ── Covers and lyrics ─────────────────────────────────────────────────

    /** {@code <id>/<size>.png}: a square in two colours picked from the id, with a ring in the middle. */
    private Reply cover(String rest) {
        String[] parts = rest.split("/");
        int size = Math.max(8, Math.min(640, Integer.parseInt(parts[1].replace(".png", ""))));
        float hue = (parts[0].hashCode() & 0xFFFF) / 65536f;
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++) {
                double d = Math.hypot(x - size / 2.0, y - size / 2.0) / size;
                float k = (x + y) / (2f * size);
                img.setRGB(x, y, d > 0.18 && d < 0.26 ? 0xEDEBE6 : Color.HSBtoRGB(hue + k * 0.15f, 0.6f, 0.45f + k * 0.4f));
            }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new Reply(200, "image/png", out.toByteArray(), null);
    }

    /** LRCLIB's get: name and artist must match, the album when given, the length within 2 s when given. */
    private Reply lrclib(Map<String, String> q) {
        String name = q.get("track_name"), artist = q.get("artist_name"), album = q.get("album_name"), dur = q.get("duration");
        if (name == null || artist == null) return json(400, wrap("message", "track_name and artist_name are required"));
        for (Track t : Catalog.TRACKS) {
            if (!t.name().equalsIgnoreCase(name.strip()) || !t.artist().equalsIgnoreCase(artist.strip())
                    || album != null && !t.album().equalsIgnoreCase(album.strip())
                    || dur != null && Math.abs(Double.parseDouble(dur) - t.dur() / 1000.0) > 2
                    || t.lrc() == null && t.plain() == null) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", Catalog.TRACKS.indexOf(t) + 1);
            o.addProperty("trackName", t.name());
            o.addProperty("artistName", t.artist());
            o.addProperty("albumName", t.album());
            o.addProperty("duration", t.dur() / 1000.0);
            // The instrumental flag is always false here, and tracks with no lyrics at all are
            // skipped and end in a 404, while LRCLIB returns instrumental records with the flag
            // set and no lyrics.
            o.addProperty("instrumental", false);
            o.addProperty("plainLyrics", t.plainLyrics());
            o.addProperty("syncedLyrics", t.lrc());
            return json(200, o);
        }
        JsonObject o = wrap("message", "Failed to find specified track");
        o.addProperty("code", 404);
        o.addProperty("name", "TrackNotFound");
        return json(404, o);
    }

    // ── Plumbing ──────────────────────────────────────────────────────────

    private static Reply json(int code, JsonElement e) {
        return new Reply(code, "application/json; charset=utf-8", bytes(e.toString()), null);
    }

    private static JsonObject error(int status, String message) {
        JsonObject e = wrap("message", message);
        e.addProperty("status", status);
        return wrap("error", e);
    }

    private static JsonObject wrap(String key, Object value) {
        JsonObject o = new JsonObject();
        if (value instanceof JsonElement e) o.add(key, e);
        else if (value instanceof Number n) o.addProperty(key, n);
        else o.addProperty(key, String.valueOf(value));
        return o;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String part : raw.split("&")) {
            int i = part.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(part.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(part.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String s256(String verifier) {
        try {
            return b64(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String random() {
        byte[] b = new byte[24];
        RANDOM.nextBytes(b);
        return b64(b);
    }

    private static String b64(byte[] b) { return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }
    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }
    private static byte[] bytes(String s) { return s.getBytes(StandardCharsets.UTF_8); }
}
