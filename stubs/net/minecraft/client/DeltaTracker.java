// Stand-in for Minecraft's DeltaTracker: how far the frame is between two ticks.
package net.minecraft.client;

public class DeltaTracker {
    private final float partialTick;

    public DeltaTracker(float partialTick) {
        this.partialTick = partialTick;
    }

    public float getGameTimeDeltaPartialTick(boolean runsNormally) {
        return partialTick;
    }
}
