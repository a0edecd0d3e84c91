/*
 * Immutable snapshot of one media session's now-playing state. Playback position is stored as a
 * reading `pos` taken at wall-clock time `at`, so `positionNow` can extrapolate it on demand
 * instead of being refreshed. The `with*` methods return changed copies, and `time` formats
 * durations for display.
 */
package dev.selnefen.boost.music;

import java.util.List;
import java.util.Locale;

/** Normalized snapshot of the system now-playing. */
public record MusicState(
    boolean active,
    String id,
    String app,
    String title,
    String artist,
    String album,
    boolean playing,
    long pos,           // position (ms) at `at`
    long at,            // System.currentTimeMillis() when pos was read
    long dur,
    boolean canNext,
    boolean canPrev,
    boolean canSeek,
    boolean canToggle,
    boolean canShuffle,
    boolean canRepeat,
    boolean shuffle,
    int repeat,
    float volume,
    String artKey,
    List<Source> sessions,
    String selected
) {
    /** One media session. */
    public record Source(String id, String name, boolean playing) { }

    /**
     * Because `active` is false, `hasSong` returns false for this value.
     */
    public static final MusicState EMPTY = new MusicState(false, "", "", "", "", "",
            false, 0, 0, 0, false, false, false, false, false, false, false, 0, -1, "", List.of(), "");

    /** Estimated current position, interpolated while playing and clamped to the duration. */
    public long positionNow() {
        // While playing, adds the wall-clock time elapsed since the reading, with negative elapsed
        // time treated as zero; e.g. pos 10000 read 2000 ms ago gives 12000.
        long p = playing ? pos + Math.max(0, System.currentTimeMillis() - at) : pos;
        // A duration of zero or less counts as unknown, so the result is only floored at 0 rather
        // than clamped to the track length.
        return dur > 0 ? Math.max(0, Math.min(dur, p)) : Math.max(0, p);
    }

    public float progress() {
        // Returns 0 when the duration is unknown, which avoids dividing by zero; 30000 of 120000
        // gives 0.25.
        return dur > 0 ? (float) positionNow() / dur : 0f;
    }

    public boolean hasSong() {
        return active && !title.isEmpty();
    }

    /** Copy with play/pause set, position re-anchored so interpolation doesn't jump. */
    public MusicState withPlaying(boolean value) {
        long now = System.currentTimeMillis();
        // Freezing the interpolated position before the flag changes keeps a pause at the point
        // actually reached, not at the stale `pos`.
        return new MusicState(active, id, app, title, artist, album, value,
                positionNow(), now, dur, canNext, canPrev, canSeek,
                canToggle, canShuffle, canRepeat, shuffle, repeat, volume, artKey, sessions, selected);
    }

    public MusicState withPosition(long ms) {
        // Re-anchors at the current time so interpolation restarts from `ms`; the value is not
        // clamped here, but `positionNow` clamps it on read.
        return new MusicState(active, id, app, title, artist, album, playing,
                ms, System.currentTimeMillis(), dur, canNext, canPrev, canSeek,
                canToggle, canShuffle, canRepeat, shuffle, repeat, volume, artKey, sessions, selected);
    }

    public MusicState withVolume(float v) {
        // Keeps `pos` and `at` as they are, so the position carries on interpolating unchanged.
        return new MusicState(active, id, app, title, artist, album, playing,
                pos, at, dur, canNext, canPrev, canSeek, canToggle,
                canShuffle, canRepeat, shuffle, repeat, v, artKey, sessions, selected);
    }

    public MusicState withShuffleRepeat(boolean s, int r) {
        return new MusicState(active, id, app, title, artist, album, playing,
                pos, at, dur, canNext, canPrev, canSeek, canToggle,
                canShuffle, canRepeat, s, r, volume, artKey, sessions, selected);
    }

    /** Formats milliseconds as m:ss, or h:mm:ss from one hour up. */
    public static String time(long ms) {
        // Negative input shows as 0:00; 3725000 ms is 3725 s, which formats as 1:02:05.
        long s = Math.max(0, ms / 1000);
        return s >= 3600
                ? String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }
}
