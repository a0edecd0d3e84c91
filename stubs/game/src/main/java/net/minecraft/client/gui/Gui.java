// Stand-in for Minecraft 26.3's GUI state: the open screen (replaced, initialised, announced on stdout) and the HUD.
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.Window;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

public class Gui {
    public final Hud hud;
    private final Minecraft minecraft;
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.hud = new Hud(minecraft);
    }

    public Screen screen() {
        return screen;
    }

    /** Replaces the open screen; with no world, closing every screen leads back to the title screen. */
    public void setScreen(Screen screen) {
        if (screen == null && minecraft.level == null) screen = new TitleScreen();
        if (this.screen != null && this.screen != screen) this.screen.removed();
        this.screen = screen;
        System.out.println("[SCREEN] " + (screen == null ? "none" : screen.getClass().getSimpleName()));
        if (screen != null) {
            KeyMapping.releaseAll();
            Window window = minecraft.getWindow();
            screen.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
            ScreenEvents.AFTER_INIT.invoker().afterInit(minecraft, screen, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** The window changed size: the open screen is laid out again; Fabric's AFTER_INIT follows. */
    public void resize() {
        if (screen == null) return;
        Window window = minecraft.getWindow();
        screen.resize(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        ScreenEvents.AFTER_INIT.invoker().afterInit(minecraft, screen, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    public void tick() {
        if (screen != null) screen.tick();
        hud.tick();
    }
}
