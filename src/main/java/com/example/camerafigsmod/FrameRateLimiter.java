/*
 * Token-bucket limiter that admits an event only when an event bucket (refilled at
 * eventsPerSecond, capped at burstEvents) and a byte bucket (capped at one second of bytes) both
 * have enough. Both buckets start full, and a refused call consumes nothing.
 */
package com.example.camerafigsmod;

public final class FrameRateLimiter {
    private final int eventsPerSecond;
    private final long bytesPerSecond;
    private final int burstEvents;
    private double eventTokens;
    private double byteTokens;
    private long lastTime;
    private boolean initialized;

    public FrameRateLimiter(int eventsPerSecond, long bytesPerSecond, int burstEvents) {
        if (eventsPerSecond <= 0 || bytesPerSecond <= 0 || burstEvents <= 0) {
            throw new IllegalArgumentException("Rate limits must be positive");
        }
        this.eventsPerSecond = eventsPerSecond;
        this.bytesPerSecond = bytesPerSecond;
        this.burstEvents = burstEvents;
        this.eventTokens = burstEvents;
        this.byteTokens = bytesPerSecond;
    }

    public boolean tryAcquire(int bytes, long nowNanos) {
        // A request larger than one second of bytes could never fit in the byte bucket, so it is
        // refused without touching any state.
        if (bytes < 0 || bytes > bytesPerSecond) {
            return false;
        }
        if (!initialized) {
            initialized = true;
            lastTime = nowNanos;
        } else {
            long elapsed = nowNanos - lastTime;
            // Readings that do not move forward add nothing and leave lastTime where it was.
            if (elapsed > 0) {
                double seconds = elapsed / 1_000_000_000.0D;
                // With 30 events per second and an empty bucket, a call 50 ms later adds 1.5
                // tokens, so it succeeds and leaves 0.5.
                eventTokens = Math.min(burstEvents, eventTokens + seconds * eventsPerSecond);
                byteTokens = Math.min(bytesPerSecond, byteTokens + seconds * bytesPerSecond);
                lastTime = nowNanos;
            }
        }
        if (eventTokens < 1.0D || byteTokens < bytes) {
            return false;
        }
        eventTokens--;
        byteTokens -= bytes;
        return true;
    }
}
