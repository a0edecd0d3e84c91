/*
 * Checks that Tier.shift moves one step and clamps at TOASTER and HIGH, and that Profile.next
 * wraps from PRETTY back to MAX_FPS.
 */
package dev.selnefen.boost.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TierTest {

    @Test
    void shiftMovesOneStepAndStopsAtBothEnds() {
        assertEquals(Tier.LOW, Tier.MEDIUM.shift(-1));
        assertEquals(Tier.HIGH, Tier.MEDIUM.shift(1));
        assertEquals(Tier.TOASTER, Tier.TOASTER.shift(-1));
        assertEquals(Tier.HIGH, Tier.HIGH.shift(1));
    }

    @Test
    void profileCycleWrapsToTheFirst() {
        assertEquals(Profile.MAX_FPS, Profile.PRETTY.next());
    }
}
