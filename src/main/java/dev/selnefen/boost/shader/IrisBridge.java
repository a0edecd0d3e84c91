/*
 * Finds the active Iris shader pack and reads or switches its presets. activePack asks Iris's
 * config through reflection, falls back to config/iris.properties, and caches the answer for two
 * seconds until invalidate clears the flag. profiles() parses the pack's profile lines once per
 * pack name, and presets, detectPreset and applyPreset all read that map. applyPreset merges one
 * profile into the pack's options file, and it can ask Iris to reload afterwards. setPack changes
 * Iris's own config, and installBundledPack copies a packaged pack into shaderpacks/.
 */
package dev.selnefen.boost.shader;

import dev.selnefen.boost.SelneFenBoost;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Reads the active Iris shader pack and switches its presets, talking to Iris
 * through reflection.
 */
public final class IrisBridge {
    /**
     * Resolved once when the class loads; every config and shaderpacks path below is resolved
     * against it.
     */
    private static final Path GAME_DIR = FabricLoader.getInstance().getGameDir();

    // Profiles of the installed pack, re-read only when the pack changes.
    private static String cachedPack;
    private static LinkedHashMap<String, Map<String, String>> cachedProfiles = new LinkedHashMap<>();

    private IrisBridge() {
        // no instances
    }

    public static boolean irisLoaded() {
        return FabricLoader.getInstance().isModLoaded("iris");
    }

    /**
     * Name of the active shader pack, or empty when shaders are off.
     */
    private static Optional<String> packCache = Optional.empty();
    /**
     * Separates never looked up from looked up and found nothing, since packCache alone is empty
     * in both cases.
     */
    private static boolean packCached;
    private static long packCacheTime;

    /**
     * Cached for 2 seconds so frequent callers don't repeat the lookup every
     * time.
     */
    public static Optional<String> activePack() {
        long now = System.currentTimeMillis();
        // Example: a lookup at t=1000 ms is reused for a call at 2999 but redone at 3000, because
        // 3000-1000 is not below 2000.
        if (packCached && now - packCacheTime < 2000) {
            return packCache;
        }
        // An empty result is cached too, so a missing pack is not looked up again within the two
        // seconds.
        packCache = lookupPack();
        packCached = true;
        packCacheTime = now;
        return packCache;
    }

    /**
     * Forces the next {@link #activePack()} to re-read the config.
     */
    public static void invalidate() {
        // Only the flag is reset; cachedProfiles stays, and profiles() re-reads it only when the
        // pack name differs.
        packCached = false;
    }

    private static Optional<String> lookupPack() {
        if (!irisLoaded()) {
            return Optional.empty();
        }
        try {
            Class<?> iris = Class.forName("net.irisshaders.iris.Iris");
            Object cfg = iris.getMethod("getIrisConfig").invoke(null);
            boolean enabled = (Boolean) cfg.getClass().getMethod("areShadersEnabled").invoke(cfg);
            if (!enabled) {
                return Optional.empty();
            }
            Object name = cfg.getClass().getMethod("getShaderPackName").invoke(cfg);
            // A result that is not an Optional, or an empty one, counts as no pack.
            if (name instanceof Optional<?> o && o.isPresent()) {
                return Optional.of(o.get().toString());
            }
            return Optional.empty();
        } catch (Throwable t) {
            // Any reflective failure, such as a missing class, a renamed method or an exception
            // thrown inside Iris, falls back to the file.
            return readPackFromIrisProperties();
        }
    }

