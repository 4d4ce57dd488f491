package com.example.camerafigsmod;

/** Validity token for a stream, tied to one world generation until invalidated. */
final class StreamLease {
    private final long worldGeneration;
    /**
     * This field is volatile so an invalidation on one thread is seen by readers on another.
     */
    private volatile boolean active = true;

    StreamLease(long worldGeneration) {
        this.worldGeneration = worldGeneration;
    }

    /**
     * A lease is valid only until it is invalidated and while the world generation is unchanged.
     */
    boolean valid(long currentGeneration) {
        return active && worldGeneration == currentGeneration;
    }

    void invalidate() {
        active = false;
    }
}
