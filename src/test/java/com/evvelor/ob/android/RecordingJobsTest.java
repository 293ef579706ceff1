/*
 * Runs whole recording jobs under Robolectric. Each test creates a run on ServerStub as the page
 * would and passes it to Bridge.start. It then drives AndroidHost until the awaited event
 * fragments reach the page. Finally it checks what ServerStub archived and patched, the service's
 * notification and the hub. Setup order matters: the stub's origin is saved before the host builds
 * the activity so the page loads it, and the cookie is set so start passes it to the service.
 */
package com.evvelor.ob.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.webkit.CookieManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Each recording job through MainActivity's bridge and RecordingService, against ServerStub. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidHost.Page.class)
public class RecordingJobsTest {
    private static final String RECORDING = "\"status\":\"recording\"";
    private static final String PAUSED = "\"status\":\"paused\"";
    private final Application application = RuntimeEnvironment.getApplication();
    private ServerStub stub;
    private AndroidHost host;

    @Before
    public void openApp() throws IOException, JSONException {
        // Port 0 lets the system pick a free port.
        stub = new ServerStub(0);
        ServerUrlStore.save(application, stub.origin());
        host = new AndroidHost();
        CookieManager.getInstance().setCookie(stub.origin(), stub.cookie);
    }

    @After
    public void closeApp() throws IOException {
        host.close();
        stub.close();
    }

    private ServerStub.Run startRecording() throws IOException {
        host.bridge().start(stub.createRunAsPage());
        host.await(RECORDING);
        // A fresh ServerStub numbers runs from 1, so the first run created is run-1.
        return stub.runs.get("run-1");
    }

    private Notification notification() {
        return shadowOf(application.getSystemService(NotificationManager.class)).getNotification(0x1005);
    }

    private List<String> notificationActions() {
        return Arrays.stream(notification().actions).map(action -> action.title.toString()).toList();
    }

    private void stopAndAwaitComplete() {
        host.bridge().stop();
        host.await("\"type\":\"complete\"");
    }

    @Test
    public void startStreamsFramesInOrderWithProgressAndNotification() throws IOException {
        ServerStub.Run run = startRecording();
        // await returns only when one event holds both fragments, here a progress event at exactly
        // 500 ms.
        host.await("\"type\":\"progress\"", "\"durationMs\":500");

        assertEquals(List.of("暂停", "停止"), notificationActions());
        assertTrue(RecordingEventHub.hasActiveRecording());
        stopAndAwaitComplete();
        // At 32 bytes per millisecond, as Tone delivers them, 16_000 bytes is at least 500 ms of
        // audio.
        assertTrue(run.archive.size() >= 16_000);
        // matches also compares the length with every sample the microphone gave, so no frame was
        // lost, repeated or left unsent.
        assertTrue(AndroidHost.Tone.matches(run.archive.toByteArray()));
    }

    @Test
    public void transcriptReachesThePageWithItsMetadata() throws IOException {
        startRecording();

        String interim = host.await("\"type\":\"interim\"");

        assertTrue(interim, interim.contains("\"sessionId\":\"session-1\",\"runId\":\"run-1\",\"segmentId\":\"segment-1\",\"baseMs\":0"));
    }

    @Test
    public void pauseFromTheNotificationAndResumeFromThePage() throws Exception {
        ServerStub.Run run = startRecording();
        host.run(300);

        // The first action is pause while recording, as the first test asserts. Sending its
        // PendingIntent queues a service intent that host.run delivers.
        notification().actions[0].actionIntent.send();
        host.await(PAUSED);
        // Waiting 300 ms before counting lets frames already in flight be archived, so the next
        // 300 ms must add none.
        host.run(300);
        int frames = run.nextSequence;
        host.run(300);

        assertEquals("paused", run.state);
        assertTrue(run.patches.get(0), run.patches.get(0).matches("\\{\"action\":\"pause\",\"cursorMs\":\\d+}"));
        assertEquals(frames, run.nextSequence);
        assertEquals(List.of("继续", "停止"), notificationActions());
        // Clearing the events drops the earlier recording status, so the await below needs a new
        // one after resume.
        AndroidHost.events.clear();
        host.bridge().resume();
        host.await(RECORDING);
        host.await("\"type\":\"progress\"");
        assertEquals("recording", run.state);
    }

