package dev.selnefen.boost.music;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.selnefen.boost.GameRun;
import dev.selnefen.boost.Probe;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.music.MusicService;

class MusicTest {

	private static final String USER = "dev.selnefen.boost.music.Spotify#user()";
	private static final String TITLE = "dev.selnefen.boost.music.Music#state().title()";
	private static final String LYRICS = "dev.selnefen.boost.music.Lyrics#status()";
	private static final String BAR = "dev.selnefen.boost.music.MusicOverlay#topBarVisible()";
	private static final String SAVED = "dev.selnefen.boost.config.BoostConfig#get().musicSavedGameVolume";

	/** The browser's part: follow the login link and its redirect back to the game. */
	private static Map<String, String> browser(Path dir) throws Exception {
		Path bin = Files.createDirectories(dir.resolve("bin"));
		Files.writeString(bin.resolve("xdg-open"), "#!/bin/sh\nexec curl -sfL \"$1\" -o /dev/null\n");
		Files.setPosixFilePermissions(bin.resolve("xdg-open"), PosixFilePermissions.fromString("rwxr-xr-x"));
		return Map.of("PATH", bin + File.pathSeparator + System.getenv("PATH"));
	}

	@Test
	void connectsOnTheScreenPlaysWithLyricsAndQuietsTheGame(@TempDir Path dir) throws Exception {
		Map<String, String> env = browser(dir);
		Path game = dir.resolve("game");
		Files.createDirectories(game);
		Files.writeString(game.resolve("options.txt"), "key_key.liteglowboost.music_toggle:key.keyboard.keypad.5\n");
		MusicService service = MusicService.start(0);
		String base = "http://127.0.0.1:" + service.port();
		try {
			String out = GameRun.playWith(env, game,
					List.of("glint.spotify.accounts=" + base, "glint.spotify.api=" + base + "/v1", "glint.lrclib.url=" + base,
							Probe.watch(USER, TITLE, LYRICS, BAR, SAVED)),
					// Advanced, Set up, the Client ID field, Save & connect; then the card's play and next buttons.
					"world", "wait 20", "key N", "wait 5", "click 263 237", "wait 3", "click 488 207", "wait 3", "click 390 237",
					"type 0123456789abcdef0123456789abcdef", "click 476 237", "wait 60",
					"click 185 236.5", "wait 60", "click 202.5 236.5", "wait 40",
					// The bound play/pause key, then quiet long enough for the game's music to come back.
					"key ESCAPE", "key KEYPAD_5", "wait 140", "quit");
			assertTrue(Probe.saw(out, USER, "Stand-in Listener"), out);
			assertTrue(Probe.saw(out, TITLE, "Harbour Lights") && Probe.saw(out, LYRICS, "SYNCED") && Probe.saw(out, BAR, true), out);
			// The title only changes when the stand-in's player has moved on.
			assertTrue(Probe.saw(out, TITLE, "Paper Moon Engine"), out);
			// Muted while it played (the volume saved), given back after the pause.
			int muted = out.indexOf("[PROBE] " + SAVED + "=1.0");
			assertTrue(muted > 0 && out.indexOf("[PROBE] " + SAVED + "=-1.0", muted) > 0, out);
		} finally {
			service.stop();
		}
	}

	@Test
	void connectsAgainAfterADisconnect(@TempDir Path dir) throws Exception {
		Map<String, String> env = browser(dir);
		Path game = Files.createDirectories(dir.resolve("game"));
		MusicService service = MusicService.start(0);
		String base = "http://127.0.0.1:" + service.port();
		try {
			// Advanced, Set up, the Client ID field, Save & connect; then Advanced again, Disconnect and Connect.
			String out = GameRun.playWith(env, game,
					List.of("glint.spotify.accounts=" + base, "glint.spotify.api=" + base + "/v1", Probe.watch(USER)),
					"world", "wait 20", "key N", "wait 5", "click 263 237", "wait 3", "click 488 207", "wait 3", "click 390 237",
					"type 0123456789abcdef0123456789abcdef", "click 476 237", "wait 60", "click 263 237", "wait 3",
					"click 481.5 200", "wait 5", "click 486 207", "wait 60", "quit");
			int first = out.indexOf("[PROBE] " + USER + "=Stand-in Listener");
			int gone = out.indexOf("[PROBE] " + USER + "=\n", first);
			assertTrue(first > 0 && gone > 0 && out.indexOf("[PROBE] " + USER + "=Stand-in Listener", gone) > 0, out);
		} finally {
			service.stop();
		}
	}
}
