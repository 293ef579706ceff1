/*
 * Passes recording status messages, as JSON strings, to at most one listener at a time and keeps
 * the latest snapshot so a new listener catches up at once. All state sits in static atomic
 * references shared by every caller. attach replaces any earlier listener and delivers the
 * snapshot to it. detach clears the listener only if it is still current, so a late detach cannot
 * remove a newer listener.
 */
package com.evvelor.ob.android;

import java.util.concurrent.atomic.AtomicReference;

final class RecordingEventHub {
    interface Listener {
        void onEvent(String message);
    }

    private static final AtomicReference<Listener> listener = new AtomicReference<>();
    private static final AtomicReference<String> snapshot = new AtomicReference<>(
        "{\"type\":\"status\",\"status\":\"idle\"}"
    );

    private RecordingEventHub() {
    }

    static void attach(Listener next) {
        listener.set(next);
        next.onEvent(snapshot.get());
    }

    static void detach(Listener current) {
        listener.compareAndSet(current, null);
    }

    static void publish(String message, boolean keepAsSnapshot) {
        if (keepAsSnapshot) {
            snapshot.set(message);
        }
        Listener current = listener.get();
        if (current != null) {
            current.onEvent(message);
        }
    }

    static void remember(String message) {
        snapshot.set(message);
    }

    static void replaySnapshot() {
        Listener current = listener.get();
        if (current != null) {
            current.onEvent(snapshot.get());
        }
    }

    /**
     * Decides by substring: any snapshot without "status":"idle" written exactly this way counts
     * as active.
     */
    static boolean hasActiveRecording() {
        return !snapshot.get().contains("\"status\":\"idle\"");
    }
}
