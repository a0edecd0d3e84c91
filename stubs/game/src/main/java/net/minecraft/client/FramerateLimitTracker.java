// Stand-in for Minecraft 26.3's FramerateLimitTracker: the frame limit the game loop paces by (260 = unlimited).
package net.minecraft.client;

public class FramerateLimitTracker {
    private static final long AFK_MILLIS = 30_000L;
    private final Options options;
    private long latestInputTime = System.currentTimeMillis();

    public FramerateLimitTracker(Options options) {
        this.options = options;
    }

    /** The frame-rate option, or 30 once the player has been away for 30 s with the AFK inactivity limit. */
    public int getFramerateLimit() {
        int limit = options.framerateLimit().get();
        if (options.inactivityFpsLimit().get() == InactivityFpsLimit.AFK
                && System.currentTimeMillis() - latestInputTime > AFK_MILLIS) {
            return Math.min(limit, 30);
        }
        return limit;
    }

    public void onInputReceived() {
        latestInputTime = System.currentTimeMillis();
    }
}
