// Stand-in for the Iris shader mod: the entry point the mod reaches by reflection.
package net.irisshaders.iris;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import net.irisshaders.iris.config.IrisConfig;

public final class Iris {
    private static IrisConfig config;

    private Iris() {
    }

    public static synchronized IrisConfig getIrisConfig() throws IOException {
        if (config == null) {
            config = new IrisConfig(gameDir().resolve("config").resolve("iris.properties"));
            config.load();
        }
        return config;
    }

    /** Re-reads the config and loads the chosen pack; fails when that pack is not in shaderpacks/. */
    public static void reload() throws IOException {
        IrisConfig cfg = getIrisConfig();
        cfg.load();
        Optional<String> pack = cfg.getShaderPackName();
        if (!cfg.areShadersEnabled() || pack.isEmpty()) {
            System.out.println("[IRIS] shaders off");
            return;
        }
        if (!Files.exists(gameDir().resolve("shaderpacks").resolve(pack.get()))) {
            throw new IOException("No shader pack " + pack.get() + " in shaderpacks");
        }
        System.out.println("[IRIS] shader pack " + pack.get());
    }

    /** The game folder, asked of the loader at run time as this stand-in is built without the game. */
    private static Path gameDir() throws IOException {
        try {
            Class<?> loader = Class.forName("net.fabricmc.loader.api.FabricLoader");
            return (Path) loader.getMethod("getGameDir").invoke(loader.getMethod("getInstance").invoke(null));
        } catch (ReflectiveOperationException e) {
            throw new IOException("No game folder", e);
        }
    }
}
