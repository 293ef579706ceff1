/*
 * Runs one recording job end to end against ServerStub, pacing it with host.run and host.await. It
 * then prints each page event and each run's state, frame count, archived length and PATCH bodies.
 */
package com.evvelor.ob.android;

import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The README's start command: runs the app with Robolectric as its host against ServerStub, and
 * does what the server's page would do through the bridge: start, pause, resume and stop.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidHost.Page.class)
public class Launcher {
    @Test
    public void run() throws Exception {
        try (ServerStub stub = new ServerStub(Integer.getInteger("stub.port", 0))) {
            ServerUrlStore.save(RuntimeEnvironment.getApplication(), stub.origin());
            AndroidHost host = new AndroidHost();
            System.out.println("page: " + host.webView().getUrl());
            CookieManager.getInstance().setCookie(stub.origin(), stub.cookie);
            host.bridge().start(stub.createRunAsPage());
            host.run(4_000);
            host.bridge().pause();
            host.await("\"status\":\"paused\"");
            host.run(1_000);
            host.bridge().resume();
            host.run(3_000);
            host.bridge().stop();
            host.await("\"type\":\"complete\"");
            host.run(200);
            AndroidHost.events.forEach(event -> System.out.println("event: " + event));
            host.close();
            stub.runs.forEach((id, run) -> {
                byte[] pcm = run.archive.toByteArray();
                System.out.println("stub " + id + ": state " + run.state + ", " + run.nextSequence + " frames, "
                    + pcm.length + " bytes (" + pcm.length / 32 + " ms) archived, same as the microphone's "
                    + AndroidHost.Tone.samples + " samples: " + AndroidHost.Tone.matches(pcm));
                run.patches.forEach(patch -> System.out.println("stub " + id + " PATCH " + patch));
            });
        }
    }
}
