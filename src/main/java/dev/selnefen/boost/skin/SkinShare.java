/*
 * Uploads the local skin, cape and arm model to the service whose URL is held in the
 * glint.skins.share system property. publish gives each change a number from a shared counter,
 * then on the SharedSkins worker waits SETTLE_MS and sends only if no newer change has arrived.
 * send builds a JSON body with the username, a token kept on disk, the model and base64 images,
 * and POSTs it. The result goes into volatile status and problem, which SkinScreen reads every
 * frame through status() and problem().
 */
package dev.selnefen.boost.skin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.selnefen.boost.SelneFenBoost;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;

/**
 * Sends the player's two images to the shared skin service so other Glint
 * players can see them.
 *
 * <p>Off unless the {@code glint.skins.share} system property names the
 * service's URL.
 */
public final class SkinShare {
    /**
     * The size limit applies to each image and is checked before anything is read or encoded.
     */
    private static final int MAX_SHARED_BYTES = 300_000;
    /** Changes in quick succession are collapsed: only the last one is sent. */
    private static final long SETTLE_MS = 800;
    /**
     * Holds the number of the newest change; a task whose number no longer matches gives up.
     */
    private static final AtomicInteger LATEST = new AtomicInteger();
    /** Shown on the screen, because sharing fails silently otherwise. */
    private static volatile String status = "";
    private static volatile boolean problem;

    private SkinShare() {
    }

    public static boolean enabled() {
        // Any value, even an empty one, turns sharing on; send uses that same value as the request
        // URL.
        return System.getProperty("glint.skins.share") != null;
    }

    public static String status() {
        if (!enabled()) {
            return "Shows on your screen. Sharing is off for this account.";
        }
        // An empty status means nothing has been published yet, so the default text is shown.
        return status.isEmpty() ? "Other Glint players on your server see this." : status;
    }

    public static boolean problem() {
        // A stale error is hidden once sharing is off.
        return enabled() && problem;
    }

    /** Call after every change. No-op while sharing is off. */
    public static void publish(Minecraft mc) {
        if (!enabled()) {
            return;
        }
        // The username is read here on the calling thread, before the work is handed off.
        String username = mc.getUser().getName();
        // Three quick changes take 1, 2 and 3; the tasks holding 1 and 2 find LATEST at 3 after
        // their sleep and return without sending.
        int mine = LATEST.incrementAndGet();
        // The pending text appears at once, before the delayed send.
        status = "Sharing with Glint players…";
        problem = false;
        SharedSkins.worker().execute(() -> {
            try {
                Thread.sleep(SETTLE_MS);
                if (mine != LATEST.get()) {
                    // The player has changed something again; only the latest state goes up.
                    return;
                }
                String failure = send(username);
                // Checked again after the request, since a newer change may have come in
                // meanwhile; only the newest task writes the result.
                if (mine == LATEST.get()) {
                    problem = failure != null;
                    status = failure != null ? failure : "Other Glint players on your server see this.";
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag, and the status keeps the pending text.
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                SelneFenBoost.LOG.debug("Skin sharing failed: {}", e.toString());
                // Any other failure, such as a network error from send, is logged at debug level
                // and marked as a problem.
                problem = true;
                status = "Couldn't reach the Glint skin service. Glint tries again next launch.";
            }
        });
    }

    /** @return null on success, otherwise what the player should be told */
    private static String send(String username) throws IOException, InterruptedException {
        Path dir = CustomSkin.dir();
        JsonObject body = new JsonObject();
        body.addProperty("username", username);
        body.addProperty("token", token(dir));
        body.addProperty("model", model(dir));

        // A kind whose file is missing adds no image data to the body.
        for (String kind : new String[] {"skin", "cape"}) {
            Path file = dir.resolve(kind + ".png");
            if (!Files.isRegularFile(file)) {
                body.add(kind, null);
                continue;
            }
            // One oversized image stops the whole upload, so nothing is sent.
            if (Files.size(file) > MAX_SHARED_BYTES) {
                return "This image is over 300 KB, so only you can see it.";
            }
            body.addProperty(kind, Base64.getEncoder().encodeToString(Files.readAllBytes(file)));
        }

        HttpRequest request = HttpRequest.newBuilder(URI.create(System.getProperty("glint.skins.share")))
                .timeout(Duration.ofSeconds(15))
                .header("Content-Type", "application/json")
                .header("User-Agent", "Glint-Skins")
                .POST(HttpRequest.BodyPublishers.ofString(new Gson().toJson(body)))
                .build();
        HttpResponse<String> reply = SharedSkins.http().send(request, HttpResponse.BodyHandlers.ofString());
        // Only status 200 counts as success.
        if (reply.statusCode() == 200) {
            return null;
        }
        try {
            // Uses the service's own error text; a body that isn't JSON or has no error field
            // throws a RuntimeException and falls through to the generic message.
            return JsonParser.parseString(reply.body()).getAsJsonObject().get("error").getAsString();
        } catch (RuntimeException e) {
            return "The Glint skin service answered " + reply.statusCode() + ".";
        }
    }

    private static String model(Path dir) {
        try {
            // Anything but "slim", including a missing or unreadable skin.json, is sent as "wide".
            return "slim".equals(JsonParser.parseString(
                    Files.readString(dir.resolve("skin.json"))
            ).getAsJsonObject().get("model").getAsString()) ? "slim" : "wide";
        } catch (Exception ignored) {
            return "wide";
        }
    }

    /**
     * A random 64-hex-digit id, created once and kept in share-token.txt, sent
     * along with every upload.
     */
    private static String token(Path dir) throws IOException {
        Path file = dir.resolve("share-token.txt");
        if (Files.isRegularFile(file)) {
            String saved = Files.readString(file).trim();
            // A saved token is reused only if it is exactly 64 hex digits; otherwise a new one
            // replaces it.
            if (saved.matches("[0-9a-fA-F]{64}")) {
                return saved.toLowerCase(Locale.ROOT);
            }
        }
        // 32 random bytes give the 64 hex digits that the check above expects.
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        String token = HexFormat.of().formatHex(random);
        // The folder may not exist yet when the first token is written.
        Files.createDirectories(dir);
        Files.writeString(file, token);
        return token;
    }
}
