// Stand-in for Spotify's accounts service and Web API, and LRCLIB: the made-up tracks, albums,
// playlists and lyrics the stand-in serves.
package standin.music;

import java.util.List;
import java.util.Locale;

final class Catalog {
    /** A track; {@code lrc} is its synced LRC text and {@code plain} its unsynced lyrics (null = LRCLIB has none). */
    record Track(String id, String name, String artist, String album, String albumId, int number, long dur,
                 String lrc, String plain) {
        String uri() { return "spotify:track:" + id; }
        String artistId() { return artist.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", ""); }
        String plainLyrics() { return lrc == null ? plain : lrc.replaceAll("(?m)^\\[[^]]*]\\h?", "").strip(); }
    }

    record Album(String id, String name, String artist, List<Track> tracks) {
        String uri() { return "spotify:album:" + id; }
    }

    record Playlist(String id, String name, String owner, List<Track> tracks) {
        String uri() { return "spotify:playlist:" + id; }
    }

    static final Track HARBOUR = new Track("nf1", "Harbour Lights", "The Lanterns", "Night Ferry", "nightferry", 1, 192_000, """
            [00:12.40] The harbour lights are counting down
            [00:18.90] One by one across the town
            [00:25.30] I kept a lantern in the rain
            [00:31.80] To find my way to you again
            [00:38.20]
            [00:52.60] Oh the tide pulls slow
            [00:57.10] And the ropes let go
            [01:03.50] Harbour lights, don't fade tonight
            [01:10.00] Hold the water still and bright
            [02:40.00] Harbour lights
            [02:50.00]
            """, null);
    static final Track PAPER = new Track("nf2", "Paper Moon Engine", "The Lanterns", "Night Ferry", "nightferry", 2, 168_000, """
            [00:08.00] Wind it up, the paper moon
            [00:13.50] Ticking out a borrowed tune
            [00:19.20] Cardboard stars on silver thread
            [00:24.80] Hanging just above your head
            [00:31.00] Turn the crank and let it climb
            [00:36.60] Paper moon, you're right on time
            [01:20.00] Paper moon, you're right on time
            [01:28.00]
            """, null);
    static final Track LAST_BOAT = new Track("nf3", "Last Boat Home", "The Lanterns", "Night Ferry", "nightferry", 3, 245_000, null, """
            Count the bells along the pier
            The last boat home is nearly here
            Keep your coat and keep your name
            The sea will never be the same""");
    static final Track ORCHARD = new Track("go1", "Orchard in Winter", "Mira Vale", "Glass Orchard", "glassorchard", 1, 210_000, """
            [00:15.00] Frost along the apple rows
            [00:21.40] Every branch a window glows
            [00:27.90] I walked here when the trees were green
            [00:34.30] Now they shine like what they've been
            [00:41.00] Glass orchard, hold the light
            [00:47.20] Keep the summer through the night
            [00:53.50]
            [01:30.00] Glass orchard, hold the light
            """, null);
    static final Track SMALL_HOURS = new Track("go2", "Small Hours", "Mira Vale", "Glass Orchard", "glassorchard", 2, 175_000, null, null);
    static final Track KITES = new Track("go3", "Kites", "Mira Vale", "Glass Orchard", "glassorchard", 3, 221_000, """
            [00:10.00] Red kite, blue kite, over the hill
            [00:16.30] Tug of the string when the air goes still
            [00:22.70] Run with me down to the edge of the field
            [00:29.00] Let the whole sky be our shield
            [00:35.50] Higher, higher
            [00:39.80] Don't let go
            """, null);
    static final Track RIVER = new Track("sr1", "River Stones", "Copper Hollow", "Slow Rivers", "slowrivers", 1, 185_000, """
            [00:09.50] Skip a stone across the years
            [00:15.20] Count the rings until it clears
            [00:21.00] Copper water, slow and wide
            [00:26.80] Carry me to the other side
            [00:33.10]
            [00:45.00] River stones don't say a word
            [00:50.70] Still they keep what they have heard
            """, null);
    static final Track LANTERN_DANCE = new Track("sr2", "Lantern Dance", "Copper Hollow", "Slow Rivers", "slowrivers", 2, 157_000, null, null);

    static final List<Album> ALBUMS = List.of(
            new Album("nightferry", "Night Ferry", "The Lanterns", List.of(HARBOUR, PAPER, LAST_BOAT)),
            new Album("glassorchard", "Glass Orchard", "Mira Vale", List.of(ORCHARD, SMALL_HOURS, KITES)),
            new Album("slowrivers", "Slow Rivers", "Copper Hollow", List.of(RIVER, LANTERN_DANCE)));
    static final List<Track> TRACKS = ALBUMS.stream().flatMap(a -> a.tracks().stream()).toList();
    static final List<Playlist> PLAYLISTS = List.of(
            new Playlist("eveningmix", "Evening Mix", MusicService.USER, List.of(HARBOUR, ORCHARD, RIVER, PAPER)),
            new Playlist("quietsongs", "Quiet Songs", "Mira Vale", List.of(SMALL_HOURS, LAST_BOAT, LANTERN_DANCE, KITES)));

    private Catalog() {}

    static Track track(String uri) {
        return TRACKS.stream().filter(t -> t.uri().equals(uri)).findFirst().orElse(null);
    }

    /** The tracks of an album or playlist URI, or null. */
    static List<Track> context(String uri) {
        for (Album a : ALBUMS) if (a.uri().equals(uri)) return a.tracks();
        for (Playlist p : PLAYLISTS) if (p.uri().equals(uri)) return p.tracks();
        return null;
    }
}
