/*
 * Runs a foreground service that records 16 kHz mono 16-bit microphone audio, streams it as binary
 * frames over a WebSocket to a speech server, and reports status, progress and transcripts through
 * RecordingEventHub. onStartCommand turns intents into tasks on a single-thread scheduled
 * executor, so start, pause, resume, stop, mic changes, socket messages and reconnect retries all
 * run one at a time there. Capture runs on its own thread and socket callbacks arrive on OkHttp
 * threads; they share state through volatile fields and atomics. The server's "ready" reply starts
 * capture, ack and nack replies drive the PCM queue, and a lost socket gets up to four delayed
 * reconnects with a fresh ticket. Stopping waits for "complete" or a 16-second timeout, then
 * finalizes the run over HTTP and tears everything down.
 */
package com.evvelor.ob.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

public final class RecordingService extends Service
{
	/**
	 * Actions understood by onStartCommand. START reads the EXTRA_CONFIG and EXTRA_COOKIE extras
	 * and SET_MIC reads EXTRA_ENABLED, which defaults to true.
	 */
	static final String ACTION_START = "com.evvelor.ob.android.START";
	static final String ACTION_PAUSE = "com.evvelor.ob.android.PAUSE";
	static final String ACTION_RESUME = "com.evvelor.ob.android.RESUME";
	static final String ACTION_STOP = "com.evvelor.ob.android.STOP";
	static final String ACTION_SET_MIC = "com.evvelor.ob.android.SET_MIC";
	static final String EXTRA_CONFIG = "config";
	static final String EXTRA_COOKIE = "cookie";
	static final String EXTRA_ENABLED = "enabled";
	private static final String CHANNEL_ID = "evvelor_recording";
	private static final int NOTIFICATION_ID = 0x1005;
	/**
	 * 16-bit mono at this rate is 32,000 bytes per second, which is the basis of the queue size,
	 * the chunk size and durationMs.
	 */
	private static final int SAMPLE_RATE = 16_000;
	/**
	 * Cap on consecutive reconnects during one outage. A "ready" message resets the count.
	 */
	private static final int MAX_RECONNECT_ATTEMPTS = 4;
	private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

	/**
	 * Every state change runs on this one thread. reconnectAttempts, reconnectScheduled and
	 * reconnectDeadlineMs are not volatile because only tasks on this executor read or write them.
	 */
	private final ScheduledExecutorService commands = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Keeps captureLoop running. stopCapture clears it, and captureLoop uses it to tell a read
	 * error after a stop (ignored) from a real device failure.
	 */
	private final AtomicBoolean captureRunning = new AtomicBoolean(false);
	/**
	 * Set once a stop or finish begins. It blocks new sockets and retries, and its getAndSet in
	 * stopInternal lets only the first stop proceed.
	 */
	private final AtomicBoolean finishing = new AtomicBoolean(false);
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private PowerManager.WakeLock wakeLock;
	private AudioManager audioManager;
	private AudioRecord audioRecord;
	private Thread captureThread;
	private AudioManager.AudioRecordingCallback recordingCallback;
	private OkHttpClient apiClient;
	private OkHttpClient webSocketClient;
	private volatile WebSocket webSocket;
	private volatile RecordingConfig config;
	private volatile ReliablePcmQueue pcmQueue;
	private volatile String status = "idle";
	private volatile boolean micEnabled = true;
	private volatile boolean resumeRequested;
	private volatile boolean socketReady;
	/**
	 * Raised by each openSocket call. Each listener keeps its own value and drops callbacks once a
	 * newer socket exists, so the socket just cancelled cannot start yet another reconnect.
	 */
	private volatile int socketGeneration;
	/**
	 * Written only by the capture thread, counting 16-bit samples. For example, 48,000 samples
	 * give durationMs 3,000.
	 */
	private volatile long capturedSamples;
	private int reconnectAttempts;
	private boolean reconnectScheduled;
	/**
	 * elapsedRealtime deadline set at the first loss of an outage. 0 means no outage is in
	 * progress and both client helpers return the default clients.
	 */
	private long reconnectDeadlineMs;

