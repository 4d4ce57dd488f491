/*
 * Checks that ClientFrameInbox keeps one pending update per sender until drain empties it, and how
 * it behaves at the MAX_SENDERS bound, which these assertions put at 64. offer answers true only
 * when the sender had no pending update.
 */
package com.example.camerafigsmod;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;

class ClientFrameInboxTest {

    private final ClientFrameInbox inbox = new ClientFrameInbox();

    @Test
    void framesOfOneSenderCoalesceUntilDrain() {
        UUID sender = UUID.randomUUID();
        byte[] latest = {2};
        // The second offer replaces the first, so drain returns only latest, together with its
        // circle flag.
        assertTrue(inbox.offer(sender, new byte[] {1}, false));
        assertFalse(inbox.offer(sender, latest, true));
        Map<UUID, ClientFrameInbox.Update> batch = inbox.drain();
        assertEquals(1, batch.size());
        assertSame(latest, batch.get(sender).imageData());
        assertTrue(batch.get(sender).circle());
        assertTrue(inbox.drain().isEmpty());
        assertTrue(inbox.offer(sender, latest, false));
    }

    /**
     * With 64 senders pending, a new sender's frame is dropped. A new sender's stop (null data)
     * still gets in by pushing out the frame of senders.get(1), while the stop already held for
     * senders.get(0) stays.
     */
    @Test
    void senderBoundRefusesNewFramesButKeepsStops() {
        List<UUID> senders = Stream.generate(UUID::randomUUID).limit(ClientFrameInbox.MAX_SENDERS).toList();
        UUID late = UUID.randomUUID();
        fill(senders);
        inbox.offer(late, new byte[1], false);
        Map<UUID, ClientFrameInbox.Update> batch = inbox.drain();
        assertEquals(64, batch.size());
        assertFalse(batch.containsKey(late));
        fill(senders);
        inbox.offer(late, null, false);
        batch = inbox.drain();
        assertEquals(64, batch.size());
        assertTrue(batch.get(late).isStop());
        assertTrue(batch.get(senders.get(0)).isStop());
        assertFalse(batch.containsKey(senders.get(1)));
    }

    // The first sender holds a stop, the rest hold frames.
    private void fill(List<UUID> senders) {
        for (int i = 0; i < senders.size(); i++) inbox.offer(senders.get(i), i == 0 ? null : new byte[1], false);
    }
}
