// Stand-in for Minecraft's DeltaTracker: only what this mod calls.
package net.minecraft.client;

/** How far the frame lies between two game ticks. */
public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    /** The client's tracker: the partial tick is set by the frame loop and frozen while paused. */
    final class Timer implements DeltaTracker {
        private float partialTick;
        private float pausedPartialTick;
        private boolean paused;

        public void setPartialTick(float partialTick) {
            this.partialTick = partialTick;
        }

        public void advance() {
            this.paused = false;
        }

        public void pause() {
            this.pausedPartialTick = this.partialTick;
            this.paused = true;
        }

        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            return !runsNormally && this.paused ? this.pausedPartialTick : this.partialTick;
        }
    }
}