	@Override
	public void onCreate()
	{
		super.onCreate();
		createNotificationChannel();
		// Client for the REST calls. callTimeout caps each request at 15 s.
		apiClient = new OkHttpClient.Builder()
				.connectTimeout(10, TimeUnit.SECONDS)
				.readTimeout(10, TimeUnit.SECONDS)
				.callTimeout(15, TimeUnit.SECONDS)
				.retryOnConnectionFailure(true)
				.build();
		// Derived from apiClient, so it shares its connection pool. A read or call timeout of 0
		// disables the limit for the long-lived stream, and 20 s pings expose dead connections.
		webSocketClient = apiClient.newBuilder()
				.readTimeout(0, TimeUnit.MILLISECONDS)
				.callTimeout(0, TimeUnit.MILLISECONDS)
				.pingInterval(20, TimeUnit.SECONDS)
				.build();
		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EVVELOR:Recording");
		// Not reference-counted, so one release in stopCapture frees it however often
		// ensureWakeLock has acquired it.
		wakeLock.setReferenceCounted(false);
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent or unknown action matches no branch and just returns START_NOT_STICKY.
		String action = intent == null ? null : intent.getAction();
		if (ACTION_START.equals(action))
		{
			// Only one session may run. config is set later on the executor, but startAsForeground
			// sets status to "starting" right away, which rejects a second START arriving before
			// that.
			if (config != null || !"idle".equals(status))
			{
				publishError("已有录音正在运行，请先保存当前录音");
				return START_NOT_STICKY;
			}
			try
			{
				// Promotes the service to the foreground here, on the calling thread, before any
				// asynchronous setup.
				startAsForeground("starting");
			}
			catch (RuntimeException error)
			{
				publishError("无法启动 Android 前台录音服务：" + safeMessage(error));
				// stopSelf with startId does not stop the service if a newer start request has
				// arrived.
				stopSelf(startId);
				return START_NOT_STICKY;
			}
			String configText = intent.getStringExtra(EXTRA_CONFIG);
			String cookie = intent.getStringExtra(EXTRA_COOKIE);
			// Extras are read here; parsing, the permission check and socket setup all happen on
			// the executor.
			commands.execute(() -> startInternal(configText, cookie));
		}
		else if (ACTION_PAUSE.equals(action))
			commands.execute(this::pauseInternal);
		else if (ACTION_RESUME.equals(action))
			commands.execute(this::resumeInternal);
		else if (ACTION_STOP.equals(action))
			commands.execute(this::stopInternal);
		else if (ACTION_SET_MIC.equals(action))
		{
			boolean enabled = intent.getBooleanExtra(EXTRA_ENABLED, true);
			commands.execute(() -> setMicInternal(enabled));
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	private void startInternal(String configText, String cookie)
	{
		try
		{
			if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO)
					!= PackageManager.PERMISSION_GRANTED)
				throw new IllegalStateException("麦克风权限未授予");
			JSONObject json = new JSONObject(configText);
			config = RecordingConfig.fromJson(json, cookie, BuildConfig.DEBUG);
			// Queue capacity is the larger of 64,000 bytes (2 s of audio) and 100 send intervals
			// at 32 bytes per ms. For example, sendIntervalMs 100 gives 320,000 bytes, and
			// sendIntervalMs 10 gives 32,000, so 64,000 wins.
			int queueBytes = Math.max(SAMPLE_RATE * 4, config.sendIntervalMs * 32 * 100);
			pcmQueue = new ReliablePcmQueue(queueBytes);
			capturedSamples = 0;
			micEnabled = true;
			reconnectAttempts = 0;
			reconnectScheduled = false;
			reconnectDeadlineMs = 0L;
			finishing.set(false);
			setStatus("starting");
			// Capture does not start yet; it waits for the server's "ready" message.
			openSocket();
		}
		catch (Exception error)
		{
			fatal("无法启动录音：" + safeMessage(error));
		}
	}

	private void openSocket()
	{
		RecordingConfig active = config;
		if (active == null || finishing.get())
			return;
		// The generation is raised before the old socket is cancelled, so that socket's closing
		// callbacks already count as stale.
		int generation = ++socketGeneration;
		socketReady = false;
		WebSocket previous = webSocket;
		if (previous != null)
			previous.cancel();
		Request request = new Request.Builder().url(active.webSocketUrl).build();
		webSocket = socketClient().newWebSocket(request, new WebSocketListener()
		{
			@Override
			public void onOpen(WebSocket socket, Response response)
			{
				if (generation != socketGeneration || finishing.get())
				{
					socket.cancel();
					return;
				}
				try
				{
					// The start message is the handshake. A JSONException ends the session through
					// fatal on the executor.
					socket.send(active.startMessage().toString());
				}
				catch (JSONException error)
				{
					commands.execute(() -> fatal("录音协议初始化失败"));
				}
			}

			@Override
			public void onMessage(WebSocket socket, String text)
			{
				if (generation != socketGeneration)
					return;
				// Moving to the executor keeps server messages in order with the user's commands.
				commands.execute(() -> handleSocketMessage(socket, text));
			}

			@Override
			public void onClosing(WebSocket socket, int code, String reason)
			{
				// Answers the server's close so the handshake completes and onClosed fires, which
				// then reports the loss.
				socket.close(code, reason);
			}

			@Override
			public void onClosed(WebSocket socket, int code, String reason)
			{
				if (generation != socketGeneration)
					return;
				commands.execute(() -> handleSocketLoss("ASR 连接已关闭"));
			}

			@Override
			public void onFailure(WebSocket socket, Throwable error, Response response)
			{
				if (generation != socketGeneration)
					return;
				commands.execute(() -> handleSocketLoss("ASR 网络连接中断：" + safeMessage(error)));
			}
		});
	}

