package com.example.camerafigsmod;

/**
 * Generation-tagged lifecycle for a camera capture worker.
 */
public final class CameraLifecycle {

    public enum State {
        STOPPED,
        STARTING,
        RUNNING,
        STOPPING,
        ERROR
    }

    private State state = State.STOPPED;
    private long generation;
    private boolean requested;
    private boolean restartRequested;

    public synchronized State state() {
        return state;
    }

    /** Invalidates every older worker and returns the token owned by the new requested capture. */
    public synchronized long begin() {
        requested = true;
        restartRequested = false;
        state = State.STARTING;
        // Pre-increment gives a token unlike every earlier one, so isCurrent rejects all older
        // workers from here on.
        return ++generation;
    }

    public synchronized boolean isCurrent(long token) {
        return requested && token == generation;
    }

    public synchronized boolean canPublish(long token) {
        return isCurrent(token) && state == State.RUNNING;
    }

    public synchronized boolean completeStart(long token) {
        if (!isCurrent(token) || state != State.STARTING) {
            return false;
        }
        state = State.RUNNING;
        return true;
    }

    public synchronized boolean fail(long token) {
        if (!isCurrent(token)) {
            return false;
        }
        requested = false;
        restartRequested = false;
        // Bumping the generation also invalidates the failing worker's own token, so its later
        // completeStart or canPublish calls return false.
        ++generation;
        state = State.ERROR;
        return true;
    }

    /** Requests a close without a following restart. */
    public synchronized long stop() {
        return stop(false);
    }

    public synchronized long stop(boolean restartAfterClose) {
        // A repeat stop during STOPPING keeps the existing token, so the worker already closing
        // can still match completeStop.
        if (state == State.STOPPING) {
            // A normal teardown must not turn an already-requested restart into an open().
            if (!restartAfterClose) {
                restartRequested = false;
            }
            return generation;
        }
        requested = false;
        restartRequested = restartAfterClose;
        state = State.STOPPING;
        return ++generation;
    }

    /** Only the worker that owns the matching stop token may complete it. */
    public synchronized boolean completeStop(long token) {
        // Requires no newer begin(); begin() also bumps the generation, which makes this close
        // stale.
        if (generation == token && !requested) {
            state = State.STOPPED;
            return true;
        }
        return false;
    }

    /** Marks a failed close as an error and drops any queued restart. */
    public synchronized boolean closeFailed(long token) {
        if (generation != token || requested || state != State.STOPPING) {
            return false;
        }
        restartRequested = false;
        state = State.ERROR;
        return true;
    }

    /** Consumes a queued restart request once the old worker has really stopped. */
    public synchronized boolean takeRestart(long token) {
        // A restart is taken only after completeStop reached STOPPED under the same token; any
        // begin, fail or disconnect in between changes the generation.
        if (generation != token || state != State.STOPPED || !restartRequested) {
            return false;
        }
        restartRequested = false;
        return true;
    }

    /** Generation teardown for disconnect; intentionally ignores an unfinished close. */
    public synchronized void disconnect() {
        requested = false;
        restartRequested = false;
        ++generation;
        // Goes straight to STOPPED; a worker still closing holds an older token, so its
        // completeStop and closeFailed return false.
        state = State.STOPPED;
    }
}
