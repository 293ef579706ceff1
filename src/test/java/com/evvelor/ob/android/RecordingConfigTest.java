/*
 * Checks RecordingConfig.fromJson, which throws JSONException for any invalid field, and
 * withTicket, which yields a renewed copy.
 */
package com.evvelor.ob.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class RecordingConfigTest {
    private static final String COOKIE = "session=1";

    /**
     * This config passes. Each failing case below overrides one key, so only that field can be the
     * cause.
     */
    private static JSONObject valid() throws JSONException {
        return new JSONObject()
            .put("webBaseUrl", "HTTPS://Obs.example/")
            .put("webSocketUrl", "wss://asr.example:8443/ws/asr?lang=zh&ticket=abc")
            .put("ticketExpiresAt", 1_000L)
            .put("reconnectGraceSeconds", 3)
            .put("sessionId", "s-1")
            .put("runId", "r-1")
            .put("segmentId", "g-1")
            .put("baseMs", 0)
            .put("sendIntervalMs", 2_000);
    }

    @Test
    public void acceptsAValidConfigWithTheOriginNormalized() throws JSONException {
        RecordingConfig config = RecordingConfig.fromJson(valid(), COOKIE, false);

        // Only the scheme is lowercased and the trailing slash dropped; the host keeps its case.
        assertEquals("https://Obs.example", config.webBaseUrl);
        assertEquals("wss://asr.example:8443/ws/asr?lang=zh&ticket=abc", config.webSocketUrl);
        assertEquals(COOKIE, config.cookieHeader);
    }

    @Test
    public void refusesEachInvalidField() throws JSONException {
        // The cases bound the accepted values. reconnectGraceSeconds is refused at 2 and 61 while
        // 3 passes, and sendIntervalMs is refused at 19 and 2_001 while 2_000 passes. Ids with a
        // space, empty ids and ids of 129 characters are refused. The WebSocket URL needs wss, the
        // /ws/asr path, a non-empty ticket parameter and no fragment.
        Object[][] cases = {
            {"webBaseUrl", "http://obs.example"}, {"webBaseUrl", "https://obs.example/app"},
            {"webBaseUrl", "https://user@obs.example"}, {"webBaseUrl", "https://obs.example/?a=1"},
            {"webBaseUrl", "https:///"},
            {"webSocketUrl", "ws://asr.example/ws/asr?ticket=abc"}, {"webSocketUrl", "wss://asr.example/asr?ticket=abc"},
            {"webSocketUrl", "wss://asr.example/ws/asr?ticket="}, {"webSocketUrl", "wss://asr.example/ws/asr?myticket=abc"},
            {"webSocketUrl", "wss://asr.example/ws/asr?ticket=abc#x"},
            {"sessionId", "s 1"}, {"runId", ""}, {"segmentId", "g".repeat(129)},
            {"baseMs", -1}, {"baseMs", 31_536_000_001L}, {"ticketExpiresAt", 0},
            {"reconnectGraceSeconds", 2}, {"reconnectGraceSeconds", 61},
            {"sendIntervalMs", 19}, {"sendIntervalMs", 2_001},
        };
        for (Object[] field : cases) {
            JSONObject json = valid().put((String) field[0], field[1]);
            // The message names the field and value, so a failure shows which case was accepted.
            assertThrows(field[0] + "=" + field[1], JSONException.class, () -> RecordingConfig.fromJson(json, COOKIE, false));
        }
        assertThrows(JSONException.class, () -> RecordingConfig.fromJson(valid(), " ", false));
        // A blank or null cookie header is refused too.
        assertThrows(JSONException.class, () -> RecordingConfig.fromJson(valid(), null, false));
    }

    @Test
    public void acceptsCleartextOnlyWhenAllowed() throws JSONException {
        JSONObject local = valid()
            .put("webBaseUrl", "http://127.0.0.1:8080")
            .put("webSocketUrl", "ws://127.0.0.1:8080/ws/asr?ticket=abc");

        // The last argument allows http and ws; without it the same local URLs are refused.
        assertEquals("http://127.0.0.1:8080", RecordingConfig.fromJson(local, COOKIE, true).webBaseUrl);
        assertThrows(JSONException.class, () -> RecordingConfig.fromJson(local, COOKIE, false));
    }

    @Test
    public void withTicketReplacesTheQueryInACopy() throws JSONException {
        RecordingConfig config = RecordingConfig.fromJson(valid(), COOKIE, false);

        // The whole query is replaced, so lang=zh is gone, and config keeps its old expiry. A
        // ticket holding & or = is refused.
        RecordingConfig renewed = config.withTicket("n.E-w~1", 2_000L);

        assertEquals("wss://asr.example:8443/ws/asr?ticket=n.E-w~1", renewed.webSocketUrl);
        assertEquals(2_000L, renewed.ticketExpiresAt);
        assertEquals("r-1", renewed.runId);
        assertEquals(1_000L, config.ticketExpiresAt);
        assertThrows(JSONException.class, () -> config.withTicket("a&b=c", 2_000L));
    }
}
