// Stand-in for Minecraft 26.3's KeyboardHandler: key input dispatch (screen, F1/F3, Esc, key mappings) and the clipboard.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

public class KeyboardHandler {
    private final Minecraft minecraft;
    private final Set<Integer> held = new HashSet<>();
    private String clipboard = "";

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public String getClipboard() {
        return clipboard;
    }

    public void setClipboard(String text) {
        clipboard = text;
    }

    /** GLFW modifier bits of the keys held down now: shift 1, ctrl 2, alt 4. */
    public int heldModifiers() {
        int mods = 0;
        if (held.contains(340) || held.contains(344)) mods |= 1;
        if (held.contains(341) || held.contains(345)) mods |= 2;
        if (held.contains(342) || held.contains(346)) mods |= 4;
        return mods;
    }

    /** A key went down (press) or up: the open screen gets it, otherwise the game's keys and the key mappings. */
    public void keyPress(KeyEvent event, boolean press) {
        minecraft.getFramerateLimitTracker().onInputReceived();
        if (press) held.add(event.key()); else held.remove(event.key());
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            if (press) screen.keyPressed(event); else screen.keyReleased(event);
            return;
        }
        InputConstants.Key key = InputConstants.getKey(event);
        KeyMapping.set(key, press);
        if (!press) return;
        KeyMapping.click(key);
        if (event.key() == 256 && minecraft.level != null) {
            minecraft.gui.setScreen(new PauseScreen());
        } else if (event.key() == 290) {
            minecraft.gui.hud.setHidden(!minecraft.gui.hud.isHidden());
        } else if (event.key() == 292) {
            minecraft.debugEntries.toggleOverlay();
        }
    }

    public void charTyped(CharacterEvent event) {
        Screen screen = minecraft.gui.screen();
        if (screen != null) screen.charTyped(event);
    }
}
