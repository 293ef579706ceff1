/*
 * Turns the JSON description of a recording session into an immutable value, checking it field by
 * field, and builds the JSON messages sent when audio streaming starts. fromJson runs each URL
 * through normalizedOrigin or normalizedWebSocketUrl, each id through publicId, and range-checks
 * the numbers; any failure becomes a JSONException. withTicket is the only way to get a changed
 * copy: it swaps the WebSocket query for a new ticket and keeps every other field.
 * normalizedOrigin is also used by ServerUrlStore to check a server address before saving it.
 */
package com.evvelor.ob.android;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

final class RecordingConfig {
    /**
     * The whole id must be 1 to 128 ASCII letters, digits or hyphens; any other character or an
     * empty string fails.
     */
    private static final Pattern PUBLIC_ID = Pattern.compile("[A-Za-z0-9-]{1,128}");

    final String webBaseUrl;
    final String webSocketUrl;
    final long ticketExpiresAt;
    final int reconnectGraceSeconds;
    final String sessionId;
    final String runId;
    final String segmentId;
    final long baseMs;
    final int sendIntervalMs;
    final String cookieHeader;

    private RecordingConfig(
        String webBaseUrl,
        String webSocketUrl,
        long ticketExpiresAt,
        int reconnectGraceSeconds,
        String sessionId,
        String runId,
        String segmentId,
        long baseMs,
        int sendIntervalMs,
        String cookieHeader
    ) {
        this.webBaseUrl = webBaseUrl;
        this.webSocketUrl = webSocketUrl;
        this.ticketExpiresAt = ticketExpiresAt;
        this.reconnectGraceSeconds = reconnectGraceSeconds;
        this.sessionId = sessionId;
        this.runId = runId;
        this.segmentId = segmentId;
        this.baseMs = baseMs;
        this.sendIntervalMs = sendIntervalMs;
        this.cookieHeader = cookieHeader;
    }

    /**
     * Reads every key with getString, getLong or getInt, so a missing or wrongly typed key throws
     * JSONException before any range check runs. allowCleartext also admits http and ws schemes.
     * Example: sendIntervalMs 10 is rejected because the allowed range is 20 to 2000, while
     * reconnectGraceSeconds 3 is accepted as the lowest allowed value.
     */
    static RecordingConfig fromJson(JSONObject json, String cookieHeader, boolean allowCleartext) throws JSONException {
        String baseUrl = normalizedOrigin(json.getString("webBaseUrl"), allowCleartext);
        String webSocketUrl = normalizedWebSocketUrl(json.getString("webSocketUrl"), allowCleartext);
        String sessionId = publicId(json.getString("sessionId"), "sessionId");
        String runId = publicId(json.getString("runId"), "runId");
        String segmentId = publicId(json.getString("segmentId"), "segmentId");
        long baseMs = json.getLong("baseMs");
        long expiry = json.getLong("ticketExpiresAt");
        int grace = json.getInt("reconnectGraceSeconds");
        int interval = json.getInt("sendIntervalMs");
        // Both bounds are inclusive: 0 and 31,536,000,000 pass, -1 fails.
        if (baseMs < 0 || baseMs > 31_536_000_000L) {
            throw new JSONException("baseMs 无效");
        }
        if (expiry <= 0) {
            throw new JSONException("票据有效期无效");
        }
        if (grace < 3 || grace > 60) {
            throw new JSONException("重连宽限期无效");
        }
        if (interval < 20 || interval > 2_000) {
            throw new JSONException("音频分片间隔无效");
        }
        // A null or whitespace-only cookie header is rejected. This check comes after the URL and
        // id checks, so those errors are reported first.
        if (cookieHeader == null || cookieHeader.isBlank()) {
            throw new JSONException("登录状态不可用，请重新登录");
        }
        return new RecordingConfig(
            baseUrl,
            webSocketUrl,
            expiry,
            grace,
            sessionId,
            runId,
            segmentId,
            baseMs,
            interval,
            cookieHeader
        );
    }

