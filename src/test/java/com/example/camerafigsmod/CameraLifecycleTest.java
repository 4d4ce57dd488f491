/*
 * Drives CameraLifecycle through start, stop, restart, failure and disconnect, checking that each
 * transition succeeds only with the newest token. begin and stop hand out tokens. completeStart,
 * completeStop, fail, closeFailed and takeRestart take a token back, and they refuse it once a
 * later call has replaced it.
 */
package com.example.camerafigsmod;

import static com.example.camerafigsmod.CameraLifecycle.State.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CameraLifecycleTest {

    private final CameraLifecycle camera = new CameraLifecycle();

    /**
     * Starts a session and completes it, returning the token that a running session publishes
     * with.
     */
    private long running() {
        long token = camera.begin();
        assertTrue(camera.completeStart(token));
        return token;
    }

    /**
     * A token one below the current one is refused. The start token stops counting once stop
     * issues its own, and a stop begun while STOPPED is superseded by the next begin.
     */
    @Test
    void startThenStopWithStaleTokensRefused() {
        long token = camera.begin();
        assertFalse(camera.canPublish(token));
        assertFalse(camera.completeStart(token - 1));
        assertTrue(camera.completeStart(token));
        assertEquals(RUNNING, camera.state());
        assertTrue(camera.canPublish(token));
        long stop = camera.stop();
        assertEquals(STOPPING, camera.state());
        assertFalse(camera.canPublish(token));
        assertFalse(camera.completeStop(token));
        assertTrue(camera.completeStop(stop));
        assertEquals(STOPPED, camera.state());
        assertFalse(camera.takeRestart(stop));
        stop = camera.stop();
        long next = camera.begin();
        assertFalse(camera.completeStop(stop));
        assertTrue(camera.completeStart(next));
    }

    /**
     * Repeating stop(true) hands back the same token. The restart can be taken only after
     * completeStop, and only once, and a later plain stop clears the request so nothing is taken.
     */
    @Test
    void restartIsTakenOnceAndCancelledByPlainStop() {
        running();
        long stop = camera.stop(true);
        assertEquals(stop, camera.stop(true));
        assertFalse(camera.takeRestart(stop));
        assertTrue(camera.completeStop(stop));
        assertFalse(camera.takeRestart(stop - 1));
        assertTrue(camera.takeRestart(stop));
        assertFalse(camera.takeRestart(stop));
        running();
        stop = camera.stop(true);
        assertEquals(stop, camera.stop());
        assertTrue(camera.completeStop(stop));
        assertFalse(camera.takeRestart(stop));
    }

    /**
     * fail and closeFailed each succeed once per token. A failed start cannot complete, and
     * closeFailed leaves completeStop valid but drops the pending restart.
     */
    @Test
    void failAndCloseFailedEnterError() {
        long token = camera.begin();
        assertFalse(camera.fail(token - 1));
        assertTrue(camera.fail(token));
        assertEquals(ERROR, camera.state());
        assertFalse(camera.fail(token));
        assertFalse(camera.completeStart(token));
        running();
        long stop = camera.stop(true);
        assertFalse(camera.closeFailed(stop - 1));
        assertTrue(camera.closeFailed(stop));
        assertEquals(ERROR, camera.state());
        assertFalse(camera.closeFailed(stop));
        assertTrue(camera.completeStop(stop));
        assertFalse(camera.takeRestart(stop));
    }

    /**
     * disconnect returns straight to STOPPED even in the middle of a stop, after which neither the
     * running token nor the stop token is accepted.
     */
    @Test
    void disconnectInvalidatesEveryToken() {
        long token = running();
        long stop = camera.stop(true);
        camera.disconnect();
        assertEquals(STOPPED, camera.state());
        assertFalse(camera.canPublish(token));
        assertFalse(camera.completeStop(stop));
        assertFalse(camera.closeFailed(stop));
        assertFalse(camera.takeRestart(stop));
    }
}
