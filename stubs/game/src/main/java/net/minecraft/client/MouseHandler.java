// Stand-in for Minecraft 26.3's MouseHandler: pointer position, buttons, drags, scrolls and file drops.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

public class MouseHandler {
    private static final long DOUBLE_CLICK_MILLIS = 250L;
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private int activeButton = -1;
    private int lastButton = -1;
    private long lastClickTime;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** A button press or release at the current position, as the window reports it. */
    public void button(int button, int modifiers, boolean press) {
        onButton(0L, new MouseButtonInfo(button, modifiers), press ? 1 : 0);
    }

    private void onButton(long window, MouseButtonInfo info, int action) {
        minecraft.getFramerateLimitTracker().onInputReceived();
        boolean press = action == 1;
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            MouseButtonEvent event = new MouseButtonEvent(guiX(), guiY(), info);
            if (press) {
                long now = System.currentTimeMillis();
                boolean doubleClick = info.button() == lastButton && now - lastClickTime < DOUBLE_CLICK_MILLIS;
                lastButton = info.button();
                lastClickTime = now;
                activeButton = info.button();
                screen.mouseClicked(event, doubleClick);
            } else {
                activeButton = -1;
                screen.mouseReleased(event);
            }
            return;
        }
        activeButton = press ? info.button() : -1;
        if (minecraft.level == null) return;
        InputConstants.Key key = new InputConstants.Key(InputConstants.Type.MOUSE, info.button());
        KeyMapping.set(key, press);
        if (press) KeyMapping.click(key);
    }

    /** The pointer moved to window pixel (x, y); with a button held on a screen that is a drag. */
    public void onMove(double x, double y) {
        minecraft.getFramerateLimitTracker().onInputReceived();
        double oldX = guiX(), oldY = guiY();
        xpos = x;
        ypos = y;
        Screen screen = minecraft.gui.screen();
        if (screen == null) return;
        screen.mouseMoved(guiX(), guiY());
        if (activeButton != -1) {
            screen.mouseDragged(new MouseButtonEvent(guiX(), guiY(), new MouseButtonInfo(activeButton,
                    minecraft.keyboardHandler.heldModifiers())), guiX() - oldX, guiY() - oldY);
        }
    }

    public void onScroll(double amount) {
        minecraft.getFramerateLimitTracker().onInputReceived();
        Screen screen = minecraft.gui.screen();
        // Only an open screen gets the scroll here, always with a horizontal amount of 0; in the
        // game, scrolling with no screen open changes the selected hotbar slot.
        if (screen != null) screen.mouseScrolled(guiX(), guiY(), 0, amount);
    }

    public void onDrop(List<Path> paths) {
        Screen screen = minecraft.gui.screen();
        if (screen != null) screen.onFilesDrop(paths);
    }

    public boolean isButtonDown() {
        return activeButton != -1;
    }

    public double guiX() {
        Window window = minecraft.getWindow();
        return xpos * window.getGuiScaledWidth() / window.getWidth();
    }

    public double guiY() {
        Window window = minecraft.getWindow();
        return ypos * window.getGuiScaledHeight() / window.getHeight();
    }
}
