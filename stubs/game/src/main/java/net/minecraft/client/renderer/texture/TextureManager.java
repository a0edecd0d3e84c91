// Stand-in for Minecraft 26.3's TextureManager: the registered textures by id.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, DynamicTexture> textures = new HashMap<>();

    /** Registers a texture, closing the one it replaces. */
    public void register(Identifier id, DynamicTexture texture) {
        DynamicTexture old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    public void release(Identifier id) {
        DynamicTexture old = textures.remove(id);
        if (old != null) old.close();
    }

    /** The texture, or null when none is registered under the id. */
    public DynamicTexture getTexture(Identifier id) {
        return textures.get(id);
    }
}
