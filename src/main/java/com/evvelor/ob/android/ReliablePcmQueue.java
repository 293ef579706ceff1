/*
 * Wraps outgoing PCM chunks in numbered frames and keeps each frame until the receiver
 * acknowledges it, so frames can be sent again after a reconnect. The total bytes held are capped.
 * enqueue appends a frame, acknowledge drops frames numbered below the receiver's next expected
 * sequence, and resendFrom does the same and then returns copies of what is left. Every method is
 * synchronized on the instance.
 */
package com.evvelor.ob.android;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ReliablePcmQueue {
    private final int maxPendingBytes;
    private final LinkedHashMap<Integer, byte[]> pending = new LinkedHashMap<>();
    private int nextSequence;
    private int pendingBytes;

    ReliablePcmQueue(int maxPendingBytes) {
        // The cap must be at least 64,000 bytes.
        if (maxPendingBytes < 16_000 * 2 * 2) {
            throw new IllegalArgumentException("音频补传缓冲上限无效");
        }
        this.maxPendingBytes = maxPendingBytes;
    }

    synchronized byte[] enqueue(byte[] pcm) {
        // Null, empty and odd-length chunks are rejected. A 640-byte chunk becomes a 644-byte
        // frame.
        if (pcm == null || pcm.length == 0 || (pcm.length & 1) != 0) {
            throw new IllegalArgumentException("PCM 分片无效");
        }
        // Frame layout: 4-byte big-endian sequence number followed by the PCM bytes.
        byte[] frame = ByteBuffer.allocate(pcm.length + 4)
            .order(ByteOrder.BIG_ENDIAN)
            .putInt(nextSequence)
            .put(pcm)
            .array();
        // When the cap would be exceeded, nothing is stored and the sequence number does not
        // advance, so the next enqueue reuses the same number.
        if (pendingBytes + frame.length > maxPendingBytes) {
            throw new IllegalStateException("网络中断时间过长，音频补传缓冲已满");
        }
        pending.put(nextSequence, frame);
        pendingBytes += frame.length;
        nextSequence++;
        return frame;
    }

    synchronized void acknowledge(int nextExpectedSequence) {
        // A negative value is ignored and nothing is removed.
        if (nextExpectedSequence < 0) {
            return;
        }
        Iterator<Map.Entry<Integer, byte[]>> iterator = pending.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, byte[]> entry = iterator.next();
            // Keys were inserted in increasing order, so the loop can stop at the first key not
            // yet acknowledged.
            if (entry.getKey() >= nextExpectedSequence) {
                break;
            }
            pendingBytes -= entry.getValue().length;
            iterator.remove();
        }
    }

    synchronized List<byte[]> resendFrom(int nextExpectedSequence) {
        acknowledge(nextExpectedSequence);
        List<byte[]> frames = new ArrayList<>();
        for (Map.Entry<Integer, byte[]> entry : pending.entrySet()) {
            if (entry.getKey() >= nextExpectedSequence) {
                // Returns copies, so callers cannot change the frames the queue holds.
                frames.add(entry.getValue().clone());
            }
        }
        return frames;
    }

    synchronized int pendingBytes() {
        return pendingBytes;
    }

    synchronized int nextSequence() {
        return nextSequence;
    }
}
