// Stand-in for Minecraft 26.3's Options: the game options and key bindings, kept in gameDir/options.txt.
package net.minecraft.client;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.sounds.SoundSource;

public class Options {
    private static final KeyMapping.Category MOVEMENT = new KeyMapping.Category(Identifier.withDefaultNamespace("movement"));
    private static final KeyMapping.Category GAMEPLAY = new KeyMapping.Category(Identifier.withDefaultNamespace("gameplay"));
    private static final KeyMapping.Category MULTIPLAYER = new KeyMapping.Category(Identifier.withDefaultNamespace("multiplayer"));

    public final KeyMapping keyUp = new KeyMapping("key.forward", InputConstants.Type.KEYSYM, 87, MOVEMENT);
    public final KeyMapping keyLeft = new KeyMapping("key.left", InputConstants.Type.KEYSYM, 65, MOVEMENT);
    public final KeyMapping keyDown = new KeyMapping("key.back", InputConstants.Type.KEYSYM, 83, MOVEMENT);
    public final KeyMapping keyRight = new KeyMapping("key.right", InputConstants.Type.KEYSYM, 68, MOVEMENT);
    public final KeyMapping keyJump = new KeyMapping("key.jump", InputConstants.Type.KEYSYM, 32, MOVEMENT);
    public final KeyMapping keyShift = new KeyMapping("key.sneak", InputConstants.Type.KEYSYM, 340, MOVEMENT);
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 0, GAMEPLAY);
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, 1, GAMEPLAY);
    public final KeyMapping keyChat = new KeyMapping("key.chat", InputConstants.Type.KEYSYM, 84, MULTIPLAYER);
    public KeyMapping[] keyMappings = {keyAttack, keyUse, keyUp, keyLeft, keyDown, keyRight, keyJump, keyShift, keyChat};
    public List<String> resourcePacks = new ArrayList<>();

    private final List<OptionInstance<?>> all = new ArrayList<>();
    private final OptionInstance<Integer> fov = option("fov", 70, Integer::valueOf);
    private final OptionInstance<Integer> renderDistance = option("renderDistance", 12, Integer::valueOf);
    private final OptionInstance<Integer> simulationDistance = option("simulationDistance", 12, Integer::valueOf);
    private final OptionInstance<Double> entityDistanceScaling = option("entityDistanceScaling", 1.0, Double::valueOf);
    private final OptionInstance<Integer> biomeBlendRadius = option("biomeBlendRadius", 2, Integer::valueOf);
    private final OptionInstance<Boolean> entityShadows = option("entityShadows", true, Boolean::valueOf);
    private final OptionInstance<ParticleStatus> particles = option("particles", ParticleStatus.ALL, ParticleStatus::valueOf);
    private final OptionInstance<CloudStatus> cloudStatus = option("renderClouds", CloudStatus.FANCY, CloudStatus::valueOf);
    private final OptionInstance<Boolean> ambientOcclusion = option("ao", true, Boolean::valueOf);
    private final OptionInstance<Integer> mipmapLevels = option("mipmapLevels", 4, Integer::valueOf);
    private final OptionInstance<Boolean> cutoutLeaves = option("cutoutLeaves", true, Boolean::valueOf);
    private final OptionInstance<Boolean> improvedTransparency = option("improvedTransparency", false, Boolean::valueOf);
    private final OptionInstance<Double> chunkSectionFadeInTime = option("chunkSectionFadeInTime", 0.75, Double::valueOf);
    private final OptionInstance<Integer> menuBackgroundBlurriness = option("menuBackgroundBlurriness", 5, Integer::valueOf);
    private final OptionInstance<Boolean> enableVsync = option("enableVsync", true, Boolean::valueOf);
    private final OptionInstance<Integer> framerateLimit = option("maxFps", 120, Integer::valueOf);
    private final OptionInstance<InactivityFpsLimit> inactivityFpsLimit =
            option("inactivityFpsLimit", InactivityFpsLimit.AFK, InactivityFpsLimit::valueOf);
    private final Map<SoundSource, OptionInstance<Double>> soundSources = new EnumMap<>(SoundSource.class);
    private final Path file;

    /**
     * Unlike the game's Options, whose constructor reads options.txt itself, this one only
     * registers the defaults, so values stay at their defaults until Minecraft calls load().
     */
    public Options(Path gameDir) {
        file = gameDir.resolve("options.txt");
        for (SoundSource source : SoundSource.values()) {
            soundSources.put(source, option("soundCategory_" + source.name().toLowerCase(Locale.ROOT), 1.0, Double::valueOf));
        }
    }

    private <T> OptionInstance<T> option(String key, T initial, Function<String, T> parser) {
        OptionInstance<T> option = new OptionInstance<>(key, initial, initial instanceof Enum<?>
                ? text -> parser.apply(text.toUpperCase(Locale.ROOT)) : parser);
        all.add(option);
        return option;
    }

    public OptionInstance<Integer> fov() { return fov; }
    public OptionInstance<Integer> renderDistance() { return renderDistance; }
    public OptionInstance<Integer> simulationDistance() { return simulationDistance; }
    public OptionInstance<Double> entityDistanceScaling() { return entityDistanceScaling; }
    public OptionInstance<Integer> biomeBlendRadius() { return biomeBlendRadius; }
    public OptionInstance<Boolean> entityShadows() { return entityShadows; }
    public OptionInstance<ParticleStatus> particles() { return particles; }
    public OptionInstance<CloudStatus> cloudStatus() { return cloudStatus; }
    public OptionInstance<Boolean> ambientOcclusion() { return ambientOcclusion; }
    public OptionInstance<Integer> mipmapLevels() { return mipmapLevels; }
    public OptionInstance<Boolean> cutoutLeaves() { return cutoutLeaves; }
    public OptionInstance<Boolean> improvedTransparency() { return improvedTransparency; }
    public OptionInstance<Double> chunkSectionFadeInTime() { return chunkSectionFadeInTime; }
    public OptionInstance<Integer> menuBackgroundBlurriness() { return menuBackgroundBlurriness; }
    public OptionInstance<Boolean> enableVsync() { return enableVsync; }
    public OptionInstance<Integer> framerateLimit() { return framerateLimit; }
    public OptionInstance<InactivityFpsLimit> inactivityFpsLimit() { return inactivityFpsLimit; }

    public OptionInstance<Double> getSoundSourceOptionInstance(SoundSource source) {
        return soundSources.get(source);
    }

    /** Sets one option from its options.txt text, as the game's options screens do; false when there is no such option. */
    public boolean set(String name, String value) {
        for (OptionInstance<?> option : all) {
            if (option.key.equals(name)) {
                option.deserialize(value);
                return true;
            }
        }
        return false;
    }

    /** Reads options.txt ("name:value" lines, "key_<mapping>:<key>" for bindings); unknown or bad lines are skipped. */
    public void load() {
        if (!Files.isRegularFile(file)) return;
        try {
            for (String line : Files.readAllLines(file)) {
                int colon = line.indexOf(':');
                if (colon < 0) continue;
                String name = line.substring(0, colon), value = line.substring(colon + 1);
                try {
                    if (name.equals("resourcePacks")) {
                        resourcePacks = new ArrayList<>();
                        for (JsonElement e : JsonParser.parseString(value).getAsJsonArray()) resourcePacks.add(e.getAsString());
                    }
                    for (KeyMapping mapping : keyMappings) {
                        if (name.equals("key_" + mapping.getName())) mapping.setKey(InputConstants.getKey(value));
                    }
                    set(name, value);
                } catch (RuntimeException e) {
                    System.err.println("Skipping bad option " + line + ": " + e);
                }
            }
        } catch (IOException e) {
            System.err.println("Failed to load options: " + e);
        }
        KeyMapping.resetMapping();
    }

    public void save() {
        StringBuilder out = new StringBuilder();
        // No version line is written here, while the game's options.txt starts with the data
        // version it was saved by.
        for (OptionInstance<?> option : all) out.append(option.key).append(':').append(option.serialize()).append('\n');
        out.append("resourcePacks:").append(new Gson().toJson(resourcePacks)).append('\n');
        for (KeyMapping mapping : keyMappings) out.append("key_").append(mapping.getName()).append(':').append(mapping.saveString()).append('\n');
        try {
            Files.writeString(file, out);
        } catch (IOException e) {
            System.err.println("Failed to save options: " + e);
        }
    }
}
