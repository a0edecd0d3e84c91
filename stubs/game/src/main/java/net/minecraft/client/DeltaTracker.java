// Stand-in for Minecraft 26.3's DeltaTracker: how far the current frame is between two game ticks.
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean ignoreFrozenGame);

    /** The game loop's clock; the partial tick stands still while the game is paused. */
    final class Timer implements DeltaTracker {
        private float partialTick;
        private float pausedPartialTick;
        private boolean paused;

        public void update(float partialTick, boolean paused) {
            if (paused && !this.paused) pausedPartialTick = this.partialTick;
            this.paused = paused;
            this.partialTick = partialTick;
        }

        @Override
        public float getGameTimeDeltaPartialTick(boolean ignoreFrozenGame) {
            return paused && !ignoreFrozenGame ? pausedPartialTick : partialTick;
        }
    }
}
