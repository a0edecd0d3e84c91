/*
 * Unit tests for HudTheme's colour helpers: HSV conversion both ways, alpha by percent, blending
 * two colours, and sync, which sets the static ACCENT and ON_ACCENT from a HudLayout.
 */
package dev.selnefen.boost.hud;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class HudThemeTest {

    @Test
    void hsvRoundTripKeepsTheColour() {
        int c = 0xFF3A7FD1;
        float[] hsv = HudTheme.toHsv(c);
        assertEquals(c, HudTheme.hsv(hsv[0], hsv[1], hsv[2]));
        // Hue is a fraction of the wheel: pure green is a third of the way round.
        assertArrayEquals(new float[] {1 / 3f, 1f, 1f}, HudTheme.toHsv(0x00FF00), 1e-6f);
    }

    @Test
    void alphaIsAPercentOfOpaqueAndKeepsTheRgb() {
        // Worked: 50 percent gives alpha 0x80, that is 128. The RGB bits pass through unchanged,
        // even when the input alpha is 0.
        assertEquals(0x80123456, HudTheme.alpha(0xFF123456, 50));
        assertEquals(0xFF123456, HudTheme.alpha(0x00123456, 100));
        assertEquals(0x00123456, HudTheme.alpha(0xFF123456, 0));
    }

    @Test
    void mixBlendsEveryChannel() {
        // Halfway between 0x00 and 0xFF is 0x80 in all four channels, alpha included; a weight of
        // 0 returns the first colour.
        assertEquals(0x80808080, HudTheme.mix(0x00000000, 0xFFFFFFFF, 0.5f));
        assertEquals(0xFF102030, HudTheme.mix(0xFF102030, 0xFFFFFFFF, 0f));
    }

    @Test
    void syncTakesTheFreeColourAndPicksReadableInk() {
        HudLayout l = new HudLayout();
        // Accent 7 makes sync use customAccent, which comes back with full alpha. Against this
        // dark colour the ink is the light 0xFFEDEBE6.
        l.accent = 7;
        l.customAccent = 0x101820;
        HudTheme.sync(l);
        assertEquals(0xFF101820, HudTheme.ACCENT);
        assertEquals(0xFFEDEBE6, HudTheme.ON_ACCENT);
        // Accent 1 takes palette entry 1 instead, with the dark ink 0xFF151513.
        l.accent = 1;
        HudTheme.sync(l);
        assertEquals(HudTheme.ACCENT_COLORS[1], HudTheme.ACCENT);
        assertEquals(0xFF151513, HudTheme.ON_ACCENT);
    }
}