	private void handleSocketMessage(WebSocket socket, String text)
	{
		try
		{
			JSONObject message = new JSONObject(text);
			String type = message.optString("type");
			switch (type)
			{
				// "ready" closes any outage: the retry counters are reset and queued frames are
				// resent from the server's archiveNextSequence (0 if missing). A failed resend
				// throws, which leads to fatal.
				case "ready":
					socketReady = true;
					reconnectAttempts = 0;
					reconnectScheduled = false;
					reconnectDeadlineMs = 0L;
					for (byte[] frame : pcmQueue.resendFrom(message.optInt("archiveNextSequence", 0)))
					{
						if (!socket.send(ByteString.of(frame)))
							throw new IOException("补传发送队列已关闭");
					}
					// On the first "ready" this starts capture. After a reconnect, a pending
					// resume is sent again. While recording, capture never stopped, so the frames
					// from the outage were queued and resent above.
					if ("starting".equals(status))
					{
						startCapture();
						setStatus("recording");
					}
					else if (resumeRequested)
						socket.send("{\"type\":\"resume\"}");
					break;
				case "audio_ack":
					// -1 is passed when the server omits nextSequence.
					pcmQueue.acknowledge(message.optInt("nextSequence", -1));
					break;
				case "audio_nack":
					for (byte[] frame : pcmQueue.resendFrom(message.optInt("nextSequence", -1)))
						socket.send(ByteString.of(frame));
					break;
				// Capture restarts only after the server confirms, not when resumeInternal runs.
				case "resumed":
					resumeRequested = false;
					startCapture();
					setStatus("recording");
					break;
				case "interim":
				case "transcript":
					publishTimeline(message);
					break;
				case "warning":
					publish("warning", message.optString("message", "ASR 服务警告"), false);
					break;
				case "complete":
					// Falls back to the local duration when archivedDurationMs is missing.
					finishAfterArchive(message.optLong("archivedDurationMs", durationMs()));
					break;
				case "error":
					// A server error message is handled like a dropped socket, so it can also be
					// retried.
					handleSocketLoss(message.optString("message", "ASR 服务错误"));
					break;
			}
		}
		catch (Exception error)
		{
			fatal("处理 ASR 响应失败：" + safeMessage(error));
		}
	}

	private void handleSocketLoss(String reason)
	{
		// Losses are ignored once the session is idle, or while it is finishing for another
		// reason. In "stopping" no "complete" can arrive any more, so the session ends at once.
		if ((finishing.get() && !"stopping".equals(status)) || "idle".equals(status))
			return;
		socketReady = false;
		if ("stopping".equals(status))
		{
			finishWithoutArchiveConfirmation(reason);
			return;
		}
		RecordingConfig active = config;
		long now = SystemClock.elapsedRealtime();
		if (reconnectDeadlineMs == 0L && active != null)
			reconnectDeadlineMs = now + active.reconnectGraceSeconds * 1000L - 250L;
		if (reconnectScheduled)
			return;
		if (reconnectAttempts >= MAX_RECONNECT_ATTEMPTS || now >= reconnectDeadlineMs)
		{
			fatal(reason + "；短时重连失败，已保存服务器确认的音频");
			return;
		}
		reconnectAttempts++;
		long delay;
		// The delays are 200, 400, 800 and then 1,000 ms. With at most four attempts the default
		// applies only to the fourth, so all waits add up to 2,400 ms.
		switch (reconnectAttempts)
		{
			case 1:
				delay = 200L;
				break;
			case 2:
				delay = 400L;
				break;
			case 3:
				delay = 800L;
				break;
			default:
				delay = 1_000L;
				break;
		}
		reconnectScheduled = true;
		publish("warning", "网络波动，正在进行第 " + reconnectAttempts + " 次补传重连", false);
		commands.schedule(() ->
		{
			// The flag is cleared first so that a failing refresh or reconnect can re-enter
			// handleSocketLoss and schedule the next attempt.
			reconnectScheduled = false;
			if (finishing.get() || "idle".equals(status))
				return;
			try
			{
				refreshTicket();
				openSocket();
			}
			catch (Exception error)
			{
				handleSocketLoss("刷新录音连接失败：" + safeMessage(error));
			}
		}, delay, TimeUnit.MILLISECONDS);
	}

