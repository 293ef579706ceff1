/*
 * Drives MainActivity and RecordingService on the test thread. run() repeatedly destroys a
 * self-stopped service, delivers queued service intents to one ServiceController and idles the
 * main looper. await() repeats run() until an event matches.
 */
package com.evvelor.ob.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the Android host, under Robolectric: it launches MainActivity as the launcher
 * does, hands each service intent that the app starts to RecordingService as Android would, gives
 * the microphone a 440 Hz tone at real-time pace, and keeps each event that reaches the page
 * (with {@code @Config(shadows = AndroidHost.Page.class)}).
 */
final class AndroidHost {
    /** The detail of each event that the page was handed, oldest first. */
    static final List<String> events = new CopyOnWriteArrayList<>();
    final ActivityController<MainActivity> activity;
    private final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
    private ServiceController<RecordingService> service;
    private int startId;

    /** Launches the app as a user who allows the microphone. */
    AndroidHost() {
        application.grantPermissions(Manifest.permission.RECORD_AUDIO);
        events.clear();
        Tone.samples = 0;
        ShadowAudioRecord.setSourceProvider(record -> new Tone());
        activity = Robolectric.buildActivity(MainActivity.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    }

    WebView webView() {
        return (WebView) ((ViewGroup) activity.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    MainActivity.Bridge bridge() {
        return (MainActivity.Bridge) shadowOf(webView()).getJavascriptInterface(MainActivity.BRIDGE);
    }

    boolean serviceRunning() {
        return service != null;
    }

    /** Plays the host until an event holding each fragment reaches the page, for at most 10 s. */
    String await(String... fragments) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            for (String event : events) {
                if (List.of(fragments).stream().allMatch(event::contains)) {
                    return event;
                }
            }
            run(20);
        }
        throw new AssertionError("No event with " + List.of(fragments) + " in " + events);
    }

    /** Plays the host for the given time: service intents and main-thread tasks. */
    void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        do {
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
            for (Intent intent; (intent = application.getNextStartedService()) != null; ) {
                if (service == null) {
                    service = Robolectric.buildService(RecordingService.class, intent).create();
                }
                service.withIntent(intent).startCommand(0, ++startId);
            }
            looper.idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Ends the activity and any recording left, so the next run starts idle. */
    void close() {
        if (service != null) {
            service.destroy();
        }
        activity.destroy();
        RecordingEventHub.remember("{\"type\":\"status\",\"status\":\"idle\"}");
    }

    /** The page's side of the WebView: it keeps each event handed to it. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Unlike a real WebView, no page script runs here. The detail is cut from the script
            // text, dropping the closing "}))" that MainActivity's script ends with.
            events.add(script.substring(script.indexOf("detail: ") + 8, script.length() - 3));
            super.evaluateJavascript(script, callback);
        }
    }

    /** Microphone input: sample n of a 440 Hz tone, n counted across every recorder. */
    static final class Tone implements ShadowAudioRecord.AudioRecordSource {
        static long samples;
        private final long startNanos = System.nanoTime();
        private long read;

        static short sample(long index) {
            return (short) (8_000 * Math.sin(2 * Math.PI * 440 * index / 16_000.0));
        }

        /** Whether pcm holds every sample that the microphone gave, in order. */
        static boolean matches(byte[] pcm) {
            boolean same = pcm.length / 2 == samples;
            for (int index = 0; same && index < pcm.length; index += 2) {
                same = (short) ((pcm[index] & 0xff) | (pcm[index + 1] << 8)) == sample(index / 2);
            }
            return same;
        }

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            long dueBytes;
            while ((dueBytes = (System.nanoTime() - startNanos) * 32 / 1_000_000) < read + size) {
                try {
                    Thread.sleep(Math.max(1, (read + size - dueBytes) / 32));
                } catch (InterruptedException error) {
                    Thread.currentThread().interrupt();
                    return 0;
                }
            }
            read += size;
            synchronized (Tone.class) {
                for (int index = offset; index + 1 < offset + size; index += 2) {
                    short value = sample(samples++);
                    data[index] = (byte) value;
                    data[index + 1] = (byte) (value >> 8);
                }
            }
            return size;
        }
    }
}
