package dev.selnefen.boost.skin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.minecraft.client.Minecraft;

/**
 * Puts an image the player picked — or dropped — into the local cosmetic slots.
 * Checks the size before touching the PNG decoder so a huge file can't eat
 * memory, and writes through a temp file so a crash mid-write can't leave a
 * broken image behind.
 */
public final class SkinFiles {
    /** Plenty for a 64x64 PNG; stops a mis-drop from eating memory. */
    private static final long MAX_BYTES = 2 * 1024 * 1024;

    private SkinFiles() {
    }

    /**
     * Checks only that skin.png or cape.png exists as a regular file. The image itself is not
     * read.
     */
    public static boolean has(boolean skin) {
        return Files.isRegularFile(file(skin));
    }

    private static Path file(boolean skin) {
        return CustomSkin.dir().resolve(skin ? "skin.png" : "cape.png");
    }

    public static boolean slim() {
        try {
            JsonObject meta = JsonParser.parseString(
                    Files.readString(CustomSkin.dir().resolve("skin.json"))
            ).getAsJsonObject();
            // A missing file, unreadable JSON or a missing "model" field all land in the catch, so
            // anything but an explicit "slim" means wide arms.
            return "slim".equals(meta.get("model").getAsString());
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Tells a skin apart from a cape by shape alone — good enough for "the file
     * I dropped". Saving still checks the real dimensions.
     */
    public static boolean looksLikeSkin(Path png) throws IOException {
        byte[] head = new byte[24];
        try (InputStream in = Files.newInputStream(png)) {
            // A PNG stores its width at bytes 16-19 and its height at 20-23, inside the IHDR
            // chunk, so anything shorter than 24 bytes can't be measured.
            if (in.readNBytes(head, 0, head.length) < head.length) {
                throw new IOException("That file isn't a PNG image.");
            }
        }
        if (!isPng(head)) {
            throw new IOException("That file isn't a PNG image.");
        }
        // Equal width and height count as a skin. For example 64x64 is a skin, while 64x32 and
        // 22x17 are capes.
        return readInt(head, 16) == readInt(head, 20);
    }

    /** @return null on success, otherwise what the player should be told */
    public static String save(Minecraft mc, Path source, boolean skin) {
        try {
            // The size is checked before reading, so readAllBytes never pulls in more than
            // 2,097,152 bytes from a file of the stated size.
            if (Files.size(source) > MAX_BYTES) {
                return "That image is too big. The limit is 2 MB.";
            }
            byte[] bytes = Files.readAllBytes(source);
            if (bytes.length < 24 || !isPng(bytes)) {
                return "That file isn't a PNG image.";
            }

            // Decode and normalize once up front so a file with the wrong
            // dimensions is rejected before it is stored.
            try (NativeImage read = NativeImage.read(bytes)) {
                NativeImage checked = skin ? CustomSkin.normalizeSkin(read) : CustomSkin.normalizeCape(read);
                // The normalizer may hand back the same image or a new one. The try-with-resources
                // already closes read, so only a separate copy is closed here, to avoid closing it
                // twice.
                if (checked != read) {
                    checked.close();
                }
            } catch (IllegalArgumentException e) {
                // These dimensions come straight from the header bytes, because the decoded image
                // was rejected.
                int w = readInt(bytes, 16);
                int h = readInt(bytes, 20);
                return skin
                        ? "This image is " + w + "x" + h + ". A skin must be 64x64 (64x32 works too)."
                        : "This image is " + w + "x" + h + ". A cape must be 64x32 (22x17 works too).";
            }

            // Only the original bytes are stored. The normalized copy was used just to validate
            // them.
            write(file(skin), bytes);
        } catch (IOException e) {
            return "Couldn't use that file: " + e.getMessage();
        }
        // This is reached only on success. Every error path returns before the skin is reloaded or
        // shared.
        changed(mc);
        return null;
    }

    /** @return null on success, otherwise what the player should be told */
    public static String remove(Minecraft mc, boolean skin) {
        try {
            Files.deleteIfExists(file(skin));
        } catch (IOException e) {
            return "Couldn't remove it: " + e.getMessage();
        }
        changed(mc);
        return null;
    }

    /** @return null on success, otherwise what the player should be told */
    public static String setSlim(Minecraft mc, boolean slim) {
        try {
            write(
                    CustomSkin.dir().resolve("skin.json"),
                    ("{\"model\":\"" + (slim ? "slim" : "wide") + "\"}").getBytes(StandardCharsets.UTF_8)
            );
        } catch (IOException e) {
            return "Couldn't save that: " + e.getMessage();
        }
        changed(mc);
        return null;
    }

    /** Reloads the custom skin right away and shares the change. */
    private static void changed(Minecraft mc) {
        CustomSkin.poll(mc);
        SkinShare.publish(mc);
    }

    private static void write(Path target, byte[] bytes) throws IOException {
        Files.createDirectories(target.getParent());
        // The temp file sits in the same directory as the target, so the move below is a rename
        // there rather than a copy across disks.
        Path tmp = target.resolveSibling("." + target.getFileName() + ".tmp");
        Files.write(tmp, bytes);
        Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
    }

    private static boolean isPng(byte[] b) {
        // Only the first four bytes of the PNG signature are compared.
        return (b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
    }

    /**
     * This reads a big-endian 32-bit int. For example 00 00 00 40 gives 64.
     */
    private static int readInt(byte[] b, int at) {
        return ((b[at] & 0xFF) << 24)
                | ((b[at + 1] & 0xFF) << 16)
                | ((b[at + 2] & 0xFF) << 8)
                | (b[at + 3] & 0xFF);
    }
}
