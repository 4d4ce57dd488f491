/*
 * Checks FrameRateLimiter's frame and byte allowances using explicit nanosecond times, so no real
 * clock is involved.
 */
package com.example.camerafigsmod;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class FrameRateLimiterTest {

    private static final long SECOND = 1_000_000_000L;

    @Test
    void burstIsRefusedThenRefilledUpToBurst() {
        // With these arguments three frames pass at once. Half a second refills one frame, at 2
        // per second, and even a minute refills no more than three.
        FrameRateLimiter limiter = new FrameRateLimiter(2, 1000, 3);
        for (int i = 0; i < 3; i++) assertTrue(limiter.tryAcquire(1, 0));
        assertFalse(limiter.tryAcquire(1, 0));
        assertTrue(limiter.tryAcquire(1, SECOND / 2));
        assertFalse(limiter.tryAcquire(1, SECOND / 2));
        for (int i = 0; i < 3; i++) assertTrue(limiter.tryAcquire(1, 60 * SECOND));
        assertFalse(limiter.tryAcquire(1, 60 * SECOND));
    }

    @Test
    void byteBudgetLimitsSizes() {
        // The byte allowance is 1000: 1001 is never accepted, 600 then 400 use it up, half a
        // second refills 500, and ten seconds still cap it at 1000.
        FrameRateLimiter limiter = new FrameRateLimiter(100, 1000, 100);
        assertFalse(limiter.tryAcquire(1001, 0));
        assertTrue(limiter.tryAcquire(600, 0));
        assertFalse(limiter.tryAcquire(600, 0));
        assertTrue(limiter.tryAcquire(400, 0));
        assertFalse(limiter.tryAcquire(1, 0));
        assertTrue(limiter.tryAcquire(500, SECOND / 2));
        assertFalse(limiter.tryAcquire(1001, 10 * SECOND));
    }
}
