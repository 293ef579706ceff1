/*
 * Checks ReliablePcmQueue's framing, its byte budget, acknowledgement and resend.
 */
package com.evvelor.ob.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.List;

import org.junit.Test;

public class ReliablePcmQueueTest {
    @Test
    public void framesCarryABigEndianSequenceBeforeThePcm() {
        ReliablePcmQueue queue = new ReliablePcmQueue(64_000);

        queue.enqueue(new byte[] {9, 9});

        // Sequences start at 0, so the second frame is 1. Two 6-byte frames (4 header bytes plus 2
        // of PCM) make the 12 pending bytes.
        assertArrayEquals(new byte[] {0, 0, 0, 1, 1, 2}, queue.enqueue(new byte[] {1, 2}));
        assertEquals(12, queue.pendingBytes());
        assertThrows(IllegalArgumentException.class, () -> queue.enqueue(new byte[] {1, 2, 3}));
        assertThrows(IllegalArgumentException.class, () -> queue.enqueue(new byte[0]));
        assertThrows(IllegalArgumentException.class, () -> new ReliablePcmQueue(63_999));
    }

    @Test
    public void acknowledgeFreesEarlierFramesAndResendReturnsTheRestInOrder() {
        ReliablePcmQueue queue = new ReliablePcmQueue(64_000);
        for (int index = 0; index < 4; index++) {
            queue.enqueue(new byte[] {(byte) index, 0});
        }

        // acknowledge(1) frees frames 0 and 1, leaving 2 and 3. resendFrom returns copies, so
        // writing into one leaves the queue unchanged.
        queue.acknowledge(1);
        List<byte[]> resent = queue.resendFrom(2);
        resent.get(0)[4] = 42;

        assertEquals(2, resent.size());
        assertArrayEquals(new byte[] {0, 0, 0, 3, 3, 0}, resent.get(1));
        assertEquals(2, queue.resendFrom(2).get(0)[4]);
        assertEquals(12, queue.pendingBytes());
    }

    @Test
    public void overflowLeavesTheSequenceUnused() {
        ReliablePcmQueue queue = new ReliablePcmQueue(64_000);
        queue.enqueue(new byte[63_990]);

        // 63_994 bytes are held, and another 8-byte frame would pass 64_000, so it is refused
        // without using sequence 1.
        assertThrows(IllegalStateException.class, () -> queue.enqueue(new byte[4]));
        queue.acknowledge(1);

        assertArrayEquals(new byte[] {0, 0, 0, 1, 0, 0, 0, 0}, queue.enqueue(new byte[4]));
    }
}
