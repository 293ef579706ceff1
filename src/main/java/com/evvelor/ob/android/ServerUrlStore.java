/*
 * Stores the server origin in private shared preferences and falls back to the build default when
 * none is saved. save normalizes the value with RecordingConfig.normalizedOrigin first, allowing
 * http only in debug builds. It writes only the normalized form, and input that fails the check
 * throws JSONException before anything is stored.
 */
package com.evvelor.ob.android;

import android.content.Context;

import org.json.JSONException;

final class ServerUrlStore {
    private static final String PREFERENCES = "evvelor_android";
    private static final String KEY_SERVER_URL = "server_url";

    private ServerUrlStore() {
    }

    static String get(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getString(KEY_SERVER_URL, BuildConfig.DEFAULT_SERVER_URL);
    }

    static String save(Context context, String value) throws JSONException {
        String normalized = RecordingConfig.normalizedOrigin(value, BuildConfig.DEBUG);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_SERVER_URL, normalized)
            .apply();
        return normalized;
    }
}
