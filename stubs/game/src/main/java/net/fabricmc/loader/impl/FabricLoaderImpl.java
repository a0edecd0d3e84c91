// Stand-in for Fabric Loader's implementation: mods from every fabric.mod.json the context class loader sees, plus the game.
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.minecraft.SharedConstants;

public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();
    private Path gameDir = Path.of("").toAbsolutePath();
    private Map<String, Mod> mods;

    private FabricLoaderImpl() {}

    public void setGameDir(Path gameDir) {
        this.gameDir = gameDir;
    }

    @Override
    public Path getGameDir() {
        return gameDir;
    }

    @Override
    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    @Override
    public boolean isModLoaded(String id) {
        return mods().containsKey(id);
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods().get(id));
    }

    /** Creates and runs every mod's "client" entrypoint, mod by mod in class path order. */
    public void invokeClientEntrypoints() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        for (Mod mod : mods().values()) {
            for (String name : mod.clientEntrypoints()) {
                try {
                    Class<?> type = Class.forName(name, true, loader);
                    ((ClientModInitializer) type.getDeclaredConstructor().newInstance()).onInitializeClient();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Could not create entrypoint " + name + " of " + mod.id(), e);
                }
            }
        }
    }

    private synchronized Map<String, Mod> mods() {
        if (mods != null) return mods;
        mods = new LinkedHashMap<>();
        // Only the game is added here besides the scanned mods, whereas Fabric Loader also lists
        // built-in mods such as "fabricloader" and "java", so isModLoaded is false for those here.
        mods.put("minecraft", new Mod("minecraft", SharedConstants.getCurrentVersion().name(), List.of()));
        try {
            for (URL url : Collections.list(Thread.currentThread().getContextClassLoader().getResources("fabric.mod.json"))) {
                try (InputStream in = url.openStream()) {
                    JsonObject json = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                    List<String> client = new ArrayList<>();
                    JsonObject entrypoints = json.getAsJsonObject("entrypoints");
                    if (entrypoints != null && entrypoints.has("client")) {
                        for (JsonElement e : entrypoints.getAsJsonArray("client")) {
                            // Each value is taken as a plain class name with a no-argument
                            // constructor, and an object entry's "adapter" is ignored; Fabric's
                            // default adapter also accepts field and method references written as
                            // Class::member.
                            client.add(e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString());
                        }
                    }
                    String id = json.get("id").getAsString();
                    mods.put(id, new Mod(id, json.get("version").getAsString(), client));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return mods;
    }

    private record Mod(String id, String version, List<String> clientEntrypoints) implements ModContainer, ModMetadata {
        @Override
        public ModMetadata getMetadata() {
            return this;
        }

        @Override
        public Version getVersion() {
            return () -> version;
        }
    }
}
