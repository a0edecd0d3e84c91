package dev.selnefen.boost.music;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.selnefen.boost.SelneFenBoost;
import dev.selnefen.boost.config.BoostConfig;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lyrics for the current song from LRCLIB (the {@code glint.lrclib.url} system property, else the
 * public service). Only the song name, artist, album and length are sent. The request runs off
 * the client thread; the answer replaces the lines only while the same song is still followed.
 */
public final class Lyrics {

	public enum Status { SYNCED, PLAIN, LOADING, OFF, NONE }

	/** One synced line; an empty text marks a gap where nothing is sung. */
	public record Line(long ms, String text) {}

	private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();
	/** One [mm:ss], [mm:ss.xx] or [mm:ss.xxx] stamp; a line may start with several. */
	private static final Pattern STAMP = Pattern.compile("\\[(\\d+):(\\d+)(?:[.:](\\d{1,3}))?]");

	/** The song being followed (what was sent), written only on the client thread. */
	private static String key = "";
	private static long dur;
	private static volatile Status status = Status.NONE;
	private static volatile List<Line> lines = List.of();

	private Lyrics() {}

	/** Follows the song in {@code s}, starting a lookup when it changes. Nothing is sent while lyrics are off. */
	public static void track(MusicState s) {
		if (!BoostConfig.get().lyrics) return;
		String k = s.hasSong() ? s.title() + "\n" + s.artist() + "\n" + s.album() + "\n" + s.dur() / 1000 : "";
		synchronized (Lyrics.class) {
			if (k.equals(key)) return;
			key = k;
			dur = s.dur();
			lines = List.of();
			status = k.isEmpty() ? Status.NONE : Status.LOADING;
		}
		if (k.isEmpty()) return;
		String q = "track_name=" + enc(s.title()) + "&artist_name=" + enc(s.artist())
				+ (s.album().isEmpty() ? "" : "&album_name=" + enc(s.album()))
				+ (s.dur() > 0 ? "&duration=" + Math.round(s.dur() / 1000.0) : "");
		HttpRequest req = HttpRequest.newBuilder(URI.create(System.getProperty("glint.lrclib.url", "https://lrclib.net") + "/api/get?" + q))
				.timeout(Duration.ofSeconds(10)).build();
		HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).whenComplete((res, err) -> {
			List<Line> found = List.of();
			boolean plain = false;
			if (res != null && res.statusCode() == 200) {
				try {
					JsonObject o = JsonParser.parseString(res.body()).getAsJsonObject();
					found = parse(str(o, "syncedLyrics"));
					plain = !str(o, "plainLyrics").isBlank();
				} catch (RuntimeException e) {
					SelneFenBoost.LOG.debug("LRCLIB answer unreadable: {}", e.toString());
				}
			}
			synchronized (Lyrics.class) {
				// A song change while this was on its way leaves the newer lookup in charge.
				if (!k.equals(key)) return;
				lines = found;
				status = !found.isEmpty() ? Status.SYNCED : plain ? Status.PLAIN : Status.NONE;
			}
		});
	}

	public static Status status() { return BoostConfig.get().lyrics ? status : Status.OFF; }

	public static boolean synced() { return status() == Status.SYNCED; }

	/** The synced lines, in time order; empty unless {@link #synced()}. */
	public static List<Line> lines() { return lines; }

	/**
	 * The line sung at {@code positionMs}, or -1 before the first line and in gaps. A positive
	 * {@code lyricsOffsetMs} shows lines earlier, as an LRC offset does.
	 */
	public static int index(long positionMs) {
		List<Line> l = lines;
		long t = positionMs + BoostConfig.get().lyricsOffsetMs;
		int lo = 0, hi = l.size() - 1, at = -1;
		while (lo <= hi) {
			int mid = (lo + hi) >>> 1;
			if (l.get(mid).ms() <= t) { at = mid; lo = mid + 1; } else hi = mid - 1;
		}
		return at >= 0 && !l.get(at).text().isBlank() ? at : -1;
	}

	/** How far through line {@code index} the song is, 0..1, until the next line or the song's end. */
	public static float lineProgress(long positionMs, int index) {
		List<Line> l = lines;
		if (index < 0 || index >= l.size()) return 0f;
		long start = l.get(index).ms();
		long end = index + 1 < l.size() ? l.get(index + 1).ms() : dur;
		if (end <= start) return 1f;
		long t = positionMs + BoostConfig.get().lyricsOffsetMs;
		return Math.max(0f, Math.min(1f, (float) (t - start) / (end - start)));
	}

	/** Synced LRC text to lines in time order; lines without a time stamp (tags, plain text) are left out. */
	static List<Line> parse(String lrc) {
		List<Line> out = new ArrayList<>();
		for (String raw : lrc.split("\r?\n")) {
			Matcher m = STAMP.matcher(raw);
			List<Long> times = new ArrayList<>();
			int end = 0;
			while (m.find() && m.start() == end) {
				String f = m.group(3) == null ? "0" : m.group(3);
				// The fraction is read as written: .5 is 500 ms, .05 is 50 ms, .050 is 50 ms.
				long frac = Long.parseLong(f) * (f.length() == 1 ? 100 : f.length() == 2 ? 10 : 1);
				times.add(Long.parseLong(m.group(1)) * 60_000L + Long.parseLong(m.group(2)) * 1000L + frac);
				end = m.end();
			}
			String text = raw.substring(end).trim();
			for (long t : times) out.add(new Line(t, text));
		}
		out.sort((a, b) -> Long.compare(a.ms(), b.ms()));
		// Blank lines only mark gaps; without any sung line there is nothing to sync.
		return out.stream().anyMatch(x -> !x.text().isBlank()) ? List.copyOf(out) : List.of();
	}

	private static String str(JsonObject o, String k) {
		return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
	}

	private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }
}
