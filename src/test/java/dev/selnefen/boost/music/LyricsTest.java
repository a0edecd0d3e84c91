package dev.selnefen.boost.music;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.selnefen.boost.config.BoostConfig;
import dev.selnefen.boost.music.Lyrics.Line;
import dev.selnefen.boost.music.Lyrics.Status;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.music.MusicService;

class LyricsTest {

	private static MusicService service;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the service take any free port, which port() reads back.
		service = MusicService.start(0);
		System.setProperty("glint.lrclib.url", "http://127.0.0.1:" + service.port());
	}

	@AfterAll
	static void stop() {
		service.stop();
		System.clearProperty("glint.lrclib.url");
	}

	private static void follow(String title, String artist, String album, long dur) throws InterruptedException {
		Lyrics.track(new MusicState(true, "test", "Test", title, artist, album, true, 0, System.currentTimeMillis(), dur,
				true, true, true, true, true, true, false, 0, -1, "", List.of(), ""));
		// Polls at most 200 times, 25 ms apart, so about 5 s; if loading never ends, the
		// assertions that follow fail instead of hanging.
		for (int i = 0; i < 200 && Lyrics.status() == Status.LOADING; i++) Thread.sleep(25);
	}

	private static void harbourLights() throws InterruptedException {
		follow("Harbour Lights", "The Lanterns", "Night Ferry", 192_000);
	}

	@Test
	void followsTheSongAndShowsItsSyncedLines() throws InterruptedException {
		harbourLights();
		assertEquals(Status.SYNCED, Lyrics.status());
		// 13 s lies inside the first line, which starts at 12.4 s.
		assertEquals("The harbour lights are counting down", Lyrics.lines().get(Lyrics.index(13_000)).text());
	}

	@Test
	void plainOnlyOrMissingLyricsAreNotSynced() throws InterruptedException {
		follow("Last Boat Home", "The Lanterns", "Night Ferry", 245_000);
		assertEquals(Status.PLAIN, Lyrics.status());
		assertTrue(Lyrics.lines().isEmpty());
		follow("Small Hours", "Mira Vale", "Glass Orchard", 175_000);
		assertEquals(Status.NONE, Lyrics.status());
	}

	@Test
	void readsEveryStampFormInTimeOrder() {
		// Stamps come out sorted by time, and a line with two stamps gives one Line per stamp.
		// ".5", ".05" and ".050" read as fractions of a second, for 62 500, 1050 and 1050 ms.
		// Leading spaces and "\r" are trimmed, and the tag and the unstamped line are dropped.
		assertEquals(List.of(new Line(1050, "a"), new Line(1050, "c"), new Line(62_500, "b"), new Line(120_123, "c")),
				Lyrics.parse("[ar:Someone]\n[01:02.5]b\r\n[00:01.05] a\n[00:01.050][02:00.123] c\nno stamp\n"));
	}

	@Test
	void plainTextOrOnlyBlankLinesGiveNothingToSync() {
		assertEquals(List.of(), Lyrics.parse("Just words\nwith no times"));
		// A text whose stamped lines are all empty or only spaces parses to an empty list, just as
		// plain text does.
		assertEquals(List.of(), Lyrics.parse("[00:01.00]\n[00:05.00]   \n"));
	}

	@Test
	void noLineBeforeTheFirstOrInAGap() throws InterruptedException {
		harbourLights();
		// 12 399 ms is one millisecond before the first line at 12.4 s.
		assertEquals(-1, Lyrics.index(12_399));
		// A blank line at 38.2 s starts an instrumental gap until 52.6 s.
		assertEquals(-1, Lyrics.index(40_000));
	}

	@Test
	void positiveOffsetShowsLinesEarlier() throws InterruptedException {
		harbourLights();
		// lyricsOffsetMs is shared config, so the finally block resets it to keep later tests
		// unshifted.
		BoostConfig.get().lyricsOffsetMs = 1000;
		try {
			assertEquals(0, Lyrics.index(11_400));
			// Line 0 runs from 12.4 s to 18.9 s; 14.65 s plus the offset is halfway.
			assertEquals(0.5f, Lyrics.lineProgress(14_650, 0), 0.001f);
		} finally {
			BoostConfig.get().lyricsOffsetMs = 0;
		}
	}

	@Test
	void theLastLineRunsUntilTheSongEnds() throws InterruptedException {
		follow("Kites", "Mira Vale", "Glass Orchard", 221_000);
		int last = Lyrics.lines().size() - 1;
		assertEquals(last, Lyrics.index(100_000));
		// The last line starts at 39.8 s and runs to the 221 s duration; the midpoint of 130 400
		// ms gives 0.5.
		assertEquals(0.5f, Lyrics.lineProgress((39_800 + 221_000) / 2, last), 0.001f);
	}
}
