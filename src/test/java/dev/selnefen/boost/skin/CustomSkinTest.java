/*
 * Checks CustomSkin.normalizeSkin and normalizeCape using images in which each pixel encodes its
 * own coordinates: full alpha, x in bits 8 to 15 and y in bits 0 to 7. A pixel found in the output
 * therefore shows where it was copied from, and at builds the value expected for a given source
 * pixel.
 */
package dev.selnefen.boost.skin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mojang.blaze3d.platform.NativeImage;

import org.junit.jupiter.api.Test;

class CustomSkinTest {

    /** An image whose every pixel tells where it came from. */
    private static NativeImage marked(int w, int h) {
        NativeImage image = new NativeImage(w, h, true);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // With x and y under 256 the fields don't overlap; (8, 20) gives 0xFF000814.
                image.setPixel(x, y, 0xFF000000 | x << 8 | y);
            }
        }
        return image;
    }

    private static int at(int x, int y) {
        return 0xFF000000 | x << 8 | y;
    }

    @Test
    void legacySkinGetsMirroredLeftLimbs() {
        NativeImage out = CustomSkin.normalizeSkin(marked(64, 32));
        assertEquals(64, out.getWidth());
        assertEquals(64, out.getHeight());
        // The upper 64×32 is kept in place.
        assertEquals(at(63, 31), out.getPixel(63, 31));
        // Leg: the outer side moves to the inner slot, mirrored; the front stays, mirrored.
        assertEquals(at(0, 20), out.getPixel(27, 52));
        assertEquals(at(8, 20), out.getPixel(19, 52));
        assertEquals(at(4, 31), out.getPixel(23, 63));
        // Arm: top face and back.
        assertEquals(at(44, 16), out.getPixel(39, 48));
        assertEquals(at(55, 25), out.getPixel(44, 57));
        // Outside the limbs the lower half stays clear.
        assertEquals(0, out.getPixel(0, 48));
    }

    @Test
    void squareSkinIsKeptAndOtherSizesRejected() {
        NativeImage skin = marked(64, 64);
        // assertSame: a 64×64 skin comes back as the very same object.
        assertSame(skin, CustomSkin.normalizeSkin(skin));
        assertThrows(IllegalArgumentException.class, () -> CustomSkin.normalizeSkin(marked(128, 128)));
        // 128×128 and 64×48 are refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> CustomSkin.normalizeSkin(marked(64, 48)));
    }

    @Test
    void capesTakeHdMultiplesAndPadTheOldSize() {
        NativeImage hd = marked(128, 64);
        assertSame(hd, CustomSkin.normalizeCape(hd));
        // The 22×17 cape is padded to 64×32 with its pixels at the same coordinates and the rest
        // transparent.
        NativeImage old = CustomSkin.normalizeCape(marked(22, 17));
        assertEquals(64, old.getWidth());
        assertEquals(32, old.getHeight());
        assertEquals(at(21, 16), old.getPixel(21, 16));
        assertEquals(0, old.getPixel(22, 0));
        assertThrows(IllegalArgumentException.class, () -> CustomSkin.normalizeCape(marked(64, 64)));
        // 64×64 is not two wide by one high, and 96×48 is 2:1 but not a multiple of 64×32, so both
        // are refused.
        assertThrows(IllegalArgumentException.class, () -> CustomSkin.normalizeCape(marked(96, 48)));
    }
}
