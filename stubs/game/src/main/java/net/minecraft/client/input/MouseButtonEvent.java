// Stand-in for Minecraft 26.3's MouseButtonEvent: a mouse button event at a GUI position.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {
    public int button() {
        return buttonInfo.button();
    }

    public int modifiers() {
        return buttonInfo.modifiers();
    }

    public boolean hasAltDown() {
        return (modifiers() & 4) != 0;
    }
}
