package dev.selnefen.boost.skin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import dev.selnefen.boost.SelneFenBoost;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

/**
 * Downloads skins and capes from the Glint skins service (off unless the
 * {@code glint.skins.url} system property is set).
 *
 * <p>Everything the service returns (PNGs and JSON) is validated before use.
 *
 * <p>Networking: at most one request is in flight, on a single daemon thread.
 *
 * <p>Images are decoded and uploaded on the client thread.
 */
public final class SharedSkins {

    /** Most players tracked at once; new players beyond this are not asked about. */
    private static final int MAX_PLAYERS = 64;
    /** Players per request: files = twice this, so 1 + 80 fetches max. */
    private static final int BATCH = 40;
    /** Largest reply accepted, in bytes. */
    private static final int MAX_REPLY = 300_000;
    /** Largest image width or height accepted, read from the PNG header before decoding. */
    private static final int MAX_SIZE = 128;
    private static final long RECHECK_MS = 600_000;   // re-ask a player at most every 10 min
    private static final long RETRY_MS = 60_000;      // wait a minute after the service fails
    /** Only service-relative paths of the form {@code /downloads/glint-skins/<32-hex-uuid>-<skin|cape>-<hash16>.png} are fetched. */
    private static final Pattern FILE_PATH =
            Pattern.compile("/downloads/glint-skins/[0-9a-f]{32}-(skin|cape)-[0-9a-f]{16}\\.png");

    /**
     * Concurrent because the worker thread and the client thread both read and write it. Entries
     * are only removed by clear().
     */
    private static final Map<UUID, Entry> ENTRIES = new ConcurrentHashMap<>();
    /**
     * Set by request() on the caller's thread and cleared in the worker's finally block.
     */
    private static volatile boolean busy;  // one request in flight at a time
    private static volatile long nextTry;  // backoff after a failure
    /**
     * request() records this value and the client-thread task compares it before installing
     * anything.
     */
    private static volatile int session;   // bumped by clear() so stale results are dropped
    private static HttpClient http;        // created on first use
    private static ExecutorService worker;

    private SharedSkins() {
    }

    /**
     * Our state for one player.
     *
     * <p>{@code lastBase}/{@code lastResult} cache the merged skin. Reset
     * whenever the result textures are replaced.
     */
    private static final class Entry {
        long checkedAt;
        String skinPath, capePath;
        ClientAsset.Texture body, cape;
        PlayerModelType model;
        PlayerSkin lastBase, lastResult;
    }

    /**
     * The configured shared-skins service URL, or null when sharing is off.
     */
    private static String service() {
        return System.getProperty("glint.skins.url");
    }

    /**
     * The player's {@code base} skin with the shared body/cape applied.
     *
     * <p>Repeated calls with the same base skin return the cached result.
     */
    public static PlayerSkin apply(UUID id, PlayerSkin base) {
        if (id == null) {
            return base;
        }
        var e = ENTRIES.get(id);
        // Entries that are still pending, or where the service returned nothing, leave the base
        // skin untouched.
        if (e == null || (e.body == null && e.cape == null)) {
            return base;
        }
        // An identity check: only the same PlayerSkin object hits the cache, and an equal but new
        // object rebuilds the result.
        if (e.lastBase == base && e.lastResult != null) {
            return e.lastResult;
        }
        var result = new PlayerSkin(
                e.body != null ? e.body : base.body(),
                e.cape != null ? e.cape : base.cape(),
                e.cape != null ? e.cape : base.elytra(),
                // Only trust shared model metadata alongside a real body texture,
                // otherwise a capes only record would turn an ordinary skin slim.
                e.body != null && e.model != null ? e.model : base.model(),
                base.secure());
        e.lastBase = base;
        e.lastResult = result;
        return result;
    }

    /**
     * Usually a no-op.
     *
     * <p>Online players are asked about in a single batched request, at most
     * once per {@value #RECHECK_MS} ms per player.
     */
    public static void poll(Minecraft mc) {
        if (service() == null || busy || System.currentTimeMillis() < nextTry) {
            return;
        }
        var connection = mc.getConnection();
        if (connection == null) {
            return;
        }
        List<UUID> ids = new ArrayList<>();
        int added = 0;
        for (var info : connection.getOnlinePlayers()) {
            var id = info.getProfile().id();
            // Only version-3 (name-based) UUIDs are asked about.
            if (id.version() != 3 || CustomSkin.isLocal(id) || !due(id, added)) {
                continue;
            }
            if (!ENTRIES.containsKey(id)) {
                added++;
            }
            ids.add(id);
            // One request covers at most BATCH players; the rest wait for a
            // later poll.
            if (ids.size() == BATCH) {
                break;
            }
        }
        if (!ids.isEmpty()) {
            request(mc, ids);
        }
    }

