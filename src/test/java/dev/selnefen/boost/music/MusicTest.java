package dev.selnefen.boost.music;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.selnefen.boost.GameRun;
import dev.selnefen.boost.Probe;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.music.MusicService;

class MusicTest {

	private static final String USER = "dev.selnefen.boost.music.Spotify#user()";
	private static final String TITLE = "dev.selnefen.boost.music.Music#state().title()";
	private static final String LYRICS = "dev.selnefen.boost.music.Lyrics#status()";
	private static final String BAR = "dev.selnefen.boost.music.MusicOverlay#topBarVisible()";
	private static final String SAVED = "dev.selnefen.boost.config.BoostConfig#get().musicSavedGameVolume";

	/** Advanced, Set up, the Client ID field, Save & connect. */
	private static final List<String> CONNECT = List.of("world", "wait 20", "key N", "wait 5", "click 263 237", "wait 3",
			"click 488 207", "wait 3", "click 390 237", "type 0123456789abcdef0123456789abcdef", "click 476 237", "wait 60");

	/** The browser's part: follow the login link and its redirect back to the game. */
	private static Map<String, String> browser(Path dir) throws Exception {
		Path bin = Files.createDirectories(dir.resolve("bin"));
		Files.writeString(bin.resolve("xdg-open"), "#!/bin/sh\nexec curl -sfL \"$1\" -o /dev/null\n");
		Files.setPosixFilePermissions(bin.resolve("xdg-open"), PosixFilePermissions.fromString("rwxr-xr-x"));
		return Map.of("PATH", bin + File.pathSeparator + System.getenv("PATH"));
	}

	/** Connects the game in {@code game} to a fresh stand-in service, then plays {@code after}; returns what it printed. */
	private static String connectThen(Path dir, Path game, List<String> watches, List<String> after) throws Exception {
		MusicService service = MusicService.start(0);
		String base = "http://127.0.0.1:" + service.port();
		try {
			return GameRun.playWith(browser(dir), game, List.of("glint.spotify.accounts=" + base, "glint.spotify.api=" + base + "/v1",
					"glint.lrclib.url=" + base, Probe.watch(watches.toArray(String[]::new))),
					Stream.concat(CONNECT.stream(), after.stream()).toArray(String[]::new));
		} finally {
			service.stop();
		}
	}

	@Test
	void connectsOnTheScreenPlaysWithLyricsAndQuietsTheGame(@TempDir Path dir) throws Exception {
		Path game = Files.createDirectories(dir.resolve("game"));
		Files.writeString(game.resolve("options.txt"), "key_key.liteglowboost.music_toggle:key.keyboard.keypad.5\n");
		// After connecting, the card's play and next buttons; the bound play/pause key, then quiet long enough for the
		// game's music to come back.
		String out = connectThen(dir, game, List.of(USER, TITLE, LYRICS, BAR, SAVED), List.of("click 185 236.5", "wait 60",
				"click 202.5 236.5", "wait 40", "key ESCAPE", "key KEYPAD_5", "wait 140", "quit"));
		assertTrue(Probe.saw(out, USER, "Stand-in Listener"), out);
		assertTrue(Probe.saw(out, TITLE, "Harbour Lights") && Probe.saw(out, LYRICS, "SYNCED") && Probe.saw(out, BAR, true), out);
		// The title only changes when the stand-in's player has moved on.
		assertTrue(Probe.saw(out, TITLE, "Paper Moon Engine"), out);
		// Muted while it played (the volume saved), given back after the pause.
		int muted = out.indexOf("[PROBE] " + SAVED + "=1.0");
		assertTrue(muted > 0 && out.indexOf("[PROBE] " + SAVED + "=-1.0", muted) > 0, out);
	}

	@Test
	void connectsAgainAfterADisconnect(@TempDir Path dir) throws Exception {
		// After connecting, Advanced again, Disconnect and Connect.
		String out = connectThen(dir, Files.createDirectories(dir.resolve("game")), List.of(USER),
				List.of("click 263 237", "wait 3", "click 481.5 200", "wait 5", "click 486 207", "wait 60", "quit"));
		int first = out.indexOf("[PROBE] " + USER + "=Stand-in Listener");
		int gone = out.indexOf("[PROBE] " + USER + "=\n", first);
		assertTrue(first > 0 && gone > 0 && out.indexOf("[PROBE] " + USER + "=Stand-in Listener", gone) > 0, out);
	}

	/** Sky lyrics at 50% opacity: a word whose fade is due (a new line, or past the word cap) is no brighter than the others. */
	@Test
	void skyWordsStayAtTheirOpacityUntilTheyFade(@TempDir Path dir) throws Exception {
		Path game = Files.createDirectories(dir.resolve("game"));
		Files.createDirectories(game.resolve("config"));
		Files.writeString(game.resolve("config/liteglowboost.json"), "{\"firstRunDone\": true, \"lyricsStyle\": 2, \"skyOpacity\": 50}");
		// The card's play button, then the world alone, a frame every 2 ticks.
		List<String> lines = new ArrayList<>(List.of("click 185 236.5", "wait 5", "key ESCAPE"));
		for (int i = 0; i < 200; i++) lines.addAll(List.of("wait 2", "shot f" + i + ".png"));
		connectThen(dir, game, List.of(), lines);
		// Over the sky and ground the faces of words at 50% stay below red 190; at full opacity they reach 200 and more.
		int brightest = 0;
		for (int i = 0; i < 200; i++) {
			BufferedImage frame = ImageIO.read(game.resolve("f" + i + ".png").toFile());
			for (int y = 120; y < 600; y++) for (int x = 100; x < 1180; x++) brightest = Math.max(brightest, frame.getRGB(x, y) >> 16 & 255);
		}
		assertTrue(brightest > 150 && brightest < 190, "brightest red " + brightest);
	}
}
