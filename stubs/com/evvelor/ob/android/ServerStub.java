/*
 * Tickets tie connections to runs. POST /api/runs and /api/asr-ticket each add a UUID ticket for
 * the run, and the first WebSocket upgrade carrying it removes it, so each ticket opens one
 * connection. Every other request needs the session cookie. Each binary frame is answered with the
 * run's next sequence, as audio_nack when the frame is ahead of it and audio_ack otherwise.
 */
package com.evvelor.ob.android;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the recording server, which is not available here: its run API and ASR WebSocket
 * on 127.0.0.1, served by okhttp's MockWebServer. State comes from what it receives; in place of a
 * speech recogniser it reports the loudness of each second of archived audio.
 */
final class ServerStub implements Closeable {
    /** One run's state: what PATCH set and what the WebSocket archived. */
    static final class Run {
        final ByteArrayOutputStream archive = new ByteArrayOutputStream();
        final List<String> patches = new CopyOnWriteArrayList<>();
        volatile String state = "created";
        int nextSequence;
        long heardSeconds;
        long textStartMs;
    }

    final String cookie = "session=" + UUID.randomUUID();
    final Map<String, Run> runs = new ConcurrentHashMap<>();
    final List<String> issuedTickets = new CopyOnWriteArrayList<>();
    private final Map<String, Run> openTickets = new ConcurrentHashMap<>();
    private final List<WebSocket> sockets = new CopyOnWriteArrayList<>();
    private final MockWebServer server = new MockWebServer();

