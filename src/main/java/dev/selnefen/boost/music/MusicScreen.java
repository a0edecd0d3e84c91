/*
 * Runs the in-game music screen, a panel of settings sections plus a now-playing card and a
 * Spotify library list. The panel asks build(s) for each section's rows, and the rows read and
 * write BoostConfig through lambdas. drawCard and drawSection redraw every frame and register
 * click areas with add(...), and click() dispatches on those areas' kind codes. Library lists come
 * from load(), which runs asynchronous Spotify requests whose callbacks replace the volatile item
 * and device lists. Spotify.fast(true) in init() is paired with fast(false) in removed(), and the
 * static lastSection and tab carry over between openings.
 */
package dev.selnefen.boost.music;

import dev.selnefen.boost.SelneFenBoost;
import dev.selnefen.boost.config.BoostConfig;
import dev.selnefen.boost.hud.HudArrangeScreen;
import dev.selnefen.boost.hud.HudEditSession;
import dev.selnefen.boost.hud.HudIcons;
import dev.selnefen.boost.hud.HudLayout;
import dev.selnefen.boost.hud.HudModule;
import dev.selnefen.boost.hud.HudTheme;
import dev.selnefen.boost.hud.PerfHud;
import dev.selnefen.boost.ui.GlintPanel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class MusicScreen extends GlintPanel {
	/**
	 * A section's index is its number everywhere in this class: 6 is the custom Library section
	 * and 7 is Advanced. SUBTITLES and ICONS are indexed by the same number, so all three arrays
	 * must keep the same length and order.
	 */
	public static final String[] SECTIONS = { "Playing", "Lyrics", "Sky", "Style", "Display", "Controls", "Library", "Advanced" };
	private static final String[] SUBTITLES = { "What's on and quick switches", "How and where lyrics appear", "Giant lyrics floating in your world", "Colours, textures and lettering", "Top bar, widget and pop-up", "Every music key, set right here", "Your Spotify queue, playlists and more", "Which app, and the optional Spotify account" };
	/**
	 * Each entry is returned unchanged by icon(s), so the order must match SECTIONS; the inline
	 * entries have eight values each.
	 */
	private static final int[][] ICONS = { HudIcons.NOTE, { 0, 126, 0, 124, 0, 120, 0, 0 }, { 6, 15, 6, 0, 96, 240, 96, 0 }, HudIcons.PALETTE, { 126, 66, 90, 90, 66, 126, 24, 60 }, HudIcons.KEYS, HudIcons.LIST, HudIcons.SLIDERS };
	/**
	 * A tab's index is the value stored in tab: 3 shows the search box, and 4 switches the list
	 * from items to devices.
	 */
	private static final String[] TABS = { "Queue", "Playlists", "Liked", "Search", "Devices" };

	/**
	 * Hit kind codes registered by the draw methods and matched in click(); for C_TAB, C_ITEM and
	 * C_QUEUE, the hit's a() carries the tab or row index.
	 */
	private static final int C_SEEK = 101, C_PREV = 102, C_TOGGLE = 103, C_NEXT = 104,
	                         C_SHUFFLE = 105, C_REPEAT = 106, C_LIKE = 107, C_TAB = 110, C_ITEM = 111,
	                         C_QUEUE = 112, C_SEARCH = 113;

	/**
	 * Static, so closing and reopening the screen returns to the same section and library tab; tab
	 * starts at 1, Playlists.
	 */
	private static int lastSection = 0;
	private static int tab = 1;

	/**
	 * When true, Advanced shows the three setup steps instead of the connect button; it is cleared
	 * on any section change and after a valid Client ID is saved.
	 */
	private boolean setup;
	private boolean searchFocus;
	private String clientField = "";
	private String searchField = "";
	private String lastSearch = "";
	/**
	 * Time of the last edit to the search text; drawSection waits until 450 ms have passed since
	 * then before it sends the search.
	 */
	private long searchAt;
	private int listScroll;
	/**
	 * A value of 0 or more means a seek drag is in progress; seekX holds the mouse x already
	 * divided by scale, in the same coordinates as drawCard.
	 */
	private int seekDrag = -1;
	private double seekX;

	/**
	 * Volatile because load()'s callbacks replace these from the request threads; the lists are
	 * swapped whole and never changed in place.
	 */
	private volatile List<Spotify.Item> items = List.of();
	private volatile List<Spotify.Device> devices = List.of();
	private volatile boolean loading;
	/** Counts load() requests, so only the newest one's answer is used. */
	private volatile int loads;
	/**
	 * The tab whose list was last requested; -1 makes the next drawSection call load() again.
	 */
	private int loadedTab = -1;

	public MusicScreen(Screen parent) {
		super(Component.literal("Glint Music"), parent, 760, 310, 220);
		// Restores the last section opened on any earlier instance of this screen.
		section = lastSection;
	}

	@Override
	protected void init() {
		super.init();
		Music.ensureStarted();
		Spotify.fast(true);
		// Seeded from the config only while the field is empty, so text already typed survives a
		// second init() call.
		if (this.clientField.isEmpty()) this.clientField = cfg().spotifyClientId;
	}

	@Override protected String[] sections() { return SECTIONS; }
	@Override protected String subtitle(int s) { return SUBTITLES[s]; }
	@Override protected int[] icon(int s) { return ICONS[s]; }
	/**
	 * Library is hidden until a Spotify account is connected, and it is the only section marked
	 * custom; its content comes from drawSection's tab list rather than from rows.
	 */
	@Override protected boolean visible(int s) { return s != 6 || Spotify.connected(); }
	@Override protected boolean customSection(int s) { return s == 6; }

	@Override
	protected void onSectionChanged() {
		lastSection = section;
		setup = false;
		if (section == 6) loadedTab = -1; // reload the library list when it is opened
	}

	private static BoostConfig cfg() { return BoostConfig.get(); }
	private static void save() { cfg().save(); }

	/**
	 * Scans every key mapping for one whose name equals id and returns the first match, or null
	 * when none exists; keyRow then leaves that row out.
	 */
	static KeyMapping keyNamed(final String id) {
		for (final KeyMapping k : Minecraft.getInstance().options.keyMappings) {
			if (k.getName().equals(id)) return k;
		}
		return null;
	}

	@Override
	protected List<Row> build(final int s) {
		final ArrayList<Row> out = new ArrayList<>();
		final BoostConfig c = cfg();
		final MusicState st = Music.state();
		// Index order matches c.lyricsStyle: 0 Floating, 1 Top bar, 2 Sky. The Sky section's
		// toggle works on value 2, and the Position row depends on value 0.
		final String[] styles = { "Floating", "Top bar", "Sky" };
		switch (s) {
			case 0 -> { // PLAYING
				out.add(toggle("Lyrics", "Synced lyrics while a song plays. Off: just the song in the top bar.", () -> c.lyrics, () -> { c.lyrics = !c.lyrics; save(); }));
				out.add(choice("Lyrics style", styles, () -> c.lyricsStyle, v -> { c.lyricsStyle = v; save(); }));
				out.add(toggle("Show top bar", "Song and lyrics at the top. Widgets keep clear of it.", () -> c.topBar, () -> { c.topBar = !c.topBar; save(); }));
				// The volume row appears only while the state reports a volume of 0 or more. The
				// (float) (double) cast unboxes the slider value and then narrows it.
				if (st.volume() >= 0) out.add(slider("Music volume (" + (st.app().isEmpty() ? "app" : st.app()) + ")", 0f, 1f, 0.01f, () -> Music.state().volume(), v -> Music.volume((float) (double) v), v -> Math.round(v * 100) + "%"));
				// Turning the mute off restores the game's music at once instead of waiting for
				// the next track.
				out.add(toggle("Quiet Minecraft music", "The game's own music goes quiet while yours plays.", () -> c.musicMuteGame, () -> { c.musicMuteGame = !c.musicMuteGame; if (!c.musicMuteGame) Music.restoreGameMusic(minecraft); save(); }));
				out.add(header("STATUS"));
				// Priority: a reported problem counts only while no Spotify account is connected;
				// otherwise an active session shows as connected, and anything else shows as
				// waiting. The last argument is a level: 0 here, 1 for connected and 2 for
				// waiting.
				if (!Music.problem().isEmpty() && !Spotify.connected()) {
					out.add(status("Music unavailable", Music::problem, 0));
				} else if (st.active()) {
					out.add(status("Connected automatically", () -> (Music.state().playing() ? "Playing on " : "Paused on ") + (Music.state().app().isEmpty() ? "your music app" : Music.state().app()), 1));
				} else {
					out.add(status("Waiting for music", () -> "Play something in Spotify, YouTube or any music app.", 2));
				}
			}
			case 1 -> { // LYRICS
				out.add(header("GENERAL"));
				out.add(toggle("Lyrics", "Off: no lyrics; the song still shows in the top bar.", () -> c.lyrics, () -> { c.lyrics = !c.lyrics; save(); }));
				out.add(choice("Lyrics style", styles, () -> c.lyricsStyle, v -> { c.lyricsStyle = v; save(); }));
				// Position only applies to the Floating style, so the row is left out for Top bar
				// and Sky.
				if (c.lyricsStyle == 0) out.add(choice("Position", new String[]{ "Top", "Middle", "Bottom" }, () -> c.lyricsPosition, v -> { c.lyricsPosition = v; save(); }));
				out.add(header("SIZE AND TIMING"));
				out.add(slider("Size", 0.6f, 1.6f, 0.05f, () -> c.lyricsSize, v -> c.lyricsSize = (float) (double) v, v -> String.format(Locale.ROOT, "%.2fx", v)));
				// Shown in seconds but stored in milliseconds: a value of 0.5 stores 500 and reads
				// "+0.5s", and -0.5 stores -500 and reads "-0.5s", with the minus sign supplied by
				// the format.
				out.add(slider("Timing", -3f, 3f, 0.1f, () -> c.lyricsOffsetMs / 1000.0, v -> c.lyricsOffsetMs = (int) Math.round(v * 1000), v -> (v > 0 ? "+" : "") + String.format(Locale.ROOT, "%.1fs", v)));
				out.add(toggle("Karaoke colour", "The sung part fills with colour, word by word.", () -> c.lyricsKaraoke, () -> { c.lyricsKaraoke = !c.lyricsKaraoke; save(); }));
				out.add(toggle("Show next line", "A dim preview of what comes next.", () -> c.lyricsNext, () -> { c.lyricsNext = !c.lyricsNext; save(); }));
				out.add(header("THIS SONG"));
				final Lyrics.Status ls = Lyrics.status();
				final String statusText = switch (ls) {
					case SYNCED -> "Synced lyrics found";
					case PLAIN -> "Only plain lyrics (no timing)";
					case LOADING -> "Looking for lyrics…";
					case OFF -> "Lyrics are off";
					// Covers every status not named above, which splits on whether a song is
					// loaded.
					default -> st.hasSong() ? "No lyrics found for this song" : "No song playing";
				};
				out.add(status(statusText, () -> Music.state().hasSong() ? Music.state().title() + (Music.state().artist().isEmpty() ? "" : " · " + Music.state().artist()) : "",
						ls == Lyrics.Status.SYNCED ? 1 : ls == Lyrics.Status.LOADING ? 2 : 0));
				out.add(info("Lyrics come from LRCLIB, a free, open lyrics library. Only the song name, artist and length are sent."));
			}
			case 2 -> { // SKY
				// Flips the style between Sky (2) and Floating (0) and always turns lyrics on, so
				// switching Sky off lands on Floating, not on the style used before.
				out.add(toggle("Sky lyrics", "Big words appear in the world around you as they are sung.", () -> c.lyricsStyle == 2, () -> { c.lyricsStyle = (c.lyricsStyle == 2 ? 0 : 2); c.lyrics = true; save(); }));
				out.add(header("PLACEMENT"));
				out.add(toggle("Appear where I look", "On: words pop up around your crosshair. Off: around you, up in the sky.", () -> c.skyFollowView, () -> { c.skyFollowView = !c.skyFollowView; save(); }));
				out.add(slider("Size", 0.4f, 2f, 0.05f, () -> c.skySize, v -> c.skySize = (float) (double) v, v -> String.format(Locale.ROOT, "%.2fx", v)));
				out.add(slider("Distance", 0.5f, 2f, 0.05f, () -> c.skyDistance, v -> c.skyDistance = (float) (double) v, v -> String.format(Locale.ROOT, "%.2fx", v)));
				out.add(slider("Height", -20f, 40f, 1f, () -> c.skyHeight, v -> c.skyHeight = (int) Math.round(v), v -> Math.round(v) + "°"));
				out.add(header("LOOK"));
				out.add(slider("Opacity", 10f, 100f, 1f, () -> c.skyOpacity, v -> c.skyOpacity = (int) Math.round(v), v -> Math.round(v) + "%"));
				out.add(slider("Words at once", 1f, 6f, 1f, () -> c.skyWords, v -> c.skyWords = (int) Math.round(v), v -> Integer.toString((int) Math.round(v))));
				out.add(slider("3D depth", 0f, 6f, 1f, () -> c.skyDepth, v -> c.skyDepth = (int) Math.round(v), v -> Math.round(v) + " px"));
				out.add(choice("Font", new String[]{ "Smooth", "Blocky" }, () -> c.skyFont, v -> { c.skyFont = v; save(); }).help("Smooth is thinner and softer"));
				out.add(toggle("Slanted letters", "A leaning, handwritten look.", () -> c.skySlant, () -> { c.skySlant = !c.skySlant; save(); }));
			}
			case 3 -> { // STYLE
				out.add(swatches("Colour", () -> cfg().hudLayout, MusicScreen::save));
				// The colour picker row appears only while accent value 7 is selected; the swatch
				// and picker suppliers call cfg() again each time.
				if (c.hudLayout.accent == 7)
					out.add(picker(() -> cfg().hudLayout, MusicScreen::save));
				out.add(choice("Corners", HudTheme.CORNER_NAMES, () -> c.hudLayout.corners, v -> { c.hudLayout.corners = v; save(); }).help("Blocky is Minecraft-style"));
				out.add(choice("Background", new String[]{ "Glass", "Solid", "Album", "Clear" }, () -> c.musicBackground, v -> { c.musicBackground = v; save(); }).help("Album uses the song's cover"));
				out.add(slider("Background strength", 0f, 100f, 1f, () -> c.topBarOpacity, v -> c.topBarOpacity = (int) Math.round(v), v -> Math.round(v) + "%"));
				out.add(choice("Top bar shape", new String[]{ "Pill", "Strip", "Minimal" }, () -> c.topBarStyle, v -> { c.topBarStyle = v; save(); }));
				out.add(choice("Lyrics colour", new String[]{ "Accent", "White", "Gold", "Rainbow" }, () -> c.lyricsColor, v -> { c.lyricsColor = v; save(); }));
				out.add(toggle("Uppercase lyrics", "BIG LETTERS, LIKE A MUSIC VIDEO.", () -> c.lyricsUpper, () -> { c.lyricsUpper = !c.lyricsUpper; save(); }));
				out.add(toggle("Text shadow", "Easier to read on bright skies and snow.", () -> c.lyricsShadow, () -> { c.lyricsShadow = !c.lyricsShadow; save(); }));
			}
			case 4 -> { // DISPLAY
				out.add(toggle("Show top bar", "Song and lyrics at the top. Widgets keep clear of it.", () -> c.topBar, () -> { c.topBar = !c.topBar; save(); }));
				out.add(toggle("Top bar when paused", "Keep the bar after you pause.", () -> c.topBarPaused, () -> { c.topBarPaused = !c.topBarPaused; save(); }));
				// Accent 8 means cover colours; switching it off always sets accent 1, not the
				// accent chosen before.
				out.add(toggle("Colours from the album", "Glint's accent takes the colour of the cover.", () -> c.hudLayout.accent == 8,
						() -> { c.hudLayout.accent = (c.hudLayout.accent == 8 ? 1 : 8); save(); }));
				out.add(toggle("Now playing widget", "A small card you can place anywhere.", () -> c.hudLayout.enabled[HudModule.MUSIC.ordinal()],
						() -> { final HudLayout l = c.hudLayout; final int id = HudModule.MUSIC.ordinal(); l.enabled[id] = !l.enabled[id]; if (l.enabled[id]) c.hud = true; save(); PerfHud.invalidate(); }));
				out.add(toggle("Song pop-up", "A card when the song changes (only when the top bar is off).", () -> c.musicToast, () -> { c.musicToast = !c.musicToast; save(); }));
				out.add(button("Place widgets", "Open the Glint Hub's Arrange screen.", () -> "Arrange", () -> minecraft.gui.setScreen(new HudArrangeScreen(new HudEditSession(this)))));
			}
			case 5 -> { // CONTROLS
				out.add(header("PLAYBACK"));
				keyRow(out, "Open this player", "music_player");
				keyRow(out, "Play / pause", "music_toggle");
				keyRow(out, "Next song", "music_next");
				keyRow(out, "Previous song", "music_previous");
				keyRow(out, "Volume up", "music_volume_up");
				keyRow(out, "Volume down", "music_volume_down");
				keyRow(out, "Shuffle", "music_shuffle");
				keyRow(out, "Repeat", "music_repeat");
				keyRow(out, "Like song (Spotify account)", "music_like");
				out.add(header("LYRICS"));
				keyRow(out, "Lyrics on / off", "lyrics_toggle");
				keyRow(out, "Next lyrics style", "lyrics_style");
				keyRow(out, "Top bar on / off", "topbar_toggle");
				out.add(info("Click a key, then press the one you want. Right-click or Backspace clears it, Esc cancels. In this player: Space play/pause, ← → skip, ↑ ↓ volume, S shuffle, R repeat, L like. Keyboard media keys work everywhere."));
			}
			case 7 -> { // ADVANCED
				final MusicState win = Music.windowsState();
				// Index 0 is Auto and index k+1 is session k; the names are taken once, when the
				// rows are built.
				final String[] names = new String[win.sessions().size() + 1];
				names[0] = "Auto";
				for (int k = 0; k < win.sessions().size(); k++)
					names[k + 1] = win.sessions().get(k).name() + (win.sessions().get(k).playing() ? " ♪" : "");
				// The getter and setter read windowsState() again, so indices are matched against
				// the current session list. A choice beyond that list falls back to "", the same
				// as Auto.
				out.add(choice("Control", () -> names, () -> {
					final MusicState current = Music.windowsState();
					for (int k = 0; k < current.sessions().size(); k++)
						if (current.sessions().get(k).id().equals(current.selected())) return k + 1;
					return 0;
				}, v -> {
					final MusicState current = Music.windowsState();
					Music.select(v == 0 || v - 1 >= current.sessions().size() ? "" : current.sessions().get(v - 1).id());
				}));
				out.add(toggle("Pause music when I quit", "Pauses your player when Minecraft closes.", () -> c.musicPauseOnQuit, () -> { c.musicPauseOnQuit = !c.musicPauseOnQuit; save(); }));
				// The connection text is computed when the rows are built, not on each frame.
				out.add(button("Music connection", Music.running() ? "Running" : Music.problem().isEmpty() ? "Starts when music is needed" : Music.problem(), () -> "Reconnect", () -> { Music.restart(); flash = "Reconnecting…"; }));
				out.add(header("SPOTIFY ACCOUNT · OPTIONAL"));
				if (Spotify.connected()) {
					out.add(status("Connected" + (Spotify.user().isEmpty() ? "" : " as " + Spotify.user()), () -> "Library: queue, playlists, Liked Songs, search and devices.", 1));
					// Clearing items and loadedTab makes the library start empty and load again
					// after the next connect.
					out.add(button("Disconnect", "Forget the Spotify login on this PC.", () -> "Disconnect", () -> { Spotify.disconnect(); items = List.of(); loadedTab = -1; }));
				} else {
					out.add(info("Not needed: Glint already controls the Spotify app on its own. An account adds search, playlists, Liked Songs and devices, and needs your own free Spotify app (5 people per app; playing songs from Glint needs Premium)."));
					// The connect button appears only when the stored Client ID passes validation
					// and setup mode is off; otherwise the user is led into the setup steps.
					if (Spotify.validClientId(Spotify.clientId()) && !setup) {
						out.add(button("Spotify account", Spotify.connecting() ? "Finish the login in your browser" : "Your browser opens Spotify's login", () -> Spotify.connecting() ? "Waiting…" : "Connect", Spotify::connect));
						out.add(button("Use a different Spotify app", "", () -> "Change", () -> setup = true));
					} else if (!setup) {
						out.add(button("Set up a Spotify account", "Takes about a minute.", () -> "Set up", () -> setup = true));
					} else {
						out.add(button("1. Create a Spotify app", "developer.spotify.com › Create app", () -> "Open", () -> Spotify.openBrowser(Spotify.DASHBOARD)));
						out.add(button("2. Redirect URI (tick Web API)", Spotify.REDIRECT, () -> "Copy", () -> { minecraft.keyboardHandler.setClipboard(Spotify.REDIRECT); flash = "Redirect URI copied"; }));
						// Whitespace is stripped from every edit, so a pasted ID with spaces or
						// line breaks still passes; saveClientId trims it once more.
						out.add(field("3. Client ID", "Paste Client ID (Ctrl+V)", () -> clientField, v -> clientField = v.replaceAll("\\s", ""), "Save & connect", this::saveClientId));
					}
				}
			}
		}
		// Inserted at index 0, so the notice heads every section; level 2 marks a missing Premium
		// and level 1 marks anything else.
		if (!Spotify.notice().isEmpty())
			out.add(0, status(Spotify.notice(), () -> "", Spotify.premiumMissing() ? 2 : 1));
		return out;
	}

	private void keyRow(final List<Row> out, final String label, final String id) {
		// Mapping names carry the "key.liteglowboost." prefix; a mapping that does not exist
		// produces no row instead of an error.
		final KeyMapping k = keyNamed("key.liteglowboost." + id);
		if (k != null) out.add(key(label, k));
	}

	/**
	 * An invalid ID shows a flash message and keeps the setup steps open. A valid one is stored,
	 * closes setup mode and starts the login straight away.
	 */
	private void saveClientId() {
		final String id = this.clientField.trim();
		if (!Spotify.validClientId(id)) { this.flash = "A Client ID is 32 letters and numbers"; return; }
		final BoostConfig c = cfg();
		c.spotifyClientId = id;
		c.save();
		this.setup = false;
		Spotify.connect();
	}

	@Override
	protected void drawCard(final GuiGraphicsExtractor g, final int x, final int y, final int w, final int h, final double mx, final double my) {
		final MusicState s = Music.state();
		Lyrics.track(s); // keep the lyrics following the current song
		final int accent = HudTheme.ACCENT;

		// The values follow the Background choice order: 1 Solid, 2 Album with the cover backdrop,
		// 3 Clear, and 0 or anything else Glass.
		switch (cfg().musicBackground) {
			case 1 -> HudTheme.frame(g, x, y, w, h, 0xFF141413, 0xFF2C2C29);
			case 2 -> {
				HudTheme.frame(g, x, y, w, h, 0xFF0B0B0A, 0xFF2C2C29);
				MusicDraw.backdrop(g, x + 2, y + 2, w - 4, h - 4, 0xC40B0B0A);
			}
			case 3 -> HudTheme.frame(g, x, y, w, h, 0x80121211, 0x60393833);
			default -> {
				HudTheme.frame(g, x, y, w, h, 0xF0121211, 0xFF2C2C29);
				// Keeps the accent's RGB, sets its alpha to 0x26, and fades to fully transparent
				// across the top of the card.
				g.fillGradient(x + 2, y + 2, x + w - 2, y + 120, (accent & 0x00FFFFFF) | 0x26000000, 0);
			}
		}

		// header strip: small glyph box, source and play state
		HudTheme.box(g, x + 12, y + 12, 14, 14, accent);
		MusicDraw.play(g, x + 17, y + 15, 8, HudTheme.ON_ACCENT);
		final String src = s.active() ? (s.app().isEmpty() ? "Music" : s.app()) : "Glint Music";
		g.text(this.font, this.font.plainSubstrByWidth(src, w - 70), x + 32, y + 12, 0xFFEDEBE6, false);
		g.text(this.font, s.playing() ? "Now playing" : (s.active() ? "Paused" : "Not playing"), x + 32, y + 22, 0xFF8E8B82, false);
		// The like heart is offered only when the playing source is the Spotify account; it is
		// filled and coloured with the accent when liked.
		if (s.id().equals(Spotify.SOURCE_ID)) {
			final Hit hl = add(C_LIKE, 0, 0, x + w - 24, y + 14, 12, 12);
			heart(g, hl.x() + 2, hl.y() + 2, Spotify.liked() ? accent : (hl.in(mx, my) ? 0xFFEDEBE6 : 0xFF8E8B82), Spotify.liked());
		}

		// cover
		final int cs = 172;
		// The 172-pixel cover is centred horizontally; the track info, seek line and controls are
		// each placed relative to the element above them.
		final int ccx = x + (w - cs) / 2;
		final int ccy = y + 36;
		MusicDraw.cover(g, ccx, ccy, cs);

		// track info
		final int ty = ccy + cs + 8;
		final String title = s.hasSong() ? s.title() : (Music.problem().isEmpty() ? "Nothing playing" : "Music unavailable");
		g.pose().pushMatrix();
		g.pose().translate(x + 14, ty);
		g.pose().scale(1.15f, 1.15f);
		// The width limit is divided by the 1.15 scale so the scaled title still fits w - 28: with
		// w = 220, 192 / 1.15 rounds to 167 unscaled pixels, about 192 once drawn.
		g.text(this.font, this.font.plainSubstrByWidth(title, Math.round((w - 28) / 1.15f)), 0, 0, 0xFFEDEBE6, false);
		g.pose().popMatrix();
		final String artist = s.hasSong() ? s.artist()
				: Music.problem().isEmpty()
				? "Open Spotify or YouTube and press play"
				: Music.problem();
		g.text(this.font, this.font.plainSubstrByWidth(artist, w - 28), x + 14, ty + 13, 0xFFB5B2AA, false);

		// seek line with a handle
		final int sx = x + 14;
		final int sw = w - 28;
		final int sy = ty + 28;
		final Hit seek = add(C_SEEK, 0, 0, sx - 2, sy - 4, sw + 4, 11);
		// During a drag, the position is previewed from the mouse: the fraction along the line is
		// clamped to 0..1 and multiplied by the duration. A handle a quarter along a 200000 ms
		// song shows 50000 ms.
		final long pos = seekDrag >= 0 ? Math.round(Math.max(0, Math.min(1, (seekX - sx) / sw)) * s.dur()) : s.positionNow();
		final float t = s.dur() > 0 ? (float) pos / s.dur() : 0;
		// Clamped again, so a reported position past the duration never fills beyond the line.
		final int fill = Math.round(sw * Math.max(0f, Math.min(1f, t)));
		g.fill(sx, sy, sx + sw, sy + 2, 0xFF2E2E2B);
		g.fill(sx, sy, sx + fill, sy + 2, 0xFFEDEBE6);
		// The handle is drawn only when the song has a length and the source allows seeking; it
		// turns the accent colour on hover or while dragging.
		if (s.dur() > 0 && s.canSeek()) HudTheme.pill(g, sx + fill - 3, sy - 2, 6, 6, seek.in(mx, my) || seekDrag >= 0 ? accent : 0xFFEDEBE6);
		if (s.dur() > 0) {
			g.text(this.font, MusicState.time(pos), sx, sy + 5, 0xFF8E8B82, false);
			final String e = MusicState.time(s.dur());
			g.text(this.font, e, sx + sw - this.font.width(e), sy + 5, 0xFF8E8B82, false);
		}

		// playback controls
		final int row = sy + 18;
		final int mid = x + w / 2;
		// The controls sit symmetrically around mid: previous spans mid-46 to mid-26, toggle
		// mid-12 to mid+12, next mid+26 to mid+46. Shuffle and repeat hug the card edges.
		final Hit sh = add(C_SHUFFLE, 0, 0, x + 14, row + 4, 16, 16);
		// The darkest grey marks a control the source cannot use; the accent marks it as on.
		MusicDraw.shuffle(g, sh.x() + 4, sh.y() + 4, !s.canShuffle() ? 0xFF4A4843 : s.shuffle() ? accent : (sh.in(mx, my) ? 0xFFEDEBE6 : 0xFFB5B2AA));
		final Hit pv = add(C_PREV, 0, 0, mid - 46, row + 2, 20, 20);
		HudTheme.box(g, pv.x(), pv.y(), 20, 20, pv.in(mx, my) ? 0xFF262624 : 0xFF1D1D1B);
		MusicDraw.previous(g, pv.x() + 5, pv.y() + 5, 10, 0xFFEDEBE6);
		final Hit tg = add(C_TOGGLE, 0, 0, mid - 12, row, 24, 24);
		HudTheme.box(g, tg.x(), tg.y(), 24, 24, tg.in(mx, my) ? HudTheme.mix(0xFFEDEBE6, accent, 0.3f) : 0xFFEDEBE6);
		if (s.playing()) MusicDraw.pause(g, tg.x() + 8, tg.y() + 7, 10, 0xFF151513);
		else MusicDraw.play(g, tg.x() + 9, tg.y() + 6, 12, 0xFF151513);
		final Hit nx = add(C_NEXT, 0, 0, mid + 26, row + 2, 20, 20);
		HudTheme.box(g, nx.x(), nx.y(), 20, 20, nx.in(mx, my) ? 0xFF262624 : 0xFF1D1D1B);
		MusicDraw.next(g, nx.x() + 6, nx.y() + 5, 10, 0xFFEDEBE6);
		final Hit rp = add(C_REPEAT, 0, 0, x + w - 30, row + 4, 16, 16);
		MusicDraw.repeat(g, rp.x() + 4, rp.y() + 4, s.repeat(), !s.canRepeat() ? 0xFF4A4843 : s.repeat() > 0 ? accent : (rp.in(mx, my) ? 0xFFEDEBE6 : 0xFFB5B2AA));

		// lyrics status indicator
		final String ls = switch (Lyrics.status()) {
			case SYNCED -> "Synced lyrics";
			case PLAIN -> "Plain lyrics";
			case LOADING -> "Finding lyrics…";
			case OFF -> "Lyrics off";
			default -> s.hasSong() ? "No lyrics" : "";
		};
		// With no song and no other status, the text is empty and the indicator is skipped
		// entirely.
		if (!ls.isEmpty()) {
			final int lw = this.font.width(ls) + 10;
			final int lx = x + (w - lw) / 2;
			final int ly = y + h - 14;
			HudTheme.dot(g, lx, ly + 1, Lyrics.status() == Lyrics.Status.SYNCED ? 0xFF7CDB8A : 0xFF6A6862);
			g.text(this.font, ls, lx + 10, ly, 0xFFB5B2AA, false);
		}
	}

	private static void heart(final GuiGraphicsExtractor g, final int x, final int y, final int color, final boolean filled) {
		// Chooses the filled or outline bitmap and draws it at scale 1.
		HudIcons.bits(g, filled ? new int[]{ 0, 108, 254, 254, 124, 56, 16, 0 } : new int[]{ 0, 108, 146, 130, 68, 40, 16, 0 }, x, y, 1, color);
	}

	@Override
	protected void drawSection(final GuiGraphicsExtractor g, final int x, final int top, final int w, final int bottom, final double mx, final double my) {
		// Loads the current tab once its list is stale. Search loads again only after the text has
		// changed and 450 ms have passed since the last keystroke, so typing sends one request,
		// not one per letter.
		if (Spotify.connected() && loadedTab != tab) load(tab);
		if (tab == 3 && !searchField.equals(lastSearch) && System.currentTimeMillis() - searchAt > 450) load(3);

		final int accent = HudTheme.ACCENT;
		// tab strip
		int tx = x;
		for (int i = 0; i < TABS.length; i++) {
			// Each tab is as wide as its label plus 12 pixels, with 3 pixels between tabs.
			final int tw = this.font.width(TABS[i]) + 12;
			final Hit h = add(C_TAB, i, 0, tx, top, tw, 15);
			final boolean sel = tab == i;
			HudTheme.pill(g, h.x(), h.y(), h.w(), h.h(), sel ? 0xFFEDEBE6 : (h.in(mx, my) ? 0xFF262624 : 0xFF1B1B19));
			g.text(this.font, TABS[i], h.x() + 6, h.y() + 4, sel ? 0xFF151513 : 0xFFB5B2AA, false);
			tx += tw + 3;
		}
		int listTop = top + 20;

		if (tab == 3) {
			final Hit h = add(C_SEARCH, 0, 0, x, listTop, w, 16);
			HudTheme.pill(g, h.x(), h.y(), h.w(), h.h(), searchFocus ? 0xFF2A2A27 : 0xFF1B1B19);
			final String shown = searchField.isEmpty() && !searchFocus ? "Search songs and playlists…"
					: searchField + (searchFocus && (System.currentTimeMillis() / 500 % 2 == 0) ? "_" : "");
			g.text(this.font, this.font.plainSubstrByWidth(shown, w - 8), h.x() + 5, h.y() + 4, searchField.isEmpty() && !searchFocus ? 0xFF8E8B82 : 0xFFEDEBE6, false);
			listTop += 20;
		}

		final int rowH = 24;
		// Whole 24-pixel rows only: 170 pixels of space gives 7 rows.
		final int vis = (bottom - listTop) / rowH;
		// Each list is read once, so a load that swaps it in meanwhile changes nothing this frame.
		final List<Spotify.Item> items = this.items;
		final List<Spotify.Device> devices = this.devices;
		final int count = tab == 4 ? devices.size() : items.size();
		// Clamps the scroll so the last page stays full. The scroll handler only stops at 0, so the
		// upper bound is enforced here.
		listScroll = Math.max(0, Math.min(Math.max(0, count - vis), listScroll));

		if (count == 0) {
			// "Loading…" takes priority over every empty-list message while a request is out.
			final String s = loading ? "Loading…" : switch (tab) {
				case 0 -> "Your queue is empty.";
				case 2 -> "No Liked Songs yet.";
				case 3 -> searchField.isBlank() ? "Type to search." : "Nothing found.";
				case 4 -> "No devices. Open Spotify somewhere.";
				default -> "No playlists.";
			};
			g.text(this.font, s, x + 4, listTop + 6, 0xFF8E8B82, false);
		}

		// Draws at most vis rows, starting at listScroll, and stops early at the end of the list.
		for (int k = 0; k < Math.min(vis, count - listScroll); k++) {
			final int idx = k + listScroll;
			final int y = listTop + k * rowH;
			// The hit carries the absolute list index, not the on-screen row, so click() can look
			// the entry up directly.
			final Hit h = add(C_ITEM, idx, 0, x, y, w, rowH - 2);
			final boolean hov = h.in(mx, my);
			HudTheme.pill(g, x, y, w, rowH - 2, hov ? 0xFF22221F : 0xFF1B1B19);

			// Device rows have their own layout; continue skips the item drawing below.
			if (tab == 4) {
				final Spotify.Device d = devices.get(idx);
				HudTheme.dot(g, x + 8, y + 8, d.active() ? accent : 0xFF4A4843);
				g.text(this.font, d.name(), x + 20, y + 3, 0xFFEDEBE6, false);
				g.text(this.font, d.type() + (d.active() ? " · playing here" : " · click to play here"), x + 20, y + 12, 0xFF8E8B82, false);
				continue;
			}
			final Spotify.Item it = items.get(idx);
			final Identifier tex = Covers.get(it.image(), 32);
			// A null texture draws a plain placeholder instead; the "liked" pseudo-entry also gets
			// a heart.
			if (tex != null) g.blit(RenderPipelines.GUI_TEXTURED, tex, x + 2, y + 2, 0f, 0f, 18, 18, 32, 32, 32, 32);
			else {
				HudTheme.pill(g, x + 2, y + 2, 18, 18, 0xFF2A2A27);
				if (it.uri().equals("liked")) heart(g, x + 7, y + 7, accent, true);
			}
			// Highlights the entry whose "sp:"-prefixed URI matches the art key of the playing
			// song.
			final boolean cur = Music.state().artKey().equals("sp:" + it.uri());
			final boolean track = it.uri().startsWith("spotify:track:");
			// Track rows give up 18 pixels on the right for the add-to-queue button.
			final int textW = w - 30 - (track ? 18 : 0);
			g.text(this.font, this.font.plainSubstrByWidth(it.title(), textW), x + 25, y + 3, cur ? accent : 0xFFEDEBE6, false);
			g.text(this.font, this.font.plainSubstrByWidth(it.subtitle() + (it.durationMs() > 0 ? " · " + MusicState.time(it.durationMs()) : ""), textW), x + 25, y + 12, 0xFF8E8B82, false);
			// The queue button is registered only on a hovered track row, so it can be clicked
			// only there; the plus sign is drawn as two crossing bars.
			if (track && hov) {
				final Hit q = add(C_QUEUE, idx, 0, x + w - 18, y + 4, 14, 14);
				final int c = q.in(mx, my) ? accent : 0xFFB5B2AA;
				g.fill(q.x() + 3, q.y() + 6, q.x() + 11, q.y() + 8, c);
				g.fill(q.x() + 6, q.y() + 3, q.x() + 8, q.y() + 11, c);
			}
		}
	}

	/**
	 * loadedTab and the scroll are reset even when no account is connected, so drawSection does
	 * not call load() again on every frame.
	 */
	private void load(final int t) {
		loadedTab = t;
		listScroll = 0;
		if (!Spotify.connected()) return;
		loading = true;
		// Only the newest load's answer is shown; an earlier one that arrives late is dropped.
		final int n = ++loads;
		final Consumer<List<Spotify.Item>> show = l -> { if (n == loads) { items = l; loading = false; } };
		switch (t) {
			case 0 -> Spotify.queueList().thenAccept(show);
			case 1 -> Spotify.playlists().thenAccept(show);
			case 2 -> Spotify.likedSongs().thenAccept(show);
			// Records the text being searched, so drawSection's debounce stops once it matches; a
			// blank search clears the list without sending a request.
			case 3 -> {
				lastSearch = searchField;
				if (searchField.isBlank()) { items = List.of(); loading = false; }
				else Spotify.search(searchField).thenAccept(show);
			}
			// Any other tab value, in practice 4, fills the device list instead of the item list,
			// with the same newest-request check.
			default -> Spotify.devices().thenAccept(l -> { if (n == loads) { devices = l; loading = false; } });
		}
	}

	@Override
	protected boolean click(final Hit h, final double mx, final double my, final boolean right) {
		// A click anywhere but the search box drops its focus, which hands keys back to the player
		// shortcuts.
		if (h.kind() != C_SEARCH) searchFocus = false;
		final MusicState s = Music.state();
		switch (h.kind()) {
			// A click only starts the drag; the seek itself is sent in mouseReleased.
			case C_SEEK -> { if (s.canSeek()) { seekDrag = 1; seekX = mx; } }
			case C_PREV -> Music.previous();
			case C_TOGGLE -> Music.toggle();
			case C_NEXT -> Music.next();
			case C_SHUFFLE -> Music.shuffle();
			case C_REPEAT -> Music.repeat();
			case C_LIKE -> Spotify.like();
			// Always loads again, even when the same tab is clicked, and focuses the box when the
			// tab is Search.
			case C_TAB -> { tab = h.a(); load(tab); searchFocus = tab == 3; }
			case C_ITEM -> activate(h.a(), right);
			// The index comes from the last drawn frame, so it is bounds-checked like activate's.
			case C_QUEUE -> { if (h.a() < this.items.size()) { Spotify.queue(this.items.get(h.a()).uri()); flash = "Added to your queue"; } }
			case C_SEARCH -> searchFocus = true;
			default -> { return false; }
		}
		return true;
	}

	/**
	 * Devices move playback to the chosen device. The "liked" entry opens the Liked tab, a
	 * right-click on a track queues it, and Queue entries only show a message. Liked Songs play
	 * with the whole list as context starting at index, and anything else plays by its URI alone.
	 * Indices come from the last frame, hence the bounds checks.
	 */
	private void activate(final int index, final boolean right) {
		if (tab == 4) {
			if (index < this.devices.size()) { Spotify.transfer(this.devices.get(index).id()); flash = "Playing on " + this.devices.get(index).name(); }
			return;
		}
		if (index >= this.items.size()) return;
		final Spotify.Item it = this.items.get(index);
		if (it.uri().equals("liked")) { tab = 2; load(2); return; }
		if (right && it.uri().startsWith("spotify:track:")) { Spotify.queue(it.uri()); flash = "Added to your queue"; return; }
		if (tab == 0) { flash = "Coming up next"; return; }
		if (tab == 2) {
			final ArrayList<String> uris = new ArrayList<>();
			for (final Spotify.Item i : this.items) uris.add(i.uri());
			Spotify.play(it.uri(), uris, index);
		} else Spotify.play(it.uri(), null, 0);
	}

	@Override
	public boolean mouseDragged(final MouseButtonEvent e, final double dx, final double dy) {
		// Divided by scale to match the panel coordinates that drawCard uses for its preview.
		if (seekDrag >= 0) { seekX = e.x() / this.scale; return true; }
		return super.mouseDragged(e, dx, dy);
	}

	@Override
	public boolean mouseReleased(final MouseButtonEvent e) {
		if (seekDrag >= 0) {
			seekDrag = -1;
			// Uses the same clamped fraction formula as the drag preview, with the line starting
			// at cx + 14 and CARD - 28 pixels wide, and the duration read at release time.
			final int sx = this.cx + 14;
			final int sw = CARD - 28;
			Music.seek(Math.round(Math.max(0, Math.min(1, (e.x() / this.scale - sx) / sw)) * Music.state().dur()));
			return true;
		}
		return super.mouseReleased(e);
	}

	@Override
	protected boolean scrolledSection(final double sy) {
		// Each wheel notch moves two rows, and positive sy scrolls up; the lower bound is held
		// here and the upper one in drawSection. Returns true for every section, so the scroll is
		// always consumed.
		if (section == 6) listScroll = Math.max(0, listScroll - (int) Math.signum(sy) * 2);
		return true;
	}

	@Override
	protected boolean scrolledCard(final double sy) { Music.volumeBy(sy > 0 ? 0.05f : -0.05f); return true; }

	@Override
	public boolean charTyped(final CharacterEvent e) {
		if (searchFocus) {
			// Capped at 80 characters; each accepted character restarts the 450 ms search delay.
			if (e.isAllowedChatCharacter() && searchField.length() < 80) { searchField += e.codepointAsString(); searchAt = System.currentTimeMillis(); }
			return true;
		}
		return super.charTyped(e);
	}

	@Override
	public boolean keyPressed(final KeyEvent e) {
		final int k = e.key();
		if (searchFocus) {
			// While the box is focused, every key is consumed. One pair of keys drops focus and
			// searches at once, and the next key deletes the last character.
			if (k == 256 || k == 257) { searchFocus = false; load(3); return true; }
			if (k == 259 && !searchField.isEmpty()) { searchField = searchField.substring(0, searchField.length() - 1); searchAt = System.currentTimeMillis(); }
			// A paste is cut to the same 80 characters as typing.
			if (e.hasControlDown() && k == 86) { searchField += this.minecraft.keyboardHandler.getClipboard().trim(); searchField = searchField.substring(0, Math.min(80, searchField.length())); searchAt = System.currentTimeMillis(); }
			return true;
		}
		// While the panel is typing into something, keys go to the panel first, so the shortcuts
		// below do not fire.
		if (typing()) return super.keyPressed(e);
		// The key that opens this player also closes it; the keys after that are the player
		// shortcuts listed in the Controls info text.
		if (SelneFenBoost.isMusicKey(e)) { onClose(); return true; }
		if (k == 32) { Music.toggle(); return true; }
		if (k == 262) { Music.next(); return true; }
		if (k == 263) { Music.previous(); return true; }
		if (k == 265) { Music.volumeBy(0.05f); return true; }
		if (k == 264) { Music.volumeBy(-0.05f); return true; }
		if (k == 83) { Music.shuffle(); return true; }
		if (k == 82) { Music.repeat(); return true; }
		if (k == 76) { Spotify.like(); return true; }
		return super.keyPressed(e);
	}

	@Override
	public void removed() { Spotify.fast(false); save(); }
}
