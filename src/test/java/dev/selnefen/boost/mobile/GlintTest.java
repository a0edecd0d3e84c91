/*
 * Checks that Glint.applyMobileDefaults leaves a fresh BoostConfig unchanged, comparing Gson's
 * JSON of the config before and after.
 */
package dev.selnefen.boost.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.Gson;

import dev.selnefen.boost.config.BoostConfig;

import org.junit.jupiter.api.Test;

class GlintTest {

	@Test
	void mobileDefaultsLeaveADesktopConfigAlone() {
		BoostConfig cfg = new BoostConfig();
		String before = new Gson().toJson(cfg);
		Glint.applyMobileDefaults(cfg);
		assertEquals(before, new Gson().toJson(cfg));
	}
}