    private static boolean due(UUID id, int added) {
        var e = ENTRIES.get(id);
        if (e != null) {
            // A checkedAt of 0 makes the player due at once.
            return System.currentTimeMillis() - e.checkedAt > RECHECK_MS;          // periodic re-ask
        }
        // New players are only added while the map has room, counting those already taken into
        // this batch.
        return ENTRIES.size() + added < MAX_PLAYERS;
    }

    /**
     * Asks the service about a whole group of players in a single request.
     * Replies are bounded before parsing; on failure the players are made due
     * again and the service is retried after a delay.
     */
    public static void request(Minecraft mc, List<UUID> ids) {
        var url = service();
        if (url == null || busy) {
            return;
        }
        // Set before dispatch, so calls made while the worker runs return early.
        busy = true;
        int started = session;
        var now = System.currentTimeMillis();
        for (var id : ids) {
            // Stamped before the request so polls during the request skip these players. New
            // entries count against MAX_PLAYERS from here on.
            ENTRIES.computeIfAbsent(id, x -> new Entry()).checkedAt = now;
        }
        worker().execute(() -> {
            try {
                var query = new StringBuilder();
                for (var id : ids) {
                    // Ids are sent as 32 hex digits without dashes, separated by commas.
                    query.append(query.isEmpty() ? "" : ",").append(id.toString().replace("-", ""));
                }
                byte[] reply = get(URI.create(url + "?ids=" + query));
                var players = JsonParser.parseString(new String(reply, StandardCharsets.UTF_8))
                        .getAsJsonObject().getAsJsonObject("players");
                for (var id : ids) {
                    var found = players.get(id.toString().replace("-", ""));
                    // A player missing from the reply gets null info, which removes both of that
                    // player's textures.
                    update(mc, url, id, found != null && found.isJsonObject()
                            ? found.getAsJsonObject() : null, started);
                }
            } catch (Exception e) {
                nextTry = System.currentTimeMillis() + RETRY_MS;
                // Make these players due again for the next attempt.
                for (var id : ids) {
                    var entry = ENTRIES.get(id);
                    if (entry != null) {
                        entry.checkedAt = 0;
                    }
                }
                SelneFenBoost.LOG.debug("Skin service unavailable: {}", e.toString());
            } finally {
                busy = false;
            }
        });
    }

    /** Returns a validated, service-relative file path or none. */
    private static String filePath(JsonObject o, String key) {
        var v = o == null ? null : o.get(key);
        var s = v != null && v.isJsonPrimitive() ? v.getAsString() : null;
        // A value that fails the pattern counts as absent, so it removes that texture just like a
        // missing key.
        return s != null && FILE_PATH.matcher(s).matches() ? s : null;
    }

    /**
     * Runs on the worker thread. Downloads happen here and texture changes are posted to the
     * client thread.
     */
    private static void update(Minecraft mc, String service, UUID id, JsonObject info, int started) {
        var e = ENTRIES.get(id);
        if (e == null) {
            return;
        }
        String skinPath = filePath(info, "skin");
        String capePath = filePath(info, "cape");
        // Unchanged paths are not downloaded; a missing path removes that
        // texture.
        byte[] skin = fetchIfNew(service, skinPath, e.skinPath);
        byte[] cape = fetchIfNew(service, capePath, e.capePath);
        // Slim only when the service says so.
        var model = info != null && info.has("model") && "slim".equals(info.get("model").getAsString())
                ? PlayerModelType.SLIM : PlayerModelType.WIDE;
        mc.execute(() -> {
            // Dropped if clear() ran after this request started.
            if (started != session) {
                return;
            }
            String key = id.toString().replace("-", "");
            // The texture changes only when the path is withdrawn or new bytes arrived. An
            // unchanged path or a failed download keeps the current texture.
            if (skinPath == null || skin != null) {
                e.body = install(mc, skinPath == null ? null : skin, "glint/shared/" + key + "_skin", true);
            }
            if (capePath == null || cape != null) {
                e.cape = install(mc, capePath == null ? null : cape, "glint/shared/" + key + "_cape", false);
            }
            // The path is stored only together with its texture, so after a failed download the
            // path still differs and is fetched again on the next check.
            if (skinPath == null || skin != null) {
                e.skinPath = skinPath;
            }
            if (capePath == null || cape != null) {
                e.capePath = capePath;
            }
            e.model = model;
            // Invalidates apply()'s cache so the new textures take effect.
            e.lastBase = null; e.lastResult = null;
        });
    }

