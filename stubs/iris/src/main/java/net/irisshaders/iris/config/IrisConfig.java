// Stand-in for the Iris shader mod's settings, kept in config/iris.properties under the game folder.
package net.irisshaders.iris.config;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Properties;

public final class IrisConfig {
    private final Path file;
    private final Properties props = new Properties();

    public IrisConfig(Path file) {
        this.file = file;
    }

    public void load() throws IOException {
        props.clear();
        if (Files.exists(file)) {
            try (Reader r = Files.newBufferedReader(file)) {
                props.load(r);
            }
        }
    }

    public boolean areShadersEnabled() {
        return "true".equalsIgnoreCase(props.getProperty("enableShaders", "true"));
    }

    public Optional<String> getShaderPackName() {
        String name = props.getProperty("shaderPack", "").trim();
        return name.isEmpty() ? Optional.empty() : Optional.of(name);
    }

    public void setShaderPackName(String name) {
        props.setProperty("shaderPack", name);
    }

    public void setShadersEnabled(boolean enabled) {
        props.setProperty("enableShaders", Boolean.toString(enabled));
    }

    public void save() throws IOException {
        Files.createDirectories(file.getParent());
        try (Writer w = Files.newBufferedWriter(file)) {
            props.store(w, null);
        }
    }
}
