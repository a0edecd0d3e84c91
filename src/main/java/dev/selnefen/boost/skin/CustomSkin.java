package dev.selnefen.boost.skin;

import com.mojang.blaze3d.platform.NativeImage;

import dev.selnefen.boost.SelneFenBoost;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

/**
 * The player's own skin and cape, kept as PNG files in the config folder and
 * shown in place of the account's skin.
 */
public final class CustomSkin {
    private static final Slot SKIN = new Slot("skin.png", true);
    private static final Slot CAPE = new Slot("cape.png", false);
    /**
     * The faces of a legacy limb as {source x, target x, y, height}, offsets from the limb's
     * corner: top and bottom, then the four sides. Outer and inner side trade places.
     */
    private static final int[][] LIMB_FACES = {
            {4, 4, 0, 4}, {8, 8, 0, 4}, {0, 8, 4, 12}, {4, 4, 4, 12}, {8, 0, 4, 12}, {12, 12, 4, 12}};
    private static PlayerModelType model = PlayerModelType.WIDE;

    private CustomSkin() {
    }

    public static Path dir() {
        return FabricLoader.getInstance().getConfigDir().resolve("glint-skin");
    }

    public static boolean active() {
        return SKIN.texture != null || CAPE.texture != null;
    }

    public static boolean isLocal(UUID id) {
        return id.equals(Minecraft.getInstance().getUser().getProfileId());
    }

    /** The base skin with the custom body and cape; the arm model only goes with a custom body. */
    public static PlayerSkin apply(PlayerSkin base) {
        ClientAsset.Texture body = SKIN.texture;
        ClientAsset.Texture cape = CAPE.texture;
        return new PlayerSkin(
                body != null ? body : base.body(),
                cape != null ? cape : base.cape(),
                cape != null ? cape : base.elytra(),
                body != null ? model : base.model(),
                base.secure());
    }

    /** Reloads whichever file changed since the last call; a removed file drops its texture. */
    public static void poll(Minecraft mc) {
        SKIN.poll(mc);
        CAPE.poll(mc);
        model = SkinFiles.slim() ? PlayerModelType.SLIM : PlayerModelType.WIDE;
    }

    /** A 64x64 skin as it is; a legacy 64x32 one gets the left arm and leg mirrored from the right. */
    public static NativeImage normalizeSkin(NativeImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        if (w == 64 && h == 64) {
            return image;
        }
        if (w != 64 || h != 32) {
            throw new IllegalArgumentException("A skin must be 64x64 or 64x32, not " + w + "x" + h);
        }
        NativeImage out = new NativeImage(64, 64, true);
        copy(image, 0, 0, 64, 32, out, 0, 0, false);
        for (int[] limb : new int[][] {{0, 16, 16, 48}, {40, 16, 32, 48}}) {
            for (int[] f : LIMB_FACES) {
                copy(image, limb[0] + f[0], limb[1] + f[2], 4, f[3], out, limb[2] + f[1], limb[3] + f[2], true);
            }
        }
        return out;
    }

    /** A 64x32 cape or an HD multiple of it as it is; an old 22x17 one goes into a 64x32 canvas. */
    public static NativeImage normalizeCape(NativeImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        if (w % 64 == 0 && w == h * 2) {
            return image;
        }
        if (w != 22 || h != 17) {
            throw new IllegalArgumentException("A cape must be 64x32 or 22x17, not " + w + "x" + h);
        }
        NativeImage out = new NativeImage(64, 32, true);
        copy(image, 0, 0, 22, 17, out, 0, 0, false);
        return out;
    }

    private static void copy(NativeImage from, int x, int y, int w, int h, NativeImage to, int tx, int ty, boolean mirror) {
        for (int dy = 0; dy < h; dy++) {
            for (int dx = 0; dx < w; dx++) {
                to.setPixel(tx + (mirror ? w - 1 - dx : dx), ty + dy, from.getPixel(x + dx, y + dy));
            }
        }
    }

    /** One file and the texture made from it. */
    private static final class Slot {
        final String file;
        final boolean skin;
        final Identifier id;
        /**
         * Modification time, size and file key of the file last loaded; empty while there is none.
         * The key changes when SkinFiles moves a new file into place, even within the same mtime tick.
         */
        String stamp = "";
        ClientAsset.Texture texture;

        Slot(String file, boolean skin) {
            this.file = file;
            this.skin = skin;
            this.id = Identifier.fromNamespaceAndPath("liteglowboost", "glint/custom/" + (skin ? "skin" : "cape"));
        }

        void poll(Minecraft mc) {
            Path path = dir().resolve(file);
            String now;
            try {
                BasicFileAttributes a = Files.readAttributes(path, BasicFileAttributes.class);
                now = a.isRegularFile() ? a.lastModifiedTime().toMillis() + ":" + a.size() + ":" + a.fileKey() : "";
            } catch (IOException e) {
                now = "";
            }
            if (now.equals(stamp)) {
                return;
            }
            // Stamped even when loading fails, so a bad file is tried again only once it changes.
            stamp = now;
            texture = null;
            mc.getTextureManager().release(id);
            if (now.isEmpty()) {
                return;
            }
            try {
                texture = SharedSkins.register(mc, id, Files.readAllBytes(path), skin);
            } catch (IOException | RuntimeException e) {
                SelneFenBoost.LOG.warn("Ignoring {}: {}", path, e.toString());
            }
        }
    }
}
