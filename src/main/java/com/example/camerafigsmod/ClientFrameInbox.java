/*
 * Per-connection mailbox that keeps only the newest frame or stop update for each sender, in
 * insertion order. offer returns true only for the first update since the last drain, which tells
 * the caller to queue one drain. drain hands back a copy and clears the flag, so the next offer
 * schedules again.
 */
package com.example.camerafigsmod;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

final class ClientFrameInbox {

    static final int MAX_SENDERS = 64;

    record Update(byte[] imageData, boolean circle) {
        boolean isStop() {
            return imageData == null;
        }
    }

    private final LinkedHashMap<UUID, Update> pending = new LinkedHashMap<>();
    private boolean scheduled;

    /** Bounds senders but always retains stream terminations. */
    synchronized boolean offer(UUID sender, byte[] imageData, boolean circle) {
        boolean stop = imageData == null;
        // When 64 other senders are already waiting, a new sender's frame is refused, but a stop
        // evicts the earliest-inserted non-stop entry, or the earliest entry if all are stops.
        if (!pending.containsKey(sender) && pending.size() >= MAX_SENDERS) {
            if (!stop) {
                return false;
            }
            // Preserve a termination before discarding an unrelated sender's latest frame.
            UUID victim = pending.entrySet().stream()
                    .filter(entry -> !entry.getValue().isStop())
                    .map(Map.Entry::getKey)
                    .findFirst()
                    .orElseGet(() -> pending.keySet().iterator().next());
            pending.remove(victim);
        }
        pending.put(sender, new Update(imageData, circle));
        if (scheduled) {
            return false;
        }
        scheduled = true;
        return true;
    }

    synchronized Map<UUID, Update> drain() {
        Map<UUID, Update> batch = new LinkedHashMap<>(pending);
        pending.clear();
        scheduled = false;
        return batch;
    }
}