    /**
     * Fallback that reads {@code config/iris.properties} directly.
     */
    private static Optional<String> readPackFromIrisProperties() {
        Path file = GAME_DIR.resolve("config").resolve("iris.properties");
        if (!Files.exists(file)) {
            return Optional.empty();
        }
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(file)) {
            p.load(r);
        } catch (IOException e) {
            return Optional.empty();
        }
        // A missing enableShaders key counts as enabled; any value other than true, in any case,
        // means shaders are off.
        if (!"true".equalsIgnoreCase(p.getProperty("enableShaders", "true"))) {
            return Optional.empty();
        }
        String name = p.getProperty("shaderPack", "").trim();
        return name.isEmpty() ? Optional.empty() : Optional.of(name);
    }

    public static boolean isSelneFen() {
        // Case-insensitive substring match, so a name like "SelneFen v2.zip" counts.
        return activePack().map(n -> n.toLowerCase(Locale.ROOT)
                .contains("selnefen")).orElse(false);
    }

    public static List<String> presets() {
        return new ArrayList<>(profiles().keySet());
    }

    /**
     * The {@code profile.NAME = key value ...} lines of the active pack's
     * {@code shaders/shaders.properties}, cached per pack.
     */
    private static Map<String, Map<String, String>> profiles() {
        Optional<String> pack = activePack();
        if (pack.isEmpty()) {
            return Map.of();
        }
        // The parsed map is kept for as long as the name matches, including an empty map from a
        // failed read.
        if (pack.get().equals(cachedPack)) {
            return cachedProfiles;
        }
        cachedPack = pack.get();
        // The pack name is used directly as a folder or file name under shaderpacks.
        cachedProfiles = readProfiles(GAME_DIR.resolve("shaderpacks").resolve(pack.get()));
        return cachedProfiles;
    }

    private static LinkedHashMap<String, Map<String, String>> readProfiles(final Path pack) {
        LinkedHashMap<String, Map<String, String>> out = new LinkedHashMap<>();
        try {
            List<String> lines = new ArrayList<>();
            if (Files.isDirectory(pack)) {
                Path props = pack.resolve("shaders").resolve("shaders.properties");
                if (Files.exists(props)) {
                    lines = Files.readAllLines(props, StandardCharsets.UTF_8);
                }
            } else if (Files.exists(pack)) {
                // Any existing non-directory is opened as a zip; a file that is not a valid zip
                // throws an IOException, which is caught below.
                try (ZipFile zip = new ZipFile(pack.toFile())) {
                    ZipEntry e = zip.getEntry("shaders/shaders.properties");
                    if (e != null) {
                        try (InputStream in = zip.getInputStream(e);
                             BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                            lines = r.lines().toList();
                        }
                    }
                }
            }
            // Join backslash-continued lines, like the .properties loader does.
            String joined = String.join("\n", lines).replace("\\\n", " ");
            // After joining, the lines "profile.LOW=A=1 \" and "!B" become a single line, so both
            // tokens belong to LOW.
            for (String line : joined.split("\n")) {
                line = line.trim();
                if (!line.startsWith("profile.")) {
                    continue;
                }
                int eq = line.indexOf('=');
                if (eq < 0) {
                    continue;
                }
                // The name is the text between "profile." and the first '='. Example:
                // "profile.HIGH = S=2 !FOG V" gives HIGH with {S=2, FOG=false, V=true}.
                String name = line.substring("profile.".length(), eq).trim();
                // Names such as profile.A.B are not treated as presets.
                if (name.contains(".")) {
                    continue; // skip dotted names
                }
                Map<String, String> values = new LinkedHashMap<>();
                for (String tok : line.substring(eq + 1).trim().split("\\s+")) {
                    // References to other profiles are dropped rather than expanded, so inherited
                    // values do not appear in this profile.
                    if (tok.isEmpty() || tok.startsWith("profile.")) {
                        continue;
                    }
                    if (tok.startsWith("!")) {
                        values.put(tok.substring(1), "false");
                    } else if (tok.contains("=")) {
                        // Splits at the first '=', so "A=b=c" gives key A and value "b=c".
                        values.put(tok.substring(0, tok.indexOf('=')), tok.substring(tok.indexOf('=') + 1));
                    } else {
                        values.put(tok, "true");
                    }
                }
                // A repeated name replaces the earlier values, but LinkedHashMap keeps the
                // position of its first appearance.
                out.put(name, values);
            }
        } catch (IOException e) {
            // Every read happens before the parse loop, so a failure leaves out empty.
            SelneFenBoost.LOG.warn("Could not read shader presets from {}", pack, e);
        }
        return out;
    }

    /**
     * Name of the profile best matching the pack's current options file, or
     * an empty optional if the pack defines no profiles.
     */
    public static Optional<String> detectPreset() {
        Map<String, Map<String, String>> profiles = profiles();
        if (profiles.isEmpty()) {
            return Optional.empty();
        }
        // profiles() returned a non-empty map, which means activePack already produced a name.
        Properties current = readOptions(activePack().orElseThrow());
        String best = null;
        // Starting at MIN_VALUE means the first profile is chosen even when every score is
        // negative.
        int bestScore = Integer.MIN_VALUE;
        for (Map.Entry<String, Map<String, String>> p : profiles.entrySet()) {
            int score = 0;
            for (Map.Entry<String, String> v : p.getValue().entrySet()) {
                String cur = current.getProperty(v.getKey());
                if (cur == null) {
                    continue; // option not set in the options file: no evidence
                }
                // Example: a profile with {A=1, B=true, C=false} and options A=1, B=false with C
                // unset scores +1-1 = 0.
                score += cur.equalsIgnoreCase(v.getValue()) ? 1 : -1;
            }
            // Because the comparison is strict, a tie goes to the profile that appears earlier in
            // the file.
            if (score > bestScore) {
                bestScore = score;
                best = p.getKey();
            }
        }
        return Optional.ofNullable(best);
    }

    public static boolean applyPreset(String preset, boolean reload) {
        Optional<String> pack = activePack();
        Map<String, String> values = profiles().get(preset);
        if (pack.isEmpty() || values == null) {
            return false;
        }
        Path file = optionsFile(pack.get());
        // Existing options stay, the profile's values overwrite matching keys, and options the
        // profile does not name are left untouched.
        Properties opts = readOptions(pack.get());
        opts.putAll(values);
        try {
            Files.createDirectories(file.getParent());
            try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                // Properties.store rewrites the whole file in hash order and adds a timestamp
                // comment, so the original ordering and comments are lost.
                opts.store(w, null);
            }
        } catch (IOException e) {
            SelneFenBoost.LOG.warn("Could not write {}", file, e);
            return false;
        }
        // When no reload is requested, a successful write alone returns true.
        return !reload || reload();
    }

    private static boolean reload() {
        try {
            Class.forName("net.irisshaders.iris.Iris").getMethod("reload").invoke(null);
            return true;
        } catch (Throwable t) {
            SelneFenBoost.LOG.warn("Iris reload failed", t);
            return false;
        }
    }

    private static Path optionsFile(String pack) {
        // The options file sits beside the pack with .txt appended, so "X.zip" maps to
        // "X.zip.txt".
        return GAME_DIR.resolve("shaderpacks").resolve(pack + ".txt");
    }

    private static Properties readOptions(String pack) {
        Properties p = new Properties();
        Path file = optionsFile(pack);
        if (Files.exists(file)) {
            try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                p.load(r);
            } catch (IOException e) {
                // On a read error, whatever Properties loaded before the failure is returned.
                SelneFenBoost.LOG.warn("Could not read {}", file, e);
            }
        }
        return p;
    }

    /**
     * Whether shaders are enabled in Iris's config (independent of whether a
     * pack is currently loaded).
     */
    public static boolean shadersEnabled() {
        if (!irisLoaded()) {
            return false;
        }
        try {
            Object cfg = Class.forName("net.irisshaders.iris.Iris").getMethod("getIrisConfig").invoke(null);
            return (Boolean) cfg.getClass().getMethod("areShadersEnabled").invoke(cfg);
        } catch (Throwable t) {
            // Infers the enabled state from whether a pack name can be found, which may include
            // the iris.properties fallback.
            return activePack().isPresent();
        }
    }

    /**
     * The pack name stored in Iris's config, whether or not shaders are
     * enabled.
     */
    public static Optional<String> configuredPack() {
        if (!irisLoaded()) {
            return Optional.empty();
        }
        try {
            Object cfg = Class.forName("net.irisshaders.iris.Iris").getMethod("getIrisConfig").invoke(null);
            Object name = cfg.getClass().getMethod("getShaderPackName").invoke(cfg);
            // Unlike lookupPack, this ignores the enabled flag and has no file fallback.
            if (name instanceof Optional<?> o && o.isPresent()) {
                return Optional.of(o.get().toString());
            }
        } catch (Throwable ignored) {
        }
        return Optional.empty();
    }

    /**
     * Sets the shader pack (or disables shaders) in Iris's config and reloads.
     */
    public static boolean setPack(String pack, boolean enabled) {
        if (!irisLoaded()) {
            return false;
        }
        try {
            Class<?> iris = Class.forName("net.irisshaders.iris.Iris");
            Object cfg = iris.getMethod("getIrisConfig").invoke(null);
            // A null pack keeps the current name and changes only the enabled flag.
            if (pack != null) {
                cfg.getClass().getMethod("setShaderPackName", String.class).invoke(cfg, pack);
            }
            cfg.getClass().getMethod("setShadersEnabled", boolean.class).invoke(cfg, enabled);
            cfg.getClass().getMethod("save").invoke(cfg);
            // Clears the cache before the reload, so anything queried during the reload sees the
            // new config.
            invalidate();
            return reload();
        } catch (Throwable t) {
            SelneFenBoost.LOG.warn("Could not switch shader pack", t);
            return false;
        } finally {
            // Runs again after the reload or a failure, so the next activePack re-reads whatever
            // state resulted.
            invalidate();
        }
    }

    /**
     * Copies a pack bundled under {@code /glint/<name>} into {@code
     * shaderpacks/} for Iris to use; no-op (returns true) when already
     * installed.
     */
    public static boolean installBundledPack(final String name) {
        Path out = GAME_DIR.resolve("shaderpacks").resolve(name);
        // Only existence is checked, so an older file with the same name is kept as it is.
        if (Files.exists(out)) {
            return true;
        }
        try (InputStream in = IrisBridge.class.getResourceAsStream("/glint/" + name)) {
            if (in == null) {
                return false;
            }
            Files.createDirectories(out.getParent());
            // The data is copied to a .tmp sibling and then moved, so the final name never points
            // to a half-written pack. REPLACE_EXISTING overwrites any leftover temp file.
            Path tmp = out.resolveSibling(name + ".tmp");
            Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
            Files.move(tmp, out, StandardCopyOption.REPLACE_EXISTING);
            SelneFenBoost.LOG.info("Installed bundled shader pack {}", name);
            return true;
        } catch (IOException e) {
            SelneFenBoost.LOG.warn("Could not install {}", name, e);
            return false;
        }
    }
}
