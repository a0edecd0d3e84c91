// Stand-in for Minecraft 26.3's debug screen entries: whether the F3 overlay is shown.
package net.minecraft.client;

public class DebugEntries {
    private boolean overlayVisible;

    public boolean isOverlayVisible() {
        return overlayVisible;
    }

    public void toggleOverlay() {
        overlayVisible = !overlayVisible;
    }
}
