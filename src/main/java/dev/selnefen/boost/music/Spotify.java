/*
 * Links a person's Spotify account through a PKCE browser login, keeps the refresh token on disk,
 * and drives playback over the Web API. connect() starts a loopback HTTP server and opens the
 * browser. Its callback hands the code to exchange(), which trades it through token(), saves the
 * result with save() and starts the poller. The poller calls poll() every pollEvery ms to rebuild
 * the shared volatile MusicState. Control methods change that state optimistically, send their
 * request on the IO pool through async() and api(), and use after() to bring the next confirming
 * poll forward. api() calls ensureToken() before each request, so refreshes happen lazily, and a
 * saved login is read only once connected() triggers load().
 */
package dev.selnefen.boost.music;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.jna.platform.win32.Crypt32Util;
import com.sun.net.httpserver.HttpServer;

import dev.selnefen.boost.SelneFenBoost;
import dev.selnefen.boost.config.BoostConfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.api.FabricLoader;

/**
 * The user's own Spotify account, over the official Web API.
 *
 * - PKCE authorization: no client secret, and no account password ever
 *   passes through this mod. The person authorizes Spotify directly in
 *   their own browser, and the redirect comes back to a small server on
 *   127.0.0.1.
 * - Refresh tokens are stored in the config folder, protected with Windows
 *   DPAPI where available.
 * - The Client ID may fall back to one shipped in the jar.
 */
public final class Spotify {

	/**
	 * Fixed because the callback server binds to it and it is part of REDIRECT, which must match
	 * the redirect URI registered in the Spotify app.
	 */
	public static final int PORT = 43821;
	/**
	 * Sent both in the authorize link and in the code exchange; OAuth requires the two to be
	 * identical.
	 */
	public static final String REDIRECT = "http://127.0.0.1:" + PORT + "/callback";
	public static final String DASHBOARD = "https://developer.spotify.com/dashboard";
	/**
	 * Space-separated list; enc() turns each space into '+' when it goes into the authorize link.
	 */
	private static final String SCOPES = "user-read-playback-state user-modify-playback-state "
			+ "user-read-currently-playing playlist-read-private playlist-read-collaborative "
			+ "user-library-read user-library-modify user-read-recently-played";
	/**
	 * Read on every call rather than cached, so changing the system property redirects requests
	 * from the next call on.
	 */
	private static String apiBase() { return System.getProperty("glint.spotify.api", "https://api.spotify.com/v1"); }
	private static String accountsBase() { return System.getProperty("glint.spotify.accounts", "https://accounts.spotify.com"); }
	public static final String SOURCE_ID = "spotify-account";

	/** A playable thing inside Spotify: a track, an album, a playlist... */
	public record Item(String uri, String title, String subtitle, String image, long durationMs) {}

	/** A device Spotify can play on, as shown in the device picker. */
	public record Device(String id, String name, String type, boolean active, int volume) {}

	/**
	 * One shared client with an 8 s connect timeout; each request also sets its own 10 s overall
	 * timeout.
	 */
	private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();
	/** Blocking work (HTTP, DPAPI) runs off the render thread. */
	private static final ExecutorService IO = Executors.newFixedThreadPool(2, r -> {
		// Daemon threads, so this pool never keeps the JVM running at exit.
		Thread t = new Thread(r, "Glint Spotify");
		t.setDaemon(true);
		return t;
	});
	/**
	 * Source of the PKCE verifier and the login state value.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	// auth state
	private static volatile String accessToken = "";
	/**
	 * A non-empty refresh token is what connected() reports and what keeps the poll loop running,
	 * so clearing it (disconnect, invalid_grant) also ends polling.
	 */
	private static volatile String refreshToken = "";
	private static volatile String user = "";
	/**
	 * Epoch millis after which the access token is refreshed; token() sets it 60 s early, and 0
	 * forces a refresh on the next call.
	 */
	private static volatile long expiresAt;

	// playback state
	private static volatile MusicState state = MusicState.EMPTY;
	/**
	 * trackUri holds the last polled item so poll() can tell when the track changed and reset the
	 * liked flag.
	 */
	private static volatile String coverUrl = "", trackUri = "", notice = "", contextUri = "";
	/**
	 * loaded makes load() run once; connecting stays true from server start until the exchange
	 * ends, the login is cancelled, or it times out.
	 */
	private static volatile boolean liked, premiumMissing, connecting, loaded;

	// polling
	private static volatile long lastPoll, lastLikedCheck;
	/**
	 * 3000 ms normally, 1200 ms while the menu is open (see fast()).
	 */
	private static volatile long pollEvery = 3000L;
	/**
	 * Until this time poll() keeps whatever optimistic() put on display.
	 */
	private static volatile long holdUntil;
	/**
	 * Written only inside the synchronized startPolling() and stopServer().
	 */
	private static Thread poller;
	private static HttpServer server;