    ServerStub(int port) throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    return handle(request);
                } catch (JSONException error) {
                    return reply(400, new JSONObject().toString());
                }
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    String origin() {
        return "http://127.0.0.1:" + server.getPort();
    }

    /** What the server's page does to begin: POST /api/runs with its session cookie. */
    String createRunAsPage() throws IOException {
        Request request = new Request.Builder()
            .url(origin() + "/api/runs")
            .header("Cookie", cookie)
            .post(RequestBody.create("{}", MediaType.get("application/json")))
            .build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.body().string();
        }
    }

    /** Sends a message to every live ASR connection. */
    void broadcast(String message) {
        sockets.forEach(socket -> socket.send(message));
    }

    /** Ends every live ASR connection, as a lost network would. */
    void dropConnections() {
        sockets.forEach(socket -> socket.close(1001, "connection dropped"));
        sockets.clear();
    }

    private MockResponse handle(RecordedRequest request) throws JSONException {
        String path = request.getRequestUrl().encodedPath();
        if (path.equals("/ws/asr")) {
            Run run = openTickets.remove(String.valueOf(request.getRequestUrl().queryParameter("ticket")));
            return run == null ? reply(403, "{\"error\":\"TICKET_INVALID\"}") : new MockResponse().withWebSocketUpgrade(new AsrSocket(run));
        }
        String cookieHeader = request.getHeader("Cookie");
        if (cookieHeader == null || !cookieHeader.contains(cookie)) {
            return reply(401, "{\"error\":\"UNAUTHORIZED\"}");
        }
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        if (path.equals("/api/runs") && request.getMethod().equals("POST")) {
            String runId = "run-" + (runs.size() + 1);
            runs.put(runId, new Run());
            JSONObject ticket = ticket(runId);
            return reply(200, new JSONObject()
                .put("webBaseUrl", origin())
                .put("webSocketUrl", "ws://127.0.0.1:" + server.getPort() + "/ws/asr?ticket=" + ticket.getString("ticket"))
                .put("ticketExpiresAt", ticket.getLong("expiresAt"))
                .put("reconnectGraceSeconds", 10)
                .put("sessionId", "session-1")
                .put("runId", runId)
                .put("segmentId", "segment-" + runs.size())
                .put("baseMs", 0)
                .put("sendIntervalMs", 100)
                .toString());
        }
        if (path.equals("/api/asr-ticket") && request.getMethod().equals("POST")) {
            JSONObject ticket = ticket(body.getString("runId"));
            return ticket == null ? reply(404, "{\"error\":\"RUN_NOT_FOUND\"}") : reply(200, ticket.toString());
        }
        Run run = path.startsWith("/api/runs/") ? runs.get(path.substring("/api/runs/".length())) : null;
        if (run == null || !request.getMethod().equals("PATCH")) {
            return reply(404, "{\"error\":\"NOT_FOUND\"}");
        }
        if (run.state.equals("finished")) {
            return reply(409, "{\"error\":\"RUN_ALREADY_FINISHED\"}");
        }
        String action = body.getString("action");
        run.state = action.equals("finalize") ? "finished" : action.equals("pause") ? "paused" : "recording";
        run.patches.add(body.toString());
        return reply(200, new JSONObject().put("state", run.state).toString());
    }

    private JSONObject ticket(String runId) throws JSONException {
        Run run = runs.get(runId);
        if (run == null) {
            return null;
        }
        String ticket = UUID.randomUUID().toString();
        openTickets.put(ticket, run);
        issuedTickets.add(ticket);
        return new JSONObject().put("ticket", ticket).put("expiresAt", System.currentTimeMillis() + 60_000L);
    }

    private static MockResponse reply(int code, String json) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(json);
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }

    /** The ASR protocol as RecordingService speaks it, for one connection. */
    private final class AsrSocket extends WebSocketListener {
        private final Run run;

        AsrSocket(Run run) {
            this.run = run;
        }

        @Override
        public void onOpen(WebSocket socket, Response response) {
            sockets.add(socket);
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            try {
                String type = new JSONObject(text).getString("type");
                synchronized (run) {
                    if (type.equals("start")) {
                        socket.send(new JSONObject().put("type", "ready").put("archiveNextSequence", run.nextSequence).toString());
                    } else if (type.equals("resume")) {
                        socket.send("{\"type\":\"resumed\"}");
                    } else if (type.equals("stop")) {
                        socket.send(new JSONObject().put("type", "complete").put("archivedDurationMs", run.archive.size() / 32).toString());
                    }
                }
            } catch (JSONException error) {
                socket.send("{\"type\":\"error\",\"message\":\"消息格式无效\"}");
            }
        }

        /** A frame is a 4-byte big-endian sequence, then PCM; only the next one in order is archived. */
        @Override
        public void onMessage(WebSocket socket, ByteString frame) {
            synchronized (run) {
                int sequence = frame.substring(0, 4).asByteBuffer().getInt();
                String type = sequence > run.nextSequence ? "audio_nack" : "audio_ack";
                if (sequence == run.nextSequence) {
                    run.archive.write(frame.substring(4).toByteArray(), 0, frame.size() - 4);
                    run.nextSequence++;
                    recognise(socket);
                }
                socket.send("{\"type\":\"" + type + "\",\"nextSequence\":" + run.nextSequence + "}");
            }
        }

        /** Each new second gives an interim text; every third closes a transcript segment. */
        private void recognise(WebSocket socket) {
            long endMs = run.archive.size() / 32;
            if (endMs / 1000 == run.heardSeconds) {
                return;
            }
            run.heardSeconds = endMs / 1000;
            byte[] pcm = run.archive.toByteArray();
            double sum = 0;
            for (int index = pcm.length - 32_000; index < pcm.length; index += 2) {
                double sample = (short) ((pcm[index] & 0xff) | (pcm[index + 1] << 8)) / 32768.0;
                sum += sample * sample;
            }
            boolean closes = run.heardSeconds % 3 == 0;
            try {
                socket.send(new JSONObject()
                    .put("type", closes ? "transcript" : "interim")
                    .put("startMs", run.textStartMs)
                    .put("endMs", endMs)
                    .put("text", String.format("音量 %.2f", Math.sqrt(sum / 16_000)))
                    .toString());
            } catch (JSONException ignored) {
            }
            if (closes) {
                run.textStartMs = endMs;
            }
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            socket.close(code, null);
            sockets.remove(socket);
        }

        @Override
        public void onFailure(WebSocket socket, Throwable error, Response response) {
            sockets.remove(socket);
        }
    }
}