	/**
	 * POSTs runId to /api/asr-ticket and swaps config for a copy holding the new ticket and
	 * expiresAt. During an outage ticketClient limits the call to the time left.
	 */
	private void refreshTicket() throws IOException, JSONException
	{
		RecordingConfig active = requireConfig();
		JSONObject body = new JSONObject().put("runId", active.runId);
		Request request = new Request.Builder()
				.url(active.webBaseUrl + "/api/asr-ticket")
				.header("Cookie", active.cookieHeader)
				.post(RequestBody.create(body.toString(), JSON))
				.build();
		try (Response response = ticketClient().newCall(request).execute())
		{
			ResponseBody responseBody = response.body();
			String responseText = responseBody == null ? "" : responseBody.string();
			if (!response.isSuccessful())
				throw new IOException("票据刷新失败（HTTP " + response.code() + "）");
			JSONObject json = new JSONObject(responseText);
			config = active.withTicket(json.getString("ticket"), json.getLong("expiresAt"));
		}
	}

	private void pauseInternal()
	{
		// Outside "recording" nothing is paused; an unused service just stops itself.
		if (!"recording".equals(status))
		{
			stopIfUnused();
			return;
		}
		stopCapture();
		WebSocket socket = webSocket;
		if (socketReady && socket != null)
			socket.send("{\"type\":\"pause\"}");
		setStatus("paused");
		try
		{
			patchRun("pause", durationMs());
		}
		catch (Exception error)
		{
			// A failed PATCH is reported but the local pause stands.
			publishError("录音已在本机暂停，但服务器状态更新失败：" + safeMessage(error));
		}
	}

	private void resumeInternal()
	{
		if (!"paused".equals(status) || finishing.get())
		{
			stopIfUnused();
			return;
		}
		micEnabled = true;
		try
		{
			patchRun("resume", null);
			// The flag is set only after the PATCH succeeds. If the socket is not ready, a new
			// ticket and socket are opened and the "ready" handler sends resume.
			resumeRequested = true;
			WebSocket socket = webSocket;
			if (socketReady && socket != null)
				socket.send("{\"type\":\"resume\"}");
			else
			{
				refreshTicket();
				openSocket();
			}
			publishStatus();
		}
		catch (Exception error)
		{
			resumeRequested = false;
			publishError("无法继续录音：" + safeMessage(error));
		}
	}

	/**
	 * Turning the mic off while recording is a pause. Turning it on never restarts capture; it
	 * only publishes the new flag.
	 */
	private void setMicInternal(boolean enabled)
	{
		if (config == null)
		{
			stopIfUnused();
			return;
		}
		micEnabled = enabled;
		if (!enabled && "recording".equals(status))
			pauseInternal();
		else
			publishStatus();
	}

	private void stopInternal()
	{
		// getAndSet lets only the first stop proceed; a repeated stop only stops an unused
		// service.
		if ("idle".equals(status) || finishing.getAndSet(true))
		{
			stopIfUnused();
			return;
		}
		setStatus("stopping");
		stopCapture();
		WebSocket socket = webSocket;
		if (socketReady && socket != null)
		{
			socket.send("{\"type\":\"stop\"}");
			// If "complete" arrives first, status is already idle and this timeout does nothing.
			commands.schedule(() ->
			{
				if ("stopping".equals(status))
					finishWithoutArchiveConfirmation("ASR 保存确认超时");
			}, 16, TimeUnit.SECONDS);
		}
		else
			finishWithoutArchiveConfirmation("网络不可用");
	}

	private void finishAfterArchive(long archivedDurationMs)
	{
		if ("idle".equals(status))
			return;
		finishing.set(true);
		stopCapture();
		// Takes the larger of the local and archived durations. For example, local 59,980 and
		// archived 60,000 give 60,000.
		long finalDuration = Math.max(durationMs(), archivedDurationMs);
		try
		{
			patchRun("finalize", finalDuration);
		}
		catch (Exception error)
		{
			publishError("音频已归档，但任务完成状态更新失败：" + safeMessage(error));
		}
		publishComplete(finalDuration);
		cleanupAndStop();
	}