    /**
     * The ticket may use only letters, digits and . _ ~ -, so it needs no escaping inside the
     * query; an empty ticket fails the pattern. The URL is rebuilt from scheme, host, port and
     * path only. Any other query parameters and any fragment are therefore dropped, leaving just
     * ticket=<ticket>.
     */
    RecordingConfig withTicket(String ticket, long expiresAt) throws JSONException {
        try {
            if (!ticket.matches("[A-Za-z0-9._~-]+")) {
                throw new JSONException("ASR 票据无效");
            }
            URI current = new URI(webSocketUrl);
            URI updated = new URI(
                current.getScheme(),
                null,
                current.getHost(),
                current.getPort(),
                current.getPath(),
                "ticket=" + ticket,
                null
            );
            return new RecordingConfig(
                webBaseUrl,
                updated.toString(),
                expiresAt,
                reconnectGraceSeconds,
                sessionId,
                runId,
                segmentId,
                baseMs,
                sendIntervalMs,
                cookieHeader
            );
        } catch (URISyntaxException error) {
            throw new JSONException("ASR WebSocket 地址无效");
        }
    }

    /**
     * Sample rate, channel count and bit depth are fixed at 16000, 1 and 16. Only the ids and
     * sendIntervalMs come from the config.
     */
    JSONObject startMessage() throws JSONException {
        return new JSONObject()
            .put("type", "start")
            .put("protocolVersion", 2)
            .put("sessionId", sessionId)
            .put("runId", runId)
            .put("segmentId", segmentId)
            .put("sampleRate", 16_000)
            .put("channels", 1)
            .put("bits", 16)
            .put("sendIntervalMs", sendIntervalMs);
    }

    JSONObject metadata() throws JSONException {
        return new JSONObject()
            .put("sessionId", sessionId)
            .put("runId", runId)
            .put("segmentId", segmentId)
            .put("baseMs", baseMs);
    }

    static String normalizedOrigin(String value, boolean allowCleartext) throws JSONException {
        try {
            URI uri = new URI(Objects.requireNonNull(value, "value").trim());
            String scheme = uri.getScheme();
            boolean httpScheme = "https".equalsIgnoreCase(scheme)
                || (allowCleartext && "http".equalsIgnoreCase(scheme));
            if (!httpScheme
                || uri.getHost() == null
                || uri.getUserInfo() != null
                || uri.getRawQuery() != null
                || uri.getRawFragment() != null
                || (uri.getPath() != null && !uri.getPath().isEmpty() && !"/".equals(uri.getPath()))) {
                throw new JSONException("服务器地址必须是可信的 HTTPS Origin");
            }
            return new URI(
                scheme.toLowerCase(Locale.ROOT),
                null,
                uri.getHost(),
                uri.getPort(),
                null,
                null,
                null
            ).toString();
        } catch (URISyntaxException | NullPointerException error) {
            throw new JSONException("服务器地址必须是可信的 HTTPS Origin");
        }
    }

    private static String normalizedWebSocketUrl(String value, boolean allowCleartext) throws JSONException {
        try {
            URI uri = new URI(value.trim());
            String scheme = uri.getScheme();
            boolean websocketScheme = "wss".equalsIgnoreCase(scheme)
                || (allowCleartext && "ws".equalsIgnoreCase(scheme));
            String query = uri.getRawQuery();
            if (!websocketScheme
                || uri.getHost() == null
                || uri.getUserInfo() != null
                || uri.getRawFragment() != null
                || !"/ws/asr".equals(uri.getPath())
                || query == null
                || !query.matches("(^|.*&)ticket=[^&]+(&.*|$)")) {
                throw new JSONException("ASR WebSocket 地址无效");
            }
            return uri.toString();
        } catch (URISyntaxException error) {
            throw new JSONException("ASR WebSocket 地址无效");
        }
    }

    private static String publicId(String value, String name) throws JSONException {
        if (!PUBLIC_ID.matcher(value).matches()) {
            throw new JSONException(name + " 无效");
        }
        return value;
    }
}