	private Spotify() {}

	//
	// Access
	//

	public static boolean connected() { load(); return !refreshToken.isEmpty(); }
	public static boolean connecting() { return connecting; }
	public static String user() { return user; }
	public static MusicState state() { return state; }
	public static String coverUrl() { return coverUrl; }
	public static boolean liked() { return liked; }
	public static String notice() { return notice; }
	public static boolean premiumMissing() { return premiumMissing; }

	/** The person's own Client ID from their Spotify app, else the shipped fallback. */
	public static String clientId() {
		// A non-blank configured ID wins, trimmed of surrounding spaces.
		String configured = BoostConfig.get().spotifyClientId;
		if (configured != null && !configured.isBlank()) return configured.trim();
		// A missing resource or a read error gives "", which validClientId rejects, so connect()
		// stops with a notice.
		try (InputStream in = Spotify.class.getResourceAsStream("/glint/spotify-client-id.txt")) {
			return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
		} catch (IOException e) {
			return "";
		}
	}

	public static boolean validClientId(String id) {
		// Accepts exactly 32 hex digits after trimming; anything shorter, longer or with other
		// characters is rejected.
		return id != null && id.trim().matches("[0-9a-fA-F]{32}");
	}

	/** Poll faster while the menu is open so the play feels connected to the click. */
	public static void fast(boolean menuOpen) { pollEvery = menuOpen ? 1200L : 3000L; }

	//
	// Connect / disconnect
	//

