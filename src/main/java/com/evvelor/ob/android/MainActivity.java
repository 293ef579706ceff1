/*
 * Hosts the server's page in a WebView and links it both ways. Each Bridge method becomes an
 * explicit RecordingService intent, and every message from RecordingEventHub is dispatched into
 * the page on the UI thread. The listener is attached in onCreate and detached in onDestroy, and
 * each finished page load asks the hub to replay its snapshot. The menu changes the saved server
 * URL, which ServerUrlStore validates, and refuses the change while a recording is active.
 */
package com.evvelor.ob.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONException;

/**
 * Shows the server's page and joins it to RecordingService. The page calls the bridge named
 * {@link #BRIDGE}, and each recording event reaches it as a window "evvelor-recording" event whose
 * detail is the event's JSON.
 */
public final class MainActivity extends Activity {
    static final String BRIDGE = "EvvelorAndroid";
    static final int MENU_SERVER_URL = 1;

    /**
     * The listener is kept in a field so the same instance goes to attach and detach. Hub messages
     * may arrive off the UI thread, but WebView calls must be made on it, hence runOnUiThread.
     */
    private final RecordingEventHub.Listener listener = message -> runOnUiThread(() -> showEvent(message));
    private WebView webView;
    /**
     * This field is volatile because the UI thread writes it and Bridge.start reads it on a
     * WebView thread to pick the cookie.
     */
    private volatile String serverUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // A client of its own keeps navigation inside the WebView.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Each load, including the reload after a server change, makes the hub send its
                // snapshot again. MainActivityTest sees a second idle status arrive this way.
                RecordingEventHub.replaySnapshot();
            }
        });
        webView.addJavascriptInterface(new Bridge(), BRIDGE);
        setContentView(webView);
        serverUrl = ServerUrlStore.get(this);
        webView.loadUrl(serverUrl);
        // Attaching delivers the hub's current snapshot at once, so the WebView must already
        // exist; MainActivityTest gets the idle status as its first event.
        RecordingEventHub.attach(listener);
        requestMissingPermissions();
    }

    @Override
    protected void onDestroy() {
        // The listener is detached before the WebView is destroyed, so later events no longer
        // reach it.
        RecordingEventHub.detach(listener);
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SERVER_URL, Menu.NONE, "服务器地址");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != MENU_SERVER_URL) {
            return super.onOptionsItemSelected(item);
        }
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        input.setText(serverUrl);
        new AlertDialog.Builder(this)
            .setTitle("服务器地址")
            .setView(input)
            .setNegativeButton("取消", null)
            .setPositiveButton("保存", (dialog, which) -> saveServerUrl(input.getText().toString()))
            .show();
        return true;
    }

    private void saveServerUrl(String value) {
        // While the hub reports a recording, nothing is saved and nothing reloads.
        if (RecordingEventHub.hasActiveRecording()) {
            Toast.makeText(this, "录音进行中，请先保存当前录音再更换服务器地址", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            serverUrl = ServerUrlStore.save(this, value);
            webView.loadUrl(serverUrl);
        } catch (JSONException error) {
            Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void showEvent(String message) {
        // Event JSON is a valid JavaScript literal, so it goes into the call as it is.
        webView.evaluateJavascript(
            "window.dispatchEvent(new CustomEvent(\"evvelor-recording\", {detail: " + message + "}))", null);
    }

    private void requestMissingPermissions() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU).
        String[] wanted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? new String[] {android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.POST_NOTIFICATIONS}
            : new String[] {android.Manifest.permission.RECORD_AUDIO};
        for (String permission : wanted) {
            // Android asks only for those still missing.
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                // The result is not awaited. If the microphone is refused, a later start makes the
                // service report an error (see RecordingJobsTest).
                requestPermissions(wanted, 1);
                return;
            }
        }
    }

    private Intent serviceIntent(String action) {
        return new Intent(this, RecordingService.class).setAction(action);
    }

    /** Called by the page from a WebView thread. */
    final class Bridge {
        @JavascriptInterface
        public void start(String configJson) {
            // Only start uses startForegroundService, which obliges the service to go foreground
            // soon after. The cookie is the WebView's cookie for serverUrl, so the service acts
            // with the page's session; it may be null.
            startForegroundService(serviceIntent(RecordingService.ACTION_START)
                .putExtra(RecordingService.EXTRA_CONFIG, configJson)
                .putExtra(RecordingService.EXTRA_COOKIE, CookieManager.getInstance().getCookie(serverUrl)));
        }

        @JavascriptInterface
        public void pause() {
            startService(serviceIntent(RecordingService.ACTION_PAUSE));
        }

        @JavascriptInterface
        public void resume() {
            startService(serviceIntent(RecordingService.ACTION_RESUME));
        }

        @JavascriptInterface
        public void stop() {
            startService(serviceIntent(RecordingService.ACTION_STOP));
        }

        @JavascriptInterface
        public void setMic(boolean enabled) {
            startService(serviceIntent(RecordingService.ACTION_SET_MIC).putExtra(RecordingService.EXTRA_ENABLED, enabled));
        }
    }
}
