/*
 * Robolectric checks of MainActivity through AndroidHost, whose Page shadow records each event
 * detail in AndroidHost.events. The saved URL is loaded, and hub events and snapshot replays reach
 * the page until destroy. Each bridge call queues its service intent, and the URL dialog
 * normalizes, refuses or blocks a new address.
 */
package com.evvelor.ob.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.webkit.CookieManager;
import android.widget.EditText;

import java.util.List;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidHost.Page.class)
public class MainActivityTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private AndroidHost host;

    @Before
    public void openApp() throws JSONException {
        // The URL is saved before AndroidHost builds the activity, since onCreate loads whatever
        // the store holds.
        ServerUrlStore.save(application, "https://obs.example");
        host = new AndroidHost();
    }

    @After
    public void closeApp() {
        host.close();
    }

    @Test
    public void opensTheSavedServerAndRelaysEventsToThePage() {
        assertEquals("https://obs.example", shadowOf(host.webView()).getLastLoadedUrl());
        assertEquals(List.of("{\"type\":\"status\",\"status\":\"idle\"}"), AndroidHost.events);

        RecordingEventHub.publish("{\"type\":\"warning\",\"message\":\"m\"}", false);
        // Calling the client's onPageFinished directly triggers replaySnapshot, which appends the
        // idle status a second time.
        shadowOf(host.webView()).getWebViewClient().onPageFinished(host.webView(), "https://obs.example");
        host.activity.destroy();
        // This is published after destroy, so the detached listener never sees it; the final list
        // holds no "late" warning.
        RecordingEventHub.publish("{\"type\":\"warning\",\"message\":\"late\"}", false);

        assertEquals(List.of("{\"type\":\"status\",\"status\":\"idle\"}", "{\"type\":\"warning\",\"message\":\"m\"}",
            "{\"type\":\"status\",\"status\":\"idle\"}"), AndroidHost.events);
        // A fresh host gives closeApp a live activity to close.
        host = new AndroidHost();
    }

    @Test
    public void bridgeCallsStartTheServiceWithTheirActionsAndExtras() {
        CookieManager.getInstance().setCookie("https://obs.example", "sid=7");

        host.bridge().start("{\"runId\":\"r-1\"}");
        host.bridge().pause();
        host.bridge().resume();
        host.bridge().setMic(false);
        host.bridge().stop();

        // The host loop is never run here, so no service is built and every intent stays recorded
        // in call order.
        List<Intent> intents = shadowOf(application).getAllStartedServices();
        assertEquals(List.of(RecordingService.ACTION_START, RecordingService.ACTION_PAUSE, RecordingService.ACTION_RESUME,
            RecordingService.ACTION_SET_MIC, RecordingService.ACTION_STOP), intents.stream().map(Intent::getAction).toList());
        assertEquals(RecordingService.class.getName(), intents.get(0).getComponent().getClassName());
        assertEquals("{\"runId\":\"r-1\"}", intents.get(0).getStringExtra(RecordingService.EXTRA_CONFIG));
        assertEquals("sid=7", intents.get(0).getStringExtra(RecordingService.EXTRA_COOKIE));
        // With true as the default, this passes only if the extra was present and false.
        assertFalse(intents.get(3).getBooleanExtra(RecordingService.EXTRA_ENABLED, true));
    }

    @Test
    public void serverUrlDialogSavesAGoodUrlAndRefusesABadOneOrDuringARecording() {
        // The scheme's case and the trailing slash are normalized away.
        saveInDialog("HTTP://127.0.0.1:9000/");
        assertEquals("http://127.0.0.1:9000", ServerUrlStore.get(application));
        assertEquals("http://127.0.0.1:9000", shadowOf(host.webView()).getLastLoadedUrl());

        saveInDialog("ftp://obs.example");
        assertEquals("服务器地址必须是可信的 HTTPS Origin", ShadowToast.getTextOfLatestToast());

        // Setting the hub's snapshot to a recording status is enough for hasActiveRecording,
        // without any service.
        RecordingEventHub.remember("{\"type\":\"status\",\"status\":\"recording\"}");
        saveInDialog("https://other.example");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("录音进行中"));
        assertEquals("http://127.0.0.1:9000", ServerUrlStore.get(application));
        assertEquals("http://127.0.0.1:9000", shadowOf(host.webView()).getLastLoadedUrl());
    }

    private void saveInDialog(String url) {
        shadowOf(host.activity.get()).clickMenuItem(MainActivity.MENU_SERVER_URL);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(url);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // run(0) still makes one pass, because its loop tests the time only after the body, so the
        // main looper is idled once.
        host.run(0);
    }
}