    private static byte[] fetchIfNew(String service, String path, String current) {
        if (path == null || path.equals(current)) {
            return null;  // unchanged or absent: nothing to download
        }
        try {
            // FILE_PATH begins with '/', so it replaces the service URL's whole path and keeps the
            // scheme and host.
            return get(URI.create(service).resolve(path));
        } catch (Exception ex) {
            SelneFenBoost.LOG.debug("Couldn't get shared skin {}: {}", path, ex.toString());
            return null;
        }
    }

    /**
     * Decodes and registers one downloaded image on the client thread.
     * Returns null when {@code png} is null (releasing the texture) or the
     * image is rejected.
     */
    private static ClientAsset.Texture install(Minecraft mc, byte[] png, String name, boolean skin) {
        var id = Identifier.fromNamespaceAndPath("liteglowboost", name);
        if (png == null) {
            mc.getTextureManager().release(id);  // withdrawn: drop the registration
            return null;
        }
        try {
            // In a PNG, width and height are big-endian ints at bytes 16 and 20, after the 8-byte
            // signature and the IHDR length and type. A 64x64 skin passes and a 256-wide image is
            // rejected.
            if (png.length < 24 || readInt(png, 16) > MAX_SIZE || readInt(png, 20) > MAX_SIZE) {
                throw new IOException("image too large");
            }
            return register(mc, id, png, skin);
        } catch (IOException | RuntimeException ex) {
            SelneFenBoost.LOG.debug("Ignoring shared image {}: {}", name, ex.toString());
            return null;
        }
    }

    /** Decodes, normalizes and registers a skin or cape PNG under {@code id}; shared and own skins alike. */
    static ClientAsset.Texture register(Minecraft mc, Identifier id, byte[] png, boolean skin) throws IOException {
        var read = NativeImage.read(png);
        NativeImage image;
        try {
            image = skin ? CustomSkin.normalizeSkin(read) : CustomSkin.normalizeCape(read);
        } catch (RuntimeException ex) {
            // Closed on failure so the decoded native image is not leaked.
            read.close();
            throw ex;
        }
        // The original is closed only when normalizing produced a new image. Otherwise it is
        // the image the texture keeps.
        if (image != read) {
            read.close();
        }
        mc.getTextureManager().register(id, new DynamicTexture(id::toString, image));
        return new ClientAsset.ResourceTexture(id, id);
    }

    private static int readInt(byte[] b, int at) {
        return (b[at] & 0xff) << 24 | (b[at + 1] & 0xff) << 16 | (b[at + 2] & 0xff) << 8 | (b[at + 3] & 0xff);
    }

    /**
     * GETs a URL, reading at most {@value #MAX_REPLY} bytes of the body.
     */
    private static byte[] get(URI uri) throws IOException, InterruptedException {
        var request = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofSeconds(10))
                .header("User-Agent", "Glint-Skins").GET().build();
        var reply = http().send(request, HttpResponse.BodyHandlers.ofInputStream());
        try (var in = reply.body()) {           // ALWAYS close the connection
            if (reply.statusCode() != 200) {
                throw new IOException("status " + reply.statusCode());
            }
            // Reading one byte past the limit tells a reply of exactly MAX_REPLY bytes apart from a
            // larger one.
            byte[] bytes = in.readNBytes(MAX_REPLY + 1);
            if (bytes.length > MAX_REPLY) {
                throw new IOException("reply too large");
            }
            return bytes;
        }
    }

    /**
     * Synchronized so the client is created only once, even if several threads call at the same
     * time.
     */
    static synchronized HttpClient http() {
        if (http == null) {
            http = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(8))
                    .followRedirects(HttpClient.Redirect.NORMAL).build();
        }
        return http;
    }

    static synchronized ExecutorService worker() {
        if (worker == null) {
            worker = Executors.newSingleThreadExecutor(r -> {
                var t = new Thread(r, "Glint skins");
                // A daemon thread, so a pending request does not keep the JVM alive at exit.
                t.setDaemon(true);
                return t;
            });
        }
        return worker;
    }

    /**
     * Drops everything and releases the shared textures.
     *
     * <p>Bumping {@code session} makes results still in flight see themselves
     * as stale, so they are ignored instead of being installed.
     */
    public static void clear(Minecraft mc) {
        // Bumped first, so a result already queued for the client thread is discarded.
        session++;
        // Both texture names are released for every entry, whether or not a texture was installed.
        for (var id : ENTRIES.keySet()) {
            String key = id.toString().replace("-", "");
            mc.getTextureManager().release(Identifier.fromNamespaceAndPath("liteglowboost", "glint/shared/" + key + "_skin"));
            mc.getTextureManager().release(Identifier.fromNamespaceAndPath("liteglowboost", "glint/shared/" + key + "_cape"));
        }
        ENTRIES.clear();
        // Clears any backoff, so the next poll may ask right away.
        nextTry = 0;
    }
}
