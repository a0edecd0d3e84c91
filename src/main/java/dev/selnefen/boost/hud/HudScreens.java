/*
 * Adds a Glint Hub button, and on desktop a Skin & Cape button, to the top-right corner of each
 * pause and title screen once that screen initialises. register has to run once, before those
 * screens open, so the listener is in place.
 */
package dev.selnefen.boost.hud;

import dev.selnefen.boost.mobile.Glint;
import dev.selnefen.boost.skin.SkinScreen;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;

/**
 * Hooks the Glint Hub editor and the skin screen into the vanilla pause menu
 * and title screen.
 */
public final class HudScreens
{
    private HudScreens() {}

    public static void register()
    {
        ScreenEvents.AFTER_INIT.register((mc, screen, w, h) -> {
            if (!(screen instanceof PauseScreen) && !(screen instanceof TitleScreen)) return;
            // Skips a screen that already has a button labelled Glint Hub, so a repeated init
            // event adds neither button a second time.
            if (Screens.getWidgets(screen).stream().anyMatch(b -> b.getMessage().getString().equals("Glint Hub"))) return;
            Screens.getWidgets(screen).add(new HudButton(w - 92, 8, 84, 20, () -> "Glint Hub", null, () -> false, false,
                    () -> mc.gui.setScreen(new HudEditorScreen(screen)))
                    .tip("Modules, client settings, presets and HUD layout"));

            // The skin screen is desktop-only.
            if (!Glint.MOBILE)
                Screens.getWidgets(screen).add(new HudButton(w - 179, 8, 84, 20, () -> "Skin & Cape", null, () -> false,
                        false, () -> mc.gui.setScreen(new SkinScreen(screen)))
                        .tip("Upload your skin and cape and see them in 3D"));
        });
    }
}