    @Test
    public void microphoneOffPausesAndOnOnlyReportsStatus() throws IOException {
        startRecording();

        host.bridge().setMic(false);
        host.await(PAUSED, "\"micEnabled\":false");
        AndroidHost.events.clear();
        // Turning the microphone on again does not resume: the status stays paused and only
        // micEnabled changes.
        host.bridge().setMic(true);

        host.await(PAUSED, "\"micEnabled\":true");
    }

    @Test
    public void stopFinalizesTheRunAndEndsIdle() throws IOException {
        ServerStub.Run run = startRecording();
        host.run(500);

        stopAndAwaitComplete();
        // The extra time lets the service stop itself and host.run destroy it.
        host.run(300);

        assertEquals("finished", run.state);
        assertTrue(run.patches.get(0).startsWith("{\"action\":\"finalize\""));
        assertFalse(host.serviceRunning());
        assertFalse(RecordingEventHub.hasActiveRecording());
        assertTrue(AndroidHost.events.stream().noneMatch(event -> event.contains("\"type\":\"error\"")));
    }

    @Test
    public void runAlreadyFinishedOnTheServerCountsAsFinalized() throws IOException {
        ServerStub.Run run = startRecording();
        // Finalize now gets a 409 RUN_ALREADY_FINISHED from ServerStub, and the test requires that
        // no error event follows.
        run.state = "finished";

        stopAndAwaitComplete();

        assertTrue(AndroidHost.events.stream().noneMatch(event -> event.contains("\"type\":\"error\"")));
    }

    @Test
    public void droppedConnectionReconnectsWithAFreshTicketAndResends() throws IOException {
        ServerStub.Run run = startRecording();
        host.run(500);

        stub.dropConnections();
        // The awaited warning names the first reconnect attempt.
        host.await("网络波动，正在进行第 1 次补传重连");
        AndroidHost.events.clear();
        host.await("\"type\":\"progress\"");
        host.run(500);
        stopAndAwaitComplete();

        // One ticket came with the run and the second was fetched for the reconnect. ServerStub
        // lets each ticket open only one connection.
        assertEquals(2, stub.issuedTickets.size());
        // ServerStub archives only the frame carrying its next sequence. A full match therefore
        // means the resent frames filled the gap exactly once.
        assertTrue(AndroidHost.Tone.matches(run.archive.toByteArray()));
    }

    @Test
    public void serverWarningReachesThePage() throws IOException {
        startRecording();

        stub.broadcast("{\"type\":\"warning\",\"message\":\"识别排队中\"}");

        host.await("\"type\":\"warning\"", "识别排队中");
    }

    @Test
    public void secondStartIsRefusedAndTheFirstGoesOn() throws IOException {
        ServerStub.Run run = startRecording();

        // This creates run-2 on ServerStub, but the service refuses it while run-1 goes on.
        host.bridge().start(stub.createRunAsPage());
        host.await("\"type\":\"error\"", "已有录音正在运行");
        int frames = run.nextSequence;
        host.run(300);

        assertTrue(run.nextSequence > frames);
        assertTrue(stub.runs.get("run-2").archive.size() == 0);
    }

    @Test
    public void startWithoutMicrophonePermissionGivesOneErrorAndStaysIdle() throws IOException {
        // AndroidHost granted the microphone in its constructor, so it is taken back here.
        shadowOf(application).denyPermissions(Manifest.permission.RECORD_AUDIO);

        host.bridge().start(stub.createRunAsPage());
        host.await("\"type\":\"error\"");
        host.run(300);

        // Status events are filtered out, and exactly one error must remain.
        assertEquals(List.of("{\"type\":\"error\",\"message\":\"无法启动录音：麦克风权限未授予\"}"),
            AndroidHost.events.stream().filter(event -> !event.contains("\"type\":\"status\"")).toList());
        assertFalse(host.serviceRunning());
        assertFalse(RecordingEventHub.hasActiveRecording());
        // No PATCH reached the server for the run.
        assertTrue(stub.runs.get("run-1").patches.isEmpty());
    }
}
