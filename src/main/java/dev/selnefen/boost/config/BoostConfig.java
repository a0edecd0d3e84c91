package dev.selnefen.boost.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.selnefen.boost.SelneFenBoost;
import dev.selnefen.boost.hud.HudLayout;
import dev.selnefen.boost.tuning.Turbo;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Every Boost setting, kept in config/liteglowboost.json. A missing or unreadable
 * file gives the defaults below.
 */
public final class BoostConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static BoostConfig instance;

    // HUD
    public boolean hud = true;
    public HudLayout hudLayout = new HudLayout();

    // Frame caps: fpsLimit -1 = monitor refresh rate, 0 = unlimited; the others 0 = off.
    public int fpsLimit = 0;
    public int menuFps = 0;
    public int backgroundFps = 0;
    public boolean batterySaver = false;
    public int batteryFpsCap = 30;
    public boolean smoothFrameCap = false;

    // Adaptive tuning, active while targetFps > 0
    public int targetFps = 0;
    public boolean adaptiveRenderScale = true;
    public boolean adaptiveRenderDistance = true;
    public boolean particleLimiter = true;
    public boolean entityLimiter = true;
    public boolean adaptiveShader = false;
    public int minRenderDistance = 4;
    public boolean heatGuard = true;

    // Render scale in percent
    public int renderScale = 100;
    public int minRenderScale = 50;
    public boolean sharpUpscale = false;

    /** Settings from before Turbo; null = Turbo off. */
    public Turbo.Backup turboBackup = null;
    public boolean turboShadersOff = false;

    public Tier tier = Tier.MEDIUM;
    public Profile profile = Profile.BALANCED;
    public boolean firstRunDone = false;
    public boolean afkLimitFixed = false;
    public boolean stutterLog = false;

    // Music
    public String musicSource = "";
    public boolean musicMuteGame = true;
    /** The game's music volume from before muting; -1 = nothing saved. */
    public double musicSavedGameVolume = -1;
    public boolean musicPauseOnQuit = false;
    public boolean musicToast = true;
    public int musicBackground = 0;       // 0 glass, 1 solid, 2 album, 3 clear
    public String spotifyClientId = "";

    // Lyrics
    public boolean lyrics = true;
    public int lyricsStyle = 1;           // 0 floating, 1 top bar, 2 sky
    public int lyricsPosition = 1;        // 0 top, 1 middle, 2 bottom
    public float lyricsSize = 1.0f;
    public int lyricsOffsetMs = 0;
    public boolean lyricsKaraoke = true;
    public boolean lyricsNext = true;
    public boolean lyricsShadow = true;
    public boolean lyricsUpper = false;
    public int lyricsColor = 0;           // 0 accent, 1 white, 2 gold, 3 rainbow

    // Sky lyrics
    public boolean skyFollowView = true;
    public float skySize = 1.0f;
    public float skyDistance = 1.0f;
    public int skyHeight = 10;            // degrees
    public int skyOpacity = 90;           // percent
    public int skyWords = 3;
    public int skyDepth = 2;              // px
    public int skyFont = 0;               // 0 smooth, 1 blocky
    public boolean skySlant = false;

    // Top bar
    public boolean topBar = true;
    public boolean topBarPaused = false;
    public int topBarStyle = 0;           // 0 pill, 1 strip, 2 minimal
    public int topBarOpacity = 60;        // percent

    public static BoostConfig get() {
        if (instance == null) instance = load();
        return instance;
    }

    static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve(SelneFenBoost.MOD_ID + ".json");
    }

    static BoostConfig load() {
        try {
            BoostConfig cfg = GSON.fromJson(Files.readString(file()), BoostConfig.class);
            cfg.hudLayout.sanitize();
            return cfg;
        } catch (Exception e) {
            // Missing, unreadable, empty or partly broken: start from the defaults.
            return new BoostConfig();
        }
    }

    public void save() {
        trySave();
    }

    /** Writes the file; false when that failed. */
    public boolean trySave() {
        Path file = file();
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(this));
            return true;
        } catch (Exception e) {
            SelneFenBoost.LOG.warn("Could not save {}", file, e);
            return false;
        }
    }
}
