package dev.selnefen.boost.mobile;

import dev.selnefen.boost.hud.HudButton;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.gui.screens.PauseScreen;

/** Adds the phone's Benchmark button to the pause menu, where the desktop has Skin & Cape. */
public final class MobileScreens {

	private MobileScreens() {
	}

	public static void register() {
		if (!Glint.MOBILE) return;
		ScreenEvents.AFTER_INIT.register((mc, screen, w, h) -> {
			if (!(screen instanceof PauseScreen)) return;
			// Running init again must not add a second button.
			if (Screens.getWidgets(screen).stream().anyMatch(b -> b.getMessage().getString().equals("Benchmark"))) return;
			Screens.getWidgets(screen).add(new HudButton(w - 179, 8, 84, 20, () -> "Benchmark", null, () -> false, false,
					() -> Benchmark.start(mc))
					.tip("A " + Benchmark.SECONDS + "-second FPS test in this world; results go to .glint/bench-last.json"));
		});
	}
}