	public static void connect() {
		String clientId = clientId();
		if (!validClientId(clientId)) {
			notice = "Add your Spotify Client ID first.";
			return;
		}
		// A second press during a running login reopens the same link, so the verifier and state
		// held by the live callback stay valid.
		if (connecting) {
			// Reopen the browser with the link the running login already built.
			openBrowser(lastAuthUrl);
			return;
		}
		try {
			// 48 random bytes encode to 64 base64url characters, inside the 43–128 length PKCE
			// allows for a verifier.
			byte[] raw = new byte[48];
			RANDOM.nextBytes(raw);
			String verifier = b64(raw);
			// 16 bytes give a 22-character state; the callback accepts only a request that echoes
			// it back.
			String state = b64(RANDOM.generateSeed(16));
			// S256 challenge: SHA-256 of the ASCII verifier, base64url without padding, as PKCE
			// specifies.
			String challenge = b64(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));

			// Closes any server left from an earlier attempt before binding the port again.
			stopServer();
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
			// Runs on the server's own dispatch thread whenever the browser returns to /callback.
			server.createContext("/callback", ex -> {
				Map<String, String> q = query(ex.getRequestURI().getRawQuery());
				// Both the matching state and a code are needed; a wrong state, or an error from
				// Spotify, ends up on the cancelled path.
				boolean ok = state.equals(q.getOrDefault("state", "")) && q.containsKey("code");
				String body = ok
						? page("Spotify is connected", "You can close this tab and go back to Minecraft.")
						: page("Spotify was not connected", q.containsKey("error")
								? "Spotify said: " + html(q.get("error")) + ". Try Connect again in Glint."
								: "Something went wrong. Try Connect again in Glint.");
				// The page is sent before the exchange starts, so the browser gets its answer at
				// once.
				byte[] out = body.getBytes(StandardCharsets.UTF_8);
				ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
				ex.sendResponseHeaders(200, out.length);
				ex.getResponseBody().write(out);
				ex.close();
				if (ok) {
					// The exchange uses the clientId and verifier captured for this attempt.
					IO.execute(() -> exchange(clientId, q.get("code"), verifier));
				} else {
					connecting = false;
					notice = "Spotify login was cancelled.";
				}
				// Any callback, good or bad, ends the attempt: the server is stopped on the IO
				// pool.
				IO.execute(Spotify::stopServer);
			});
			// connecting is set only after the bind succeeded; the catch blocks below reset it on
			// failure.
			server.start();
			connecting = true;
			notice = "Finish the login in your browser.";
			lastAuthUrl = accountsBase() + "/authorize?response_type=code"
					+ "&client_id=" + clientId
					+ "&scope=" + enc(SCOPES)
					+ "&redirect_uri=" + enc(REDIRECT)
					+ "&code_challenge_method=S256&code_challenge=" + challenge
					+ "&state=" + state;
			openBrowser(lastAuthUrl);
			// Captured so the timeout below can tell whether a newer attempt has replaced this
			// one.
			String attempt = lastAuthUrl;

			// Give up waiting eventually so the server is never left running; the wait holds no
			// IO thread.
			CompletableFuture.delayedExecutor(5, TimeUnit.MINUTES, IO).execute(() -> {
				// A login that finished within the 5 minutes has a refresh token, and a later
				// attempt has its own link and its own 5 minutes: both are left alone.
				if (connecting && refreshToken.isEmpty() && attempt.equals(lastAuthUrl)) {
					connecting = false;
					stopServer();
					notice = "Login timed out. Press Connect to try again.";
				}
			});
		} catch (IOException e) {
			// HttpServer.create throws IOException when the port can't be bound.
			connecting = false;
			notice = "Port " + PORT + " is busy, so the login can't come back to Glint. "
					+ "Close the other program and try again.";
		} catch (Exception e) {
			// Covers the remaining failures, such as SHA-256 being unavailable.
			connecting = false;
			notice = "Couldn't start the Spotify login: " + e.getMessage();
		}
	}

	/** The link connect() opened, kept so pressing Connect again never has to rebuild it. */
	private static volatile String lastAuthUrl = "";

	/**
	 * Trades the authorization code for tokens; token() stores them in the static fields. It saves
	 * right away so the login survives even if /me fails, then saves again with the display name.
	 * The finally clears connecting on every path, refusal included.
	 */
	private static void exchange(String clientId, String code, String verifier) {
		try {
			JsonObject r = token("grant_type=authorization_code&code=" + enc(code)
					+ "&redirect_uri=" + enc(REDIRECT) + "&client_id=" + clientId
					+ "&code_verifier=" + verifier);
			// token() returns null on any non-200 reply or error.
			if (r == null) {
				notice = "Spotify refused the login. Check the redirect URI in your Spotify app.";
				return;
			}
			save();
			JsonElement me = api("GET", "/me", null);
			// The token was just set, so ensureToken() inside api() needs no refresh here.
			if (me != null && me.isJsonObject()) user = str(me.getAsJsonObject(), "display_name");
			save();
			notice = "";
			premiumMissing = false;
			startPolling();
		} finally {
			connecting = false;
		}
	}

	/**
	 * Clearing refreshToken ends the poll loop at its next check; loaded stays true, so the
	 * deleted file is not looked for again.
	 */
	public static void disconnect() {
		user = ""; refreshToken = ""; accessToken = ""; expiresAt = 0L;
		state = MusicState.EMPTY; notice = "";
		try { Files.deleteIfExists(file()); } catch (IOException ignored) { }
	}

	/**
	 * Posts a form to the token endpoint, for both the code and the refresh grant. On success it
	 * stores the new access token and, only when the reply includes one, a new refresh token;
	 * otherwise the old one is kept.
	 */
	private static JsonObject token(String form) {
		try {
			HttpRequest req = HttpRequest.newBuilder(URI.create(accountsBase() + "/api/token"))
					.timeout(Duration.ofSeconds(10))
					.header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString(form)).build();
			HttpResponse<String> res = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
			if (res.statusCode() != 200) {
				SelneFenBoost.LOG.warn("Spotify token request failed: {} {}", res.statusCode(), res.body());
				// invalid_grant means the refresh token no longer works; clearing and saving it
				// makes connected() false and stops the poller.
				if (res.statusCode() == 400 && res.body().contains("invalid_grant")) {
					refreshToken = "";
					save();
					notice = "Spotify signed you out. Connect again.";
				}
				return null;
			}
			JsonObject o = JsonParser.parseString(res.body()).getAsJsonObject();
			accessToken = str(o, "access_token");
			if (o.has("refresh_token")) refreshToken = str(o, "refresh_token");
			// For example expires_in 3600 makes the token count as expired after 3540 s, one
			// minute before Spotify's limit.
			expiresAt = System.currentTimeMillis() + o.get("expires_in").getAsLong() * 1000L - 60_000L;
			return o;
		} catch (IOException | InterruptedException | RuntimeException e) {
			return null;
		}
	}

	/**
	 * Synchronized so two IO threads don't refresh at once. It returns true for a cached unexpired
	 * token; otherwise it refreshes and saves, and saveQuiet() always returns true, so the result
	 * is the refresh's.
	 */
	private static synchronized boolean ensureToken() {
		if (refreshToken.isEmpty()) return false;
		if (!accessToken.isEmpty() && System.currentTimeMillis() < expiresAt) return true;
		return token("grant_type=refresh_token&refresh_token=" + enc(refreshToken)
				+ "&client_id=" + clientId()) != null && saveQuiet();
	}

	//
	// Persistence: DPAPI-bound where available, else plain
	//

	private static Path file() {
		// Stored under the game's config folder as glint-music/spotify.dat.
		return FabricLoader.getInstance().getConfigDir().resolve("glint-music").resolve("spotify.dat");
	}

	/**
	 * loaded is set before reading, so a failed read is not retried on later calls.
	 */
	private static synchronized void load() {
		if (loaded) return;
		loaded = true;
		try {
			Path f = file();
			if (!Files.isRegularFile(f)) return;
			byte[] data = Files.readAllBytes(f);
			JsonObject o = JsonParser.parseString(new String(unprotect(data), StandardCharsets.UTF_8)).getAsJsonObject();
			// A refresh token works only with the Client ID that issued it, so a login saved under
			// a different ID is ignored.
			if (!str(o, "clientId").equals(clientId())) return;
			refreshToken = str(o, "refresh");
			user = str(o, "user");
			if (!refreshToken.isEmpty()) startPolling();
		} catch (Exception e) {
			SelneFenBoost.LOG.warn("Couldn't read the saved Spotify login: {}", e.toString());
		}
	}

	/**
	 * Lets save() be chained into the boolean expression in ensureToken().
	 */
	private static boolean saveQuiet() { save(); return true; }

	/**
	 * Writes the client ID, refresh token and user name as JSON. It writes a temp file first and
	 * then moves it over the real one, so the real file is replaced only after the full data is
	 * written.
	 */
	private static synchronized void save() {
		try {
			JsonObject o = new JsonObject();
			o.addProperty("clientId", clientId());
			o.addProperty("refresh", refreshToken);
			o.addProperty("user", user);
			Path f = file();
			Files.createDirectories(f.getParent());
			Path tmp = f.resolveSibling("spotify.dat.tmp");
			Files.write(tmp, protect(o.toString().getBytes(StandardCharsets.UTF_8)));
			Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
			SelneFenBoost.LOG.warn("Couldn't save the Spotify login: {}", e.toString());
		}
	}

	/**
	 * Prefixes DPAPI output with a four-byte "GDP1" marker so unprotect() can tell it from plain
	 * JSON. Catching Throwable also covers the link errors thrown where the native library is
	 * absent.
	 */
	private static byte[] protect(byte[] plain) {
		try {
			byte[] enc = Crypt32Util.cryptProtectData(plain);
			byte[] out = new byte[enc.length + 4];
			out[0] = 'G'; out[1] = 'D'; out[2] = 'P'; out[3] = '1';
			System.arraycopy(enc, 0, out, 4, enc.length);
			return out;
		} catch (Throwable t) {
			// Not Windows (or DPAPI refused): store plain rather than fail.
			return plain;
		}
	}

	/**
	 * Plain saved JSON starts with '{', so it never matches the marker and is returned as is;
	 * marked data is decrypted, and a failure there lands in load()'s catch.
	 */
	private static byte[] unprotect(byte[] data) {
		if (data.length > 4 && data[0] == 'G' && data[1] == 'D' && data[2] == 'P' && data[3] == '1') {
			return Crypt32Util.cryptUnprotectData(Arrays.copyOfRange(data, 4, data.length));
		}
		return data;
	}

	//
	// Web API
	//

	/** Blocking call; null means the request failed. */
	private static JsonElement api(String method, String path, JsonObject body) {
		// At most two tries: a 401 on the first zeroes expiresAt, so the second try's
		// ensureToken() refreshes the token.
		for (int attempt = 0; attempt < 2; attempt++) {
			if (!ensureToken()) return null;
			try {
				HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(apiBase() + path))
						.timeout(Duration.ofSeconds(10))
						.header("Authorization", "Bearer " + accessToken);
				HttpRequest.BodyPublisher pub = body == null
						? HttpRequest.BodyPublishers.noBody()
						: HttpRequest.BodyPublishers.ofString(body.toString());
				if (body != null) b.header("Content-Type", "application/json");
				// A GET never carries a body, even when one is passed.
				b.method(method, method.equals("GET") ? HttpRequest.BodyPublishers.noBody() : pub);
				HttpResponse<String> res = HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
				int code = res.statusCode();
				if (code == 401 && attempt == 0) { expiresAt = 0; continue; }
				// Empty success gives JsonNull, so callers can tell "done, nothing returned" from
				// null, which means failure.
				if (code == 204 || (code >= 200 && code < 300) && res.body().isBlank()) {
					return JsonNull.INSTANCE;
				}
				if (code >= 200 && code < 300) return JsonParser.parseString(res.body());

				// Explain the failures people actually hit, in plain words.
				String reason = res.body();
				// Each recognised failure sets a notice for the menu; every non-2xx reply still
				// returns null.
				if (code == 403 && reason.contains("PREMIUM_REQUIRED")) {
					premiumMissing = true;
					notice = "Playing from Glint needs Spotify Premium. Play/pause still works through the Spotify app.";
				} else if (code == 404 && reason.contains("NO_ACTIVE_DEVICE")) {
					notice = "Open Spotify on a device first, or pick one under Devices.";
				} else if (code == 429) {
					notice = "Spotify asked Glint to slow down for a moment.";
					long wait = res.headers().firstValueAsLong("Retry-After").orElse(5L);
					// Pushes lastPoll into the future, so the poller waits Retry-After plus
					// pollEvery. For example, Retry-After 5 at pollEvery 3000 gives about 8 s.
					// Without the header, Retry-After counts as 5 s. Only polling is delayed, not presses.
					lastPoll = System.currentTimeMillis() + wait * 1000L;
				} else if (code == 403 && reason.contains("user may not be registered")) {
					notice = "Add your Spotify account under User Management in your Spotify app (development apps allow 5 people).";
				}
				// Other failures are only logged at debug level.
				SelneFenBoost.LOG.debug("Spotify {} {} -> {} {}", method, path, code, reason);
				return null;
			} catch (IOException | InterruptedException | RuntimeException e) {
				// Network errors and timeouts return null without a notice.
				return null;
			}
		}
		return null;
	}

	/**
	 * Runs api() on the IO pool; since api() handles its own errors, a failed request completes
	 * the future with null.
	 */
	private static CompletableFuture<JsonElement> async(String method, String path, JsonObject body) {
		return CompletableFuture.supplyAsync(() -> api(method, path, body), IO);
	}

	//
	// Polling
	//

	private static synchronized void startPolling() {
		// The isAlive check inside a synchronized method keeps a single poller. The loop wakes
		// every 250 ms and polls once pollEvery has passed since lastPoll; after() and the 429
		// handling steer it by moving lastPoll.
		if (poller != null && poller.isAlive()) return;
		poller = new Thread(() -> {
			while (!refreshToken.isEmpty()) {
				long now = System.currentTimeMillis();
				if (now - lastPoll >= pollEvery) {
					lastPoll = now;
					poll();
				}
				try { Thread.sleep(250); } catch (InterruptedException e) { return; }
			}
		}, "Glint Spotify poll");
		poller.setDaemon(true);
		poller.start();
	}

	private static void poll() {
		// A null reply (failure) leaves the current state untouched; a 204 with nothing playing,
		// or no item, clears it below.
		JsonElement e = api("GET", "/me/player?additional_types=episode", null);
		if (e == null) return;
		if (e.isJsonNull() || !e.isJsonObject() || !e.getAsJsonObject().has("item")
				|| e.getAsJsonObject().get("item").isJsonNull()) {
			state = MusicState.EMPTY;
			return;
		}
		// A press may have just updated the display by hand; trust that over
		// a poll that could still describe the moments before it landed.
		if (System.currentTimeMillis() < holdUntil) return;

		JsonObject o = e.getAsJsonObject();
		JsonObject item = o.getAsJsonObject("item");
		// A missing device becomes an empty object, so str() yields "" for its name.
		JsonObject device = o.has("device") && o.get("device").isJsonObject()
				? o.getAsJsonObject("device") : new JsonObject();

		String title = str(item, "name");
		String uri = str(item, "uri");
		String artist = artists(item), album = "", image = "";
		// Tracks carry an album; episodes carry a show, whose name stands in for the artist.
		if (item.has("album") && item.get("album").isJsonObject()) {
			JsonObject al = item.getAsJsonObject("album");
			album = str(al, "name");
			image = bestImage(al.getAsJsonArray("images"), 300);
		} else if (item.has("show") && item.get("show").isJsonObject()) {
			JsonObject sh = item.getAsJsonObject("show");
			artist = str(sh, "name");
			image = bestImage(sh.getAsJsonArray("images"), 300);
		}

		// What the player currently disallows.
		JsonObject dis = o.has("actions") && o.getAsJsonObject("actions").has("disallows")
				? o.getAsJsonObject("actions").getAsJsonObject("disallows") : new JsonObject();
		// A key present under disallows means that action is currently not allowed.
		boolean canSkip = !dis.has("skipping_next");
		boolean canPrev = !dis.has("skipping_prev");
		boolean canSeek = !dis.has("seeking");

		String repeat = str(o, "repeat_state");
		// -1 means no volume control: the percent is null or the device says it doesn't support
		// volume. Otherwise, for example, 65 becomes 0.65.
		float volume = device.has("volume_percent") && !device.get("volume_percent").isJsonNull()
				&& (!device.has("supports_volume") || device.get("supports_volume").getAsBoolean())
						? device.get("volume_percent").getAsInt() / 100f : -1f;
		String deviceName = str(device, "name");
		contextUri = o.has("context") && o.get("context").isJsonObject()
				? str(o.getAsJsonObject("context"), "uri") : "";

		long progress = o.has("progress_ms") && !o.get("progress_ms").isJsonNull()
				? o.get("progress_ms").getAsLong() : 0L;

		// A new item resets liked and lastLikedCheck, so the saved-check below runs for it on this
		// same poll.
		if (!uri.equals(trackUri)) {
			trackUri = uri;
			lastLikedCheck = 0L;
			liked = false;
		}
		coverUrl = image;
		// repeat_state maps "context" to 1, "track" to 2 and anything else to 0, the same
		// numbering repeat() cycles through.
		state = new MusicState(true, SOURCE_ID, deviceName.isEmpty() ? "Spotify" : "Spotify · " + deviceName,
				title, artist, album, o.get("is_playing").getAsBoolean(), progress, System.currentTimeMillis(),
				item.has("duration_ms") ? item.get("duration_ms").getAsLong() : 0L,
				canSkip, canPrev, canSeek, true, true, true,
				o.has("shuffle_state") && o.get("shuffle_state").getAsBoolean(),
				repeat.equals("context") ? 1 : repeat.equals("track") ? 2 : 0, volume, "sp:" + uri, List.of(), "");

		// Check whether this track is saved, at most every 30 seconds.
		if (uri.startsWith("spotify:track:") && System.currentTimeMillis() - lastLikedCheck > 30_000L) {
			// Stamped before the request, so a failed check also waits 30 s before trying again.
			lastLikedCheck = System.currentTimeMillis();
			JsonElement c = api("GET", "/me/library/contains?uris=" + enc(uri), null);
			if (c != null && c.isJsonArray() && !c.getAsJsonArray().isEmpty()) {
				liked = c.getAsJsonArray().get(0).getAsBoolean();
			}
		}
	}

	/** Apply a press to the display right away, then check reality shortly after. */
	private static void optimistic(MusicState s) {
		// Shows the press at once and holds it for 1.5 s against polls that started before it
		// landed.
		state = s;
		holdUntil = System.currentTimeMillis() + 1500L; // grace before the next poll may change it
	}

	/**
	 * When the request finishes, it runs onFail on null, drops the hold and sets lastPoll so the
	 * next poll fires 400 ms later. With pollEvery 3000, lastPoll becomes now − 2600, and 400 ms
	 * later the gap reaches 3000.
	 */
	private static void after(CompletableFuture<JsonElement> f, Runnable onFail) {
		f.thenAccept(r -> {
			if (r == null && onFail != null) onFail.run();
			holdUntil = 0L;
			lastPoll = System.currentTimeMillis() - pollEvery + 400L; // confirm soon, not instantly
		});
	}

	//
	// Controls (all fire-and-forget; the result arrives with the next poll)
	//

	public static void toggle(Runnable onFail) {
		// Reads the state before the optimistic flip, so a playing track sends pause and a paused
		// one sends play.
		MusicState s = state;
		optimistic(s.withPlaying(!s.playing()));
		after(async("PUT", s.playing() ? "/me/player/pause" : "/me/player/play", null), onFail);
	}

	/**
	 * No optimistic change here, because the next or previous track isn't known until the poll.
	 */
	public static void next(Runnable onFail) { after(async("POST", "/me/player/next", null), onFail); }
	public static void previous(Runnable onFail) { after(async("POST", "/me/player/previous", null), onFail); }

	public static void seek(long ms) {
		optimistic(state.withPosition(ms));
		// The request clamps a negative position to 0.
		after(async("PUT", "/me/player/seek?position_ms=" + Math.max(0, ms), null), null);
	}

	public static void volume(float v) {
		// Clamped to 0–1, then turned into a whole percent; for example 1.3 sends 100 and 0.5
		// sends 50.
		v = Math.max(0f, Math.min(1f, v));
		int p = Math.round(v * 100);
		optimistic(state.withVolume(p / 100f));
		after(async("PUT", "/me/player/volume?volume_percent=" + p, null), null);
	}

	public static void shuffle() {
		MusicState s = state;
		optimistic(s.withShuffleRepeat(!s.shuffle(), s.repeat()));
		// Sends the negation of the shuffle value read before the flip.
		after(async("PUT", "/me/player/shuffle?state=" + !s.shuffle(), null), null);
	}

	public static void repeat() {
		MusicState s = state;
		// Cycles off → context → track → off, i.e. 0 → 1 → 2 → 0.
		int r = (s.repeat() + 1) % 3;
		optimistic(s.withShuffleRepeat(s.shuffle(), r));
		after(async("PUT", "/me/player/repeat?state="
				+ (r == 1 ? "context" : r == 2 ? "track" : "off"), null), null);
	}

	/**
	 * Only tracks can be liked. The flag flips at once, and the check stamp keeps poll() from
	 * overwriting it for 30 s; a failed request flips it back. The URI goes both in the query and
	 * the body.
	 */
	public static void like() {
		String uri = trackUri;
		if (!uri.startsWith("spotify:track:")) return;
		boolean now = !liked;
		liked = now;
		lastLikedCheck = System.currentTimeMillis();
		JsonObject body = new JsonObject();
		JsonArray arr = new JsonArray();
		arr.add(uri);
		body.add("uris", arr);
		async(now ? "PUT" : "DELETE", "/me/library?uris=" + enc(uri), body)
				.thenAccept(r -> { if (r == null) liked = !now; });
	}

	/**
	 * Start something. A track inside a list plays the whole list from that
	 * point, so skipping works and the queue behaves as the person expects.
	 */
	public static void play(String uri, List<String> trackList, int index) {
		JsonObject body = new JsonObject();
		if (uri.startsWith("spotify:track:") || uri.startsWith("spotify:episode:")) {
			JsonArray arr = new JsonArray();
			if (trackList == null || trackList.isEmpty()) {
				arr.add(uri);
			} else {
				for (String t : trackList) arr.add(t);
			}
			body.add("uris", arr);
			if (trackList != null && !trackList.isEmpty()) {
				JsonObject off = new JsonObject();
				off.addProperty("position", Math.max(0, index));
				body.add("offset", off);
			}
		} else {
			// An album, playlist or show plays as a context.
			body.addProperty("context_uri", uri);
		}
		after(async("PUT", "/me/player/play", body), null);
	}

	/**
	 * On success the notice says so; on failure it is left as is, which keeps any explanation
	 * api() set.
	 */
	public static void queue(String uri) {
		async("POST", "/me/player/queue?uri=" + enc(uri), null)
				.thenAccept(r -> notice = r == null ? notice : "Added to your queue.");
	}

	public static void transfer(String deviceId) {
		JsonObject b = new JsonObject();
		JsonArray a = new JsonArray();
		a.add(deviceId);
		b.add("device_ids", a);
		// Asks Spotify to start playing on the new device right away.
		b.addProperty("play", true);
		after(async("PUT", "/me/player", b), null);
	}

	//
	// Library reads, fetched on demand by the menu
	//

	public static CompletableFuture<List<Item>> queueList() {
		// Keeps at most 30 upcoming items and skips entries track() rejects.
		return async("GET", "/me/player/queue", null).thenApply(e -> {
			List<Item> out = new ArrayList<>();
			if (e == null || !e.isJsonObject()) return out;
			if (e.getAsJsonObject().has("queue")) {
				for (JsonElement q : e.getAsJsonObject().getAsJsonArray("queue")) {
					Item t = track(q);
					if (t != null) out.add(t);
					if (out.size() >= 30) break;
				}
			}
			return out;
		});
	}

	public static CompletableFuture<List<Item>> playlists() {
		return async("GET", "/me/playlists?limit=50", null).thenApply(e -> {
			List<Item> out = new ArrayList<>();
			if (e == null || !e.isJsonObject()) return out;
			// The "Liked Songs" entry is added only when the playlist request succeeded.
			out.add(new Item("liked", "Liked Songs", "Your library", "", 0));
			for (JsonElement p : e.getAsJsonObject().getAsJsonArray("items")) {
				if (!p.isJsonObject()) continue;
				JsonObject o = p.getAsJsonObject();
				String owner = o.has("owner") && o.get("owner").isJsonObject()
						? str(o.getAsJsonObject("owner"), "display_name") : "";
				out.add(new Item(str(o, "uri"), str(o, "name"),
						owner.isEmpty() ? "Playlist" : "by " + owner, bestImage(o.getAsJsonArray("images"), 64), 0));
			}
			return out;
		});
	}

	public static CompletableFuture<List<Item>> likedSongs() {
		// Only the first 50 saved tracks; each list entry wraps its track under "track".
		return async("GET", "/me/tracks?limit=50", null).thenApply(e -> {
			List<Item> out = new ArrayList<>();
			if (e == null || !e.isJsonObject()) return out;
			for (JsonElement it : e.getAsJsonObject().getAsJsonArray("items")) {
				if (it.isJsonObject() && it.getAsJsonObject().has("track")) {
					Item t = track(it.getAsJsonObject().get("track"));
					if (t != null) out.add(t);
				}
			}
			return out;
		});
	}

	public static CompletableFuture<List<Item>> search(String q) {
		// Tracks come first, then playlists, up to 10 of each; non-object playlist entries are
		// skipped.
		return async("GET", "/search?type=track,playlist&limit=10&q=" + enc(q), null).thenApply(e -> {
			List<Item> out = new ArrayList<>();
			if (e == null || !e.isJsonObject()) return out;
			JsonObject o = e.getAsJsonObject();
			if (o.has("tracks")) for (JsonElement t : o.getAsJsonObject("tracks").getAsJsonArray("items")) {
				Item i = track(t); if (i != null) out.add(i);
			}
			if (o.has("playlists")) for (JsonElement p : o.getAsJsonObject("playlists").getAsJsonArray("items")) {
				if (!p.isJsonObject()) continue;
				JsonObject po = p.getAsJsonObject();
				out.add(new Item(str(po, "uri"), str(po, "name"), "Playlist", bestImage(po.getAsJsonArray("images"), 64), 0));
			}
			return out;
		});
	}

	public static CompletableFuture<List<Device>> devices() {
		return async("GET", "/me/player/devices", null).thenApply(e -> {
			List<Device> out = new ArrayList<>();
			if (e == null || !e.isJsonObject()) return out;
			for (JsonElement d : e.getAsJsonObject().getAsJsonArray("devices")) {
				JsonObject o = d.getAsJsonObject();
				out.add(new Device(str(o, "id"), str(o, "name"), str(o, "type"),
						o.has("is_active") && o.get("is_active").getAsBoolean(),
						o.has("volume_percent") && !o.get("volume_percent").isJsonNull()
								? o.get("volume_percent").getAsInt() : -1));
			}
			return out;
		});
	}

	//
	// JSON helpers
	//

	private static Item track(JsonElement e) {
		// Returns null for a missing or non-object element. The image comes from the album for
		// tracks, else from the item's own images, as for episodes.
		if (e == null || !e.isJsonObject()) return null;
		JsonObject o = e.getAsJsonObject();
		String image = o.has("album") && o.get("album").isJsonObject()
				? bestImage(o.getAsJsonObject("album").getAsJsonArray("images"), 64)
				: o.has("images") ? bestImage(o.getAsJsonArray("images"), 64) : "";
		return new Item(str(o, "uri"), str(o, "name"), artists(o), image,
				o.has("duration_ms") ? o.get("duration_ms").getAsLong() : 0L);
	}

	private static String artists(JsonObject item) {
		// Names are joined with ", ", and "" is returned when there is no artists array.
		if (!item.has("artists") || !item.get("artists").isJsonArray()) return "";
		List<String> names = new ArrayList<>();
		for (JsonElement a : item.getAsJsonArray("artists")) {
			if (a.isJsonObject()) names.add(str(a.getAsJsonObject(), "name"));
		}
		return String.join(", ", names);
	}

	/** The smallest image at least {@code want} wide, else the last one listed. */
	private static String bestImage(JsonArray images, int want) {
		// Widths 640, 300, 64 with want 300 give the 300 image; with want 700 none qualify, so the
		// last listed (64) is used. A missing width counts as 640.
		if (images == null || images.isEmpty()) return "";
		String best = ""; int bestW = Integer.MAX_VALUE;
		for (JsonElement i : images) {
			if (!i.isJsonObject()) continue;
			JsonObject o = i.getAsJsonObject();
			int w = o.has("width") && !o.get("width").isJsonNull() ? o.get("width").getAsInt() : 640;
			if (w >= want && w < bestW) { bestW = w; best = str(o, "url"); }
		}
		return best.isEmpty() ? str(images.get(images.size() - 1).getAsJsonObject(), "url") : best;
	}

	private static String str(JsonObject o, String k) {
		// Gives "" for a missing, null, object or array value.
		return o != null && o.has(k) && !o.get(k).isJsonNull() && o.get(k).isJsonPrimitive()
				? o.get(k).getAsString() : "";
	}

	/**
	 * Form encoding: spaces become '+', and reserved characters are percent-escaped.
	 */
	private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }
	/**
	 * Base64url without '=' padding, the form PKCE uses for the verifier and challenge.
	 */
	private static String b64(byte[] b) { return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }

	private static Map<String, String> query(String raw) {
		Map<String, String> m = new HashMap<>();
		if (raw == null) return m;
		// Parts without '=' or with an empty name are skipped; for a repeated name the last value
		// wins.
		for (String part : raw.split("&")) {
			int i = part.indexOf('=');
			if (i > 0) m.put(URLDecoder.decode(part.substring(0, i), StandardCharsets.UTF_8),
					URLDecoder.decode(part.substring(i + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	/**
	 * Picks the launcher by OS name; if none can start, the link is put into the notice so the
	 * person can open it by hand.
	 */
	public static void openBrowser(String url) {
		String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		try {
			if (os.contains("win")) new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", url).start();
			else if (os.contains("mac")) new ProcessBuilder("open", url).start();
			else new ProcessBuilder("xdg-open", url).start();
		} catch (IOException e) {
			notice = "Couldn't open your browser. Visit " + url;
		}
	}

	private static synchronized void stopServer() {
		// stop(0) closes the server without waiting for open exchanges.
		if (server != null) { server.stop(0); server = null; }
	}

	/** Escapes text taken from the request before it goes into the page. */
	private static String html(String s) {
		// '&' is replaced first, so the entities added afterwards are not escaped a second time.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Inserts title and text unescaped, so callers must escape anything taken from the request, as
	 * the callback does with html().
	 */
	private static String page(String title, String text) {
		return "<!doctype html><meta charset=utf-8><title>Glint</title>"
				+ "<style>body{margin:0;height:100vh;display:grid;place-items:center;"
				+ "background:#0c0c0b;color:#edebe6;font:16px system-ui}div{text-align:center}"
				+ "h1{font-size:22px;margin:0 0 8px;color:#bfffa1}p{color:#b5b2aa;margin:0}</style>"
				+ "<div><h1>" + title + "</h1><p>" + text + "</p></div>";
	}
}
