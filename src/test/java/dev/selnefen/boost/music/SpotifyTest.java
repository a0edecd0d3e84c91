package dev.selnefen.boost.music;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.selnefen.boost.config.BoostConfig;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.fabricmc.loader.impl.FabricLoaderImpl;

import standin.music.MusicService;

class SpotifyTest {

	private static void await(BooleanSupplier done, String what) throws InterruptedException {
		// Waits up to 400 × 25 ms, about 10 s, then checks once more, so a timeout fails with a
		// message naming the step.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) Thread.sleep(25);
		assertTrue(done.getAsBoolean(), what);
	}

	@Test
	void connectsPlaysAndRefreshesAnExpiredToken(@TempDir Path game) throws Exception {
		// The saved login goes to the game folder's config, here a scratch folder.
		Path oldGame = FabricLoaderImpl.INSTANCE.getGameDir();
		// Swapped so that the saved login is written under the temp folder; the old game folder is
		// put back in finally.
		FabricLoaderImpl.INSTANCE.setGameDir(game);
		MusicService service = MusicService.start(0);
		String base = "http://127.0.0.1:" + service.port();
		System.setProperty("glint.spotify.accounts", base);
		System.setProperty("glint.spotify.api", base + "/v1");
		BoostConfig.get().spotifyClientId = "0123456789abcdef0123456789abcdef";
		try {
			Spotify.connect();
			// No browser opens here, so the mod shows the login link instead; following it is the login.
			String notice = Spotify.notice();
			assertTrue(notice.contains("Visit "), notice);
			HttpResponse<String> page = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
					.send(HttpRequest.newBuilder(URI.create(notice.substring(notice.indexOf("Visit ") + 6))).build(),
							HttpResponse.BodyHandlers.ofString());
			assertTrue(page.body().contains("Spotify is connected"), page.body());
			await(() -> Spotify.user().equals("Stand-in Listener"), "signed in");
			assertTrue(Spotify.connected());

			Spotify.play("spotify:album:glassorchard", null, 0);
			await(() -> Spotify.state().title().equals("Orchard in Winter") && Spotify.state().playing(), "playing the album");

			// The expired token is refused once, refreshed, and the command sent again.
			service.expireTokens();
			// Only succeeds if the refused request is retried after a token refresh; the await
			// below checks the title moved on.
			Spotify.next(null);
			await(() -> Spotify.state().title().equals("Small Hours"), "skipped after a refresh");
		} finally {
			Spotify.disconnect();
			BoostConfig.get().spotifyClientId = "";
			service.stop();
			FabricLoaderImpl.INSTANCE.setGameDir(oldGame);
			System.clearProperty("glint.spotify.accounts");
			System.clearProperty("glint.spotify.api");
		}
	}
}