	private void finishWithoutArchiveConfirmation(String reason)
	{
		if ("idle".equals(status))
			return;
		finishing.set(true);
		stopCapture();
		WebSocket socket = webSocket;
		// Any loss callback from this socket reaches the executor after cleanupAndStop has set
		// status to idle, so handleSocketLoss ignores it.
		if (socket != null)
			socket.cancel();
		try
		{
			patchRun("finalize", durationMs());
		}
		catch (Exception error)
		{
			publishError("录音已停止，但任务完成状态更新失败：" + safeMessage(error));
		}
		publish("warning", reason + "；服务器会保存已确认接收的音频", false);
		publishComplete(durationMs());
		cleanupAndStop();
	}

	private void fatal(String message)
	{
		// Without config (start failed early) there is no run to finalize, so it only tears down.
		if (config == null)
		{
			publishError(message);
			cleanupAndStop();
			return;
		}
		publishError(message);
		finishWithoutArchiveConfirmation(message);
	}

	private void startCapture() throws IOException
	{
		if (captureRunning.get())
			return;
		RecordingConfig active = requireConfig();
		// chunkBytes is one send interval of audio. For example, 100 ms gives 16,000 × 2 × 100 /
		// 1000 = 3,200 bytes, and the floor of 2 keeps at least one sample.
		int chunkBytes = Math.max(2, SAMPLE_RATE * 2 * active.sendIntervalMs / 1000);
		int minimum = AudioRecord.getMinBufferSize(
				SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		if (minimum <= 0)
			throw new IOException("设备不支持 16kHz 单声道录音");
		AudioFormat format = new AudioFormat.Builder()
				.setSampleRate(SAMPLE_RATE)
				.setChannelMask(AudioFormat.CHANNEL_IN_MONO)
				.setEncoding(AudioFormat.ENCODING_PCM_16BIT)
				.build();
		try
		{
			audioRecord = new AudioRecord.Builder()
					.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
					.setAudioFormat(format)
					.setBufferSizeInBytes(Math.max(minimum * 2, chunkBytes * 2))
					.build();
			if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
				throw new IOException("麦克风初始化失败");
			// Registered before startRecording, keyed to this recorder's session id.
			registerRecordingCallback(audioRecord.getAudioSessionId());
			audioRecord.startRecording();
			if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
				throw new IOException("麦克风未进入录音状态");
		}
		catch (SecurityException error)
		{
			throw new IOException("麦克风权限已被撤销", error);
		}
		// Set before the thread starts so its loop condition holds on the first check.
		captureRunning.set(true);
		ensureWakeLock();
		// The thread gets this recorder directly, so stopCapture nulling the field does not affect
		// it.
		AudioRecord recorder = audioRecord;
		captureThread = new Thread(() -> captureLoop(recorder, chunkBytes), "evvelor-pcm-capture");
		captureThread.start();
	}

	/**
	 * Fills the buffer completely before emitting, so each frame is exactly chunkBytes. A new
	 * array is allocated per chunk so an emitted array is never reused for later audio.
	 */
	private void captureLoop(AudioRecord recorder, int chunkBytes)
	{
		byte[] buffer = new byte[chunkBytes];
		int offset = 0;
		try
		{
			while (captureRunning.get())
			{
				int count = recorder.read(buffer, offset, buffer.length - offset, AudioRecord.READ_BLOCKING);
				if (count > 0)
				{
					offset += count;
					if (offset == buffer.length)
					{
						emitPcm(buffer);
						buffer = new byte[chunkBytes];
						offset = 0;
					}
				}
				else if (count != 0)
					throw new IOException("麦克风读取失败（" + count + "）");
			}
			// The leftover bytes are sent only if they hold whole 16-bit samples.
			if (offset > 0 && offset % 2 == 0)
			{
				byte[] tail = new byte[offset];
				System.arraycopy(buffer, 0, tail, 0, offset);
				emitPcm(tail);
			}
		}
		catch (Exception error)
		{
			// Errors after stopCapture cleared the flag are expected and dropped.
			if (captureRunning.get())
				commands.execute(() -> fatal("录音设备中断：" + safeMessage(error)));
		}
	}

	/**
	 * Runs on the capture thread. A failed send marks the socket not ready, so later frames are
	 * only queued until the next "ready" triggers resendFrom.
	 */
	private void emitPcm(byte[] pcm)
	{
		ensureWakeLock();
		byte[] frame = pcmQueue.enqueue(pcm);
		capturedSamples += pcm.length / 2L;
		WebSocket socket = webSocket;
		if (socketReady && socket != null && !socket.send(ByteString.of(frame)))
			socketReady = false;
		publishProgress(pcm);
	}

	/**
	 * Order matters: clear the flag, stop the recorder, join the thread for up to 2 s, and only
	 * then release the recorder it reads from. The join is skipped when called from the capture
	 * thread itself.
	 */
	private void stopCapture()
	{
		captureRunning.set(false);
		AudioRecord recorder = audioRecord;
		if (recorder != null)
		{
			try
			{
				if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
					recorder.stop();
			}
			catch (IllegalStateException ignored)
			{
			}
		}
		Thread thread = captureThread;
		if (thread != null && thread != Thread.currentThread())
		{
			try
			{
				thread.join(2_000);
			}
			catch (InterruptedException error)
			{
				Thread.currentThread().interrupt();
			}
		}
		captureThread = null;
		unregisterRecordingCallback();
		if (recorder != null)
			recorder.release();
		audioRecord = null;
		if (wakeLock.isHeld())
			wakeLock.release();
	}

	private void ensureWakeLock()
	{
		// The 10-minute timeout bounds each hold; once it lapses, the next emitted chunk acquires
		// it again.
		if (!wakeLock.isHeld())
			wakeLock.acquire(10 * 60 * 1000L);
	}

	private void registerRecordingCallback(int audioSessionId)
	{
		// Warns only on changes in the silenced state of this session. lastSilenced starts false,
		// so an unsilenced first report stays quiet.
		recordingCallback = new AudioManager.AudioRecordingCallback()
		{
			private boolean lastSilenced;

			@Override
			public void onRecordingConfigChanged(List<AudioRecordingConfiguration> configs)
			{
				for (AudioRecordingConfiguration item : configs)
				{
					if (item.getClientAudioSessionId() != audioSessionId)
						continue;
					boolean silenced = item.isClientSilenced();
					if (silenced != lastSilenced)
					{
						lastSilenced = silenced;
						publish("warning", silenced
								? "麦克风暂时被系统或其他高优先级应用静音，录音仍在等待恢复"
								: "麦克风输入已恢复", false);
					}
					break;
				}
			}
		};
		audioManager.registerAudioRecordingCallback(recordingCallback, mainHandler);
	}

	private void unregisterRecordingCallback()
	{
		if (recordingCallback != null)
		{
			audioManager.unregisterAudioRecordingCallback(recordingCallback);
			recordingCallback = null;
		}
	}

	/**
	 * PATCHes /api/runs/{runId} with an action and an optional cursorMs. A 409 naming
	 * RUN_ALREADY_FINISHED counts as success, so finalizing twice is not an error.
	 */
	private void patchRun(String action, Long cursorMs) throws IOException, JSONException
	{
		RecordingConfig active = requireConfig();
		JSONObject body = new JSONObject().put("action", action);
		if (cursorMs != null)
			body.put("cursorMs", cursorMs);
		Request request = new Request.Builder()
				.url(active.webBaseUrl + "/api/runs/" + active.runId)
				.header("Cookie", active.cookieHeader)
				.patch(RequestBody.create(body.toString(), JSON))
				.build();
		try (Response response = apiClient.newCall(request).execute())
		{
			ResponseBody responseBody = response.body();
			String text = responseBody == null ? "" : responseBody.string();
			if (response.isSuccessful())
				return;
			if (response.code() == 409 && text.contains("RUN_ALREADY_FINISHED"))
				return;
			throw new IOException("服务器任务更新失败（HTTP " + response.code() + "）");
		}
	}

	private RecordingConfig requireConfig() throws IOException
	{
		RecordingConfig active = config;
		if (active == null)
			throw new IOException("录音配置不存在");
		return active;
	}

	/**
	 * During an outage the connect timeout is the time left, at most 5 s and at least 1 s. For
	 * example, 3,200 ms left gives 3,200.
	 */
	private OkHttpClient socketClient()
	{
		if (config == null || reconnectDeadlineMs == 0L)
			return webSocketClient;
		long remaining = Math.max(1_000L, reconnectDeadlineMs - SystemClock.elapsedRealtime());
		return webSocketClient.newBuilder()
				.connectTimeout(Math.min(5_000L, remaining), TimeUnit.MILLISECONDS)
				.build();
	}

	/**
	 * Bounds the whole ticket request by the time left (at least 1 s), so a retry cannot overrun
	 * the reconnect deadline by much.
	 */
	private OkHttpClient ticketClient()
	{
		if (reconnectDeadlineMs == 0L)
			return apiClient;
		long remaining = Math.max(1_000L, reconnectDeadlineMs - SystemClock.elapsedRealtime());
		return apiClient.newBuilder()
				.connectTimeout(Math.min(5_000L, remaining), TimeUnit.MILLISECONDS)
				.readTimeout(remaining, TimeUnit.MILLISECONDS)
				.callTimeout(remaining, TimeUnit.MILLISECONDS)
				.build();
	}

	private long durationMs()
	{
		// For example, 24,000 samples give Math.round(1,500.0) = 1,500 ms.
		return Math.round(capturedSamples * 1000.0 / SAMPLE_RATE);
	}

	private void setStatus(String next)
	{
		status = next;
		publishStatus();
		updateNotification();
	}

	private void publishStatus()
	{
		try
		{
			JSONObject event = baseEvent("status")
					.put("status", status)
					.put("durationMs", durationMs())
					.put("micEnabled", micEnabled);
			// Passes true, unlike the progress events, so the status event is marked as a
			// snapshot.
			RecordingEventHub.publish(event.toString(), true);
		}
		catch (JSONException ignored)
		{
		}
	}

	private void publishProgress(byte[] pcm)
	{
		try
		{
			JSONObject progress = baseEvent("progress")
					.put("durationMs", durationMs())
					.put("level", pcmLevel(pcm))
					.put("micEnabled", micEnabled);
			RecordingEventHub.publish(progress.toString(), false);
			JSONObject snapshot = baseEvent("status")
					.put("status", status)
					.put("durationMs", durationMs())
					.put("micEnabled", micEnabled);
			// Progress events are not kept, so a matching status snapshot is stored separately.
			RecordingEventHub.remember(snapshot.toString());
			// Fires on every chunk during each whole second divisible by 5, including second 0.
			// With 100 ms chunks, samples 80,000 to 95,999 give 10 updates.
			if (capturedSamples / SAMPLE_RATE % 5L == 0)
				updateNotification();
		}
		catch (JSONException ignored)
		{
		}
	}

	/**
	 * Tags server transcripts with session ids. Without config the IllegalStateException reaches
	 * the catch in handleSocketMessage, which calls fatal.
	 */
	private void publishTimeline(JSONObject message) throws JSONException
	{
		RecordingConfig active = requireConfigUnchecked();
		message.put("sessionId", active.sessionId)
				.put("runId", active.runId)
				.put("segmentId", active.segmentId)
				.put("baseMs", active.baseMs);
		RecordingEventHub.publish(message.toString(), false);
	}

	private void publish(String type, String message, boolean snapshot)
	{
		try
		{
			JSONObject event = baseEvent(type).put("message", message);
			RecordingEventHub.publish(event.toString(), snapshot);
		}
		catch (JSONException ignored)
		{
		}
	}

	private void publishError(String message)
	{
		publish("error", message, false);
	}

	private void publishComplete(long duration)
	{
		try
		{
			JSONObject event = baseEvent("complete")
					.put("durationMs", duration)
					.put("micEnabled", false);
			RecordingEventHub.publish(event.toString(), false);
		}
		catch (JSONException ignored)
		{
		}
	}

	private JSONObject baseEvent(String type) throws JSONException
	{
		// Every key in config's metadata is copied onto the event; with no config only "type" is
		// set.
		JSONObject event = new JSONObject().put("type", type);
		RecordingConfig active = config;
		if (active != null)
		{
			JSONObject metadata = active.metadata();
			Iterator<String> keys = metadata.keys();
			while (keys.hasNext())
			{
				String key = keys.next();
				event.put(key, metadata.get(key));
			}
		}
		return event;
	}

	private RecordingConfig requireConfigUnchecked()
	{
		RecordingConfig active = config;
		if (active == null)
			throw new IllegalStateException("录音配置不存在");
		return active;
	}

	/**
	 * Reads every 8th little-endian sample (every 16 bytes) and scales the RMS by 4.2 into 0.08 to
	 * 1.0. For example, RMS 0.1 gives 0.42, and silence gives the 0.08 floor.
	 */
	private static double pcmLevel(byte[] pcm)
	{
		if (pcm.length < 2)
			return 0.08;
		double sum = 0;
		int count = 0;
		for (int index = 0; index + 1 < pcm.length; index += 16)
		{
			// Masks the low byte; the sign-extended high byte gives a signed 16-bit value.
			short value = (short) ((pcm[index] & 0xff) | (pcm[index + 1] << 8));
			double normalized = value / 32768.0;
			sum += normalized * normalized;
			count++;
		}
		double rms = Math.sqrt(sum / Math.max(1, count));
		return Math.max(0.08, Math.min(1.0, rms * 4.2));
	}

	private void createNotificationChannel()
	{
		NotificationChannel channel = new NotificationChannel(
				CHANNEL_ID,
				getString(R.string.notification_channel_name),
				NotificationManager.IMPORTANCE_LOW);
		channel.setDescription(getString(R.string.notification_channel_description));
		channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
				.createNotificationChannel(channel);
	}

	private void startAsForeground(String activeStatus)
	{
		status = activeStatus;
		Notification notification = buildNotification();
		// On Android 11 and later the service declares the microphone foreground type.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
		{
			startForeground(
					NOTIFICATION_ID,
					notification,
					ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
		}
		else
			startForeground(NOTIFICATION_ID, notification);
	}

	private void updateNotification()
	{
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
				.notify(NOTIFICATION_ID, buildNotification());
	}

	private Notification buildNotification()
	{
		// "stopping" and "idle" fall to the default recording title.
		String title;
		switch (status)
		{
			case "paused":
				title = getString(R.string.notification_paused);
				break;
			case "starting":
				title = getString(R.string.notification_starting);
				break;
			default:
				title = getString(R.string.notification_recording);
				break;
		}
		Intent open = new Intent(this, MainActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent content = PendingIntent.getActivity(
				this,
				1,
				open,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(title)
				.setContentText(formatDuration(durationMs()))
				.setContentIntent(content)
				.setOngoing(!"idle".equals(status))
				.setOnlyAlertOnce(true)
				.setCategory(Notification.CATEGORY_SERVICE)
				.setVisibility(Notification.VISIBILITY_PUBLIC);
		if ("recording".equals(status))
		{
			builder.addAction(0,
					getString(R.string.action_pause),
					actionIntent(ACTION_PAUSE, 2));
		}
		else if ("paused".equals(status))
		{
			builder.addAction(0,
					getString(R.string.action_resume),
					actionIntent(ACTION_RESUME, 3));
		}
		// Stop is offered unless a stop is in progress or nothing is running. The request codes 1
		// to 4 keep each PendingIntent distinct.
		if (!"idle".equals(status) && !"stopping".equals(status))
		{
			builder.addAction(0,
					getString(R.string.action_stop),
					actionIntent(ACTION_STOP, 4));
		}
		return builder.build();
	}

	private PendingIntent actionIntent(String action, int request)
	{
		Intent intent = new Intent(this, RecordingService.class).setAction(action);
		return PendingIntent.getService(
				this,
				request,
				intent,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * For example, 3,725,000 ms gives 01:02:05.
	 */
	private static String formatDuration(long durationMs)
	{
		long seconds = Math.max(0, durationMs) / 1000L;
		return String.format(Locale.ROOT, "%02d:%02d:%02d",
				seconds / 3600,
				(seconds / 60) % 60,
				seconds % 60);
	}

	private void stopIfUnused()
	{
		// Stops only when no session exists.
		if (config == null && "idle".equals(status))
			stopSelf();
	}

	private void cleanupAndStop()
	{
		stopCapture();
		socketReady = false;
		reconnectScheduled = false;
		reconnectDeadlineMs = 0L;
		WebSocket socket = webSocket;
		webSocket = null;
		if (socket != null)
			socket.cancel();
		// Stores an idle snapshot before config is cleared, so later subscribers see idle instead
		// of stale recording state.
		status = "idle";
		micEnabled = false;
		try
		{
			RecordingEventHub.remember(new JSONObject()
					.put("type", "status")
					.put("status", "idle")
					.put("durationMs", 0)
					.put("micEnabled", false)
					.toString());
		}
		catch (JSONException ignored)
		{
		}
		config = null;
		pcmQueue = null;
		stopForeground(STOP_FOREGROUND_REMOVE);
		stopSelf();
	}

	private static String safeMessage(Throwable error)
	{
		String message = error.getMessage();
		return message == null || message.isBlank() ? error.getClass().getSimpleName() : message;
	}

	@Override
	public void onDestroy()
	{
		stopCapture();
		// shutdownNow drops queued and scheduled tasks, including pending reconnects and the stop
		// timeout.
		commands.shutdownNow();
		if (webSocket != null)
			webSocket.cancel();
		super.onDestroy();
	}
}
