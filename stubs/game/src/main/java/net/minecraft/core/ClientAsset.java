// Stand-in for Minecraft 26.3's ClientAsset: names of client-side assets such as skin textures.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public interface ClientAsset {
    interface Texture {
        /** The id the texture is registered under in the TextureManager. */
        Identifier texturePath();
    }

    record ResourceTexture(Identifier id, Identifier texturePath) implements Texture {
    }
}
