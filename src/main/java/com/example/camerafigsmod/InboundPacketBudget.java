/*
 * Per-connection gate in which tryBegin admits a packet only while the gate is open, fewer than
 * four admitted packets await complete(), and the frame or stop limiter allows it. Each true
 * result must be matched by exactly one complete().
 */
package com.example.camerafigsmod;

/** Bounds server work accepted from one connection after packet decoding. */
final class InboundPacketBudget {
    private final FrameRateLimiter frames = new FrameRateLimiter(30, 900L * 1024L, 2);
    private final FrameRateLimiter stops = new FrameRateLimiter(2, 64L, 2);
    private int pending;
    private boolean closed;

    synchronized boolean tryBegin(boolean frame, int bytes, long now) {
        if (closed || pending >= 4 || !(frame ? frames : stops).tryAcquire(bytes, now)) {
            return false;
        }
        pending++;
        return true;
    }

    synchronized void complete() {
        if (pending > 0) pending--;
    }

    synchronized void close() {
        closed = true;
    }
}
