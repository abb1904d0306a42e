package com.fenvirix.xiaodou.mobile.notification.socket

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.fenvirix.xiaodou.mobile.BuildConfig
import com.fenvirix.xiaodou.mobile.WorkbenchNotificationHandler
import com.fenvirix.xiaodou.mobile.WorkbenchWebViewRetainer
import com.fenvirix.xiaodou.mobile.notification.NativeNotificationActionInbox
import com.fenvirix.xiaodou.mobile.reminder.AndroidLocalReminderRepository
import com.fenvirix.xiaodou.mobile.reminder.LocalReminderRepository
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONException

/**
 * Owns the native notification socket: decides whether the page or the native layer holds the
 * envelope socket, mints tickets, reconnects with backoff and hands received envelopes to the
 * notification handler.
 *
 * All lifecycle events converge on [applyChannel], so a process restart, a fresh session from the
 * page and a capability report always reach the same decision.
 */
object NativeNotificationSocketController {
    private const val LOG_TAG = "XiaodouReminder"

    private const val HEARTBEAT_INTERVAL_MILLIS = 30_000L

    /** Minimum gap between two page pokes; a repeat inside it is dropped. */
    private const val POKE_MIN_INTERVAL_MILLIS = 1_000L

    private const val TICKET_SOURCE_NATIVE = "native-ticket"
    private const val TICKET_SOURCE_PAGE = "page-session"

    /**
     * Asks the page's notification manager to process the pending native action and, when the page
     * has no socket client of its own, to refresh.
     */
    private val POKE_SCRIPT =
        """
        (function () {
          var manager = window.__HDY_REDBEAN_NOTIFICATION_MANAGER__;
          if (!manager) return;
          if (typeof manager.processPendingNativeAction === 'function') {
            manager.processPendingNativeAction();
          }
          if (manager.client) return;
          if (typeof manager.refreshAfterMutation === 'function') {
            manager.refreshAfterMutation();
          }
        })();
        """.trimIndent()

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            // Pings every 30 s so a dead connection is noticed.
            .pingInterval(30L, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .build()
    }

    private val ticketClient: NativeSocketTicketClient by lazy {
        NativeSocketTicketClient(client, WebViewSessionCookie::header)
    }

    /** Derived from the workbench URL. */
    private val apiBaseUrl: String? by lazy {
        NativeSocketTicketContract.originOf(BuildConfig.WORKBENCH_URL)
    }

    private val handler = Handler(Looper.getMainLooper())
    private val telemetry = NativeSocketTelemetry()

    @Volatile
    private var channel: NativeSocketChannel = NativeSocketChannel.PAGE

    @Volatile
    private var socket: WebSocket? = null

    @Volatile
    private var appContext: Context? = null

    @Volatile
    private var repository: LocalReminderRepository? = null

    @Volatile
    private var lastPokeAtMillis: Long = 0L

    /** Reconnect attempt counter fed to [SocketReconnectPolicy]. */
    @Volatile
    private var attempt: Int = 0

    /** Set while a ticket mint is in flight. */
    @Volatile
    private var minting = false

    /** The most recent session the page supplied. */
    @Volatile
    private var pendingSession: NativeSocketSession? = null

    /**
     * Which path produced the live (or most recent) socket, `native-ticket` or `page-session`.
     * Telemetry only.
     */
    @Volatile
    private var ticketSource: String = ""

    val isRunning: Boolean get() = socket != null

    /** The current transport decision. */
    fun activeChannel(): NativeSocketChannel = channel

    /** Snapshot of the socket state as JSON. */
    @Throws(JSONException::class)
    fun stateJson(): String =
        NativeSocketStateReport.json(
            capabilitySupported = NativeNotificationActionInbox.pageSupportsNativeSocket(),
            connected = socket != null,
            ticketSource = ticketSource,
            lastReceivedAtMs = telemetry.lastReceivedAtMillis(),
            lastHeartbeatAtMs = telemetry.lastHeartbeatAtMillis(),
        )

    /** A page supplied a session. */
    fun provideSession(
        context: Context,
        newSession: NativeSocketSession,
    ) {
        remember(context)
        pendingSession = newSession
        applyChannel(reason = "session-provided")
    }

    /**
     * The page reported whether it supports the native socket. Withdrawing the capability drops the
     * session and tears the socket down.
     */
    fun onCapabilityReported(
        context: Context,
        supported: Boolean,
    ) {
        remember(context)
        // Withdrawal ignores any session or ticket and always returns the socket to the page.
        if (!supported) {
            pendingSession = null
            teardown(reason = "capability-withdrawn")
            return
        }
        applyChannel(reason = "capability-reported")
    }

    /** The process came back; the channel is derived again. */
    fun resumeAfterProcessRestart(context: Context) {
        remember(context)
        applyChannel(reason = "process-restart")
    }

    /** Drops the session and tears the socket down. */
    fun stop() {
        // The session is cleared first so teardown leaves nothing for a later applyChannel to
        // reopen with.
        pendingSession = null
        teardown(reason = "stopped")
    }

    private fun remember(context: Context) {
        // Only the application context is kept, so this singleton holds no Activity.
        appContext = context.applicationContext
        // The repository is built once. Later calls only refresh appContext.
        if (repository == null) {
            repository = AndroidLocalReminderRepository(context.applicationContext)
        }
    }

    /**
     * The single, convergent entry point. [channel] is derived from the page capability, the pending
     * session and whether a ticket can be minted on every call.
     */
    private fun applyChannel(reason: String) {
        val next =
            NativeSocketChannelPolicy.decide(
                capabilitySupported = NativeNotificationActionInbox.pageSupportsNativeSocket(),
                sessionUsable = pendingSession?.let { !it.isExpired(nowMillis = System.currentTimeMillis()) } == true,
                selfMintAvailable = apiBaseUrl != null,
            )
        when (next) {
            NativeSocketChannel.NATIVE -> {
                // The attempt counter resets only when the channel switches to NATIVE; repeated
                // calls while already native keep the current backoff.
                if (channel != NativeSocketChannel.NATIVE) {
                    channel = NativeSocketChannel.NATIVE
                    attempt = 0
                }
                if (socket == null) {
                    emit(phase = "connecting", reason = reason)
                    connect()
                } else {
                    emit(phase = "connected", reason = reason)
                }
            }
            NativeSocketChannel.PAGE -> {
                // Tearing down resets the backoff, cancels pending reconnects and leaves the
                // socket closed for the page to hold.
                if (channel == NativeSocketChannel.NATIVE || socket != null) {
                    // Native was active or a socket is still open: hand the connection back to the page.
                    teardown(reason = reason)
                } else {
                    emit(phase = "page", reason = reason)
                }
            }
        }
    }

    private fun connect() {
        if (channel != NativeSocketChannel.NATIVE) {
            // Re-checked rather than trusted: a transition observed earlier is not a licence to
            // self-mint after something else demoted us.
            return
        }
        // Together with minting, this keeps at most one socket or one mint in flight across
        // applyChannel and reconnect calls.
        if (socket != null || minting) {
            return
        }
        val apiBase = apiBaseUrl
        if (apiBase == null) {
            // No API origin: fall back to a page-supplied session.
            openWithAvailableSession(reason = "no-api-base")
            return
        }
        minting = true
        // The channel is checked again in the callback in case it changed while the mint was in flight.
        ticketClient.mint(apiBase) { result ->
            minting = false
            if (channel != NativeSocketChannel.NATIVE) {
                return@mint
            }
            when (result) {
                is NativeSocketTicketClient.Result.Success ->
                    openSocket(session = result.session, source = TICKET_SOURCE_NATIVE)

                is NativeSocketTicketClient.Result.Failure ->
                    // A missing identity tears the native channel down; other failures fall back to a
                    // page-supplied session.
                    if (result.code == NativeSocketTicketClient.CODE_IDENTITY_REQUIRED) {
                        // The session is cleared as well, so teardown is not followed by a
                        // fallback to a page session that lacks the identity.
                        pendingSession = null
                        teardown(reason = "identity-required")
                    } else {
                        openWithAvailableSession(reason = "ticket-${result.code.lowercase()}")
                    }
            }
        }
    }

    /**
     * Prefers a session the page already holds while it is still valid, otherwise reports the
     * failure and schedules a reconnect.
     */
    private fun openWithAvailableSession(reason: String) {
        if (channel != NativeSocketChannel.NATIVE) {
            return
        }
        val fallback = pendingSession?.takeUnless { it.isExpired(nowMillis = System.currentTimeMillis()) }
        if (fallback != null) {
            openSocket(session = fallback, source = TICKET_SOURCE_PAGE)
            return
        }
        emit(phase = "ticket-unavailable", reason = reason)
        // With neither a ticket nor a usable session, a reconnect is scheduled. reconnectAction
        // calls connect(), which tries to mint again.
        scheduleReconnect(usedAttempt = attempt)
    }

    private fun openSocket(
        session: NativeSocketSession,
        source: String,
    ) {
        if (channel != NativeSocketChannel.NATIVE) {
            // A page event or a remove landing between the ticket mint and this call must not
            // leave an envelope socket running under a capability that is gone.
            return
        }
        // An expired session schedules no reconnect. The socket stays closed until a page supplies
        // a fresh session.
        if (session.isExpired(nowMillis = System.currentTimeMillis())) {
            emit(phase = "session-expired", reason = "waiting-for-fresh-session")
            return
        }
        // Kept after teardown, so stateJson reports the source of the most recent socket.
        ticketSource = source
        val request =
            Request.Builder()
                .url(session.endpoint)
                .header("Authorization", "Bearer ${session.token}")
                .build()
        // Captured before the socket opens, so onFailure and onClosed back off from the attempt
        // this socket was opened with, whatever onOpen later writes to attempt.
        val usedAttempt = attempt
        // Assigned as soon as the request is queued, so isRunning is true while connecting and
        // connect() will not open a second socket.
        socket =
            client.newWebSocket(
                request,
                object : WebSocketListener() {
                    override fun onOpen(
                        webSocket: WebSocket,
                        response: Response,
                    ) {
                        attempt = SocketReconnectPolicy.nextAttempt(attempt, connectedSuccessfully = true)
                        telemetry.onConnected()
                        // Any earlier heartbeat loop is removed first, so a reopened socket never
                        // runs two loops at once.
                        handler.removeCallbacks(heartbeatAction)
                        handler.postDelayed(heartbeatAction, HEARTBEAT_INTERVAL_MILLIS)
                        emit(phase = "connected", reason = "open")
                    }

                    override fun onMessage(
                        webSocket: WebSocket,
                        text: String,
                    ) {
                        telemetry.onEnvelopeReceived()
                        handleEnvelope(text)
                        pokePageAfterEnvelope()
                        emit(phase = "received", reason = "envelope")
                    }

                    override fun onFailure(
                        webSocket: WebSocket,
                        throwable: Throwable,
                        response: Response?,
                    ) {
                        // A late callback of a replaced socket leaves the live one alone.
                        if (socket !== webSocket) return
                        socket = null
                        handler.removeCallbacks(heartbeatAction)
                        telemetry.onDisconnected(reason = throwable.message.orEmpty())
                        scheduleReconnect(usedAttempt = usedAttempt)
                        emit(phase = "disconnected", reason = "failure")
                    }

                    override fun onClosing(
                        webSocket: WebSocket,
                        code: Int,
                        reason: String,
                    ) {
                        // Answers the server's close, so onClosed follows and schedules the reconnect.
                        webSocket.close(1000, null)
                    }

                    override fun onClosed(
                        webSocket: WebSocket,
                        code: Int,
                        reason: String,
                    ) {
                        if (socket !== webSocket) return
                        socket = null
                        handler.removeCallbacks(heartbeatAction)
                        telemetry.onDisconnected(reason = "closed:$code")
                        scheduleReconnect(usedAttempt = usedAttempt)
                        emit(phase = "disconnected", reason = "closed")
                    }
                },
            )
    }

    /**
     * A single instance, so removeCallbacks can replace a pending reconnect rather than stack one.
     */
    private val reconnectAction =
        Runnable {
            connect()
        }

    /**
     * Schedules one reconnect after the policy's backoff delay, replacing any pending one. Only
     * while the native channel is active.
     */
    private fun scheduleReconnect(usedAttempt: Int) {
        if (channel != NativeSocketChannel.NATIVE) {
            return
        }
        handler.removeCallbacks(reconnectAction)
        handler.postDelayed(reconnectAction, SocketReconnectPolicy.delayMillisForAttempt(usedAttempt))
        // The delay is taken from the attempt that just failed, and only then is the counter
        // advanced for the next try.
        attempt = SocketReconnectPolicy.nextAttempt(usedAttempt, connectedSuccessfully = false)
        telemetry.onReconnectScheduled()
    }

    private fun teardown(reason: String) {
        handler.removeCallbacks(reconnectAction)
        handler.removeCallbacks(heartbeatAction)
        // The channel drops to PAGE and the socket is cleared, so any close or failure callback
        // that follows returns without queuing a retry.
        channel = NativeSocketChannel.PAGE
        socket?.cancel()
        socket = null
        attempt = 0
        telemetry.onDisconnected(reason = reason)
        emit(phase = "page", reason = reason)
    }

    /** Never throws: a rejected envelope is only logged. */
    private fun handleEnvelope(text: String) {
        // An envelope that arrives before any context has been remembered is dropped without a log
        // line.
        val context = appContext ?: return
        runCatching {
            WorkbenchNotificationHandler.of(context).enqueueNotification(text)
        }.onSuccess {
            Log.i(LOG_TAG, "native socket envelope result: $it")
        }.onFailure {
            Log.w(LOG_TAG, "native socket envelope rejected: ${it.message}")
        }
    }

    /**
     * Tell the page an envelope landed, so it can pull the persisted notification into the page
     * store. Failure is only logged.
     */
    private fun pokePageAfterEnvelope() {
        // Coalesce repeated envelopes inside the window before looking for the WebView.
        val now = System.currentTimeMillis()
        // The last poke time starts at 0, so the first envelope always pokes. With envelopes at 0,
        // 400 and 1200 ms, the second is dropped and the third pokes.
        if (now - lastPokeAtMillis < POKE_MIN_INTERVAL_MILLIS) {
            return
        }
        lastPokeAtMillis = now
        // Only an already existing WebView is poked.
        val webView = WorkbenchWebViewRetainer.peek() ?: return
        // evaluateJavascript must run on the WebView's UI thread, so the call is posted rather
        // than made from the socket callback thread.
        webView.post {
            runCatching {
                webView.evaluateJavascript(POKE_SCRIPT, null)
            }.onFailure {
                Log.w(LOG_TAG, "native socket poke failed: ${it.message}")
            }
        }
    }

    /** Structured log line with the decision and counters. */
    private fun emit(
        phase: String,
        reason: String,
    ) {
        // Nothing is logged until a context has been remembered.
        if (appContext == null) {
            return
        }
        runCatching {
            // A missing repository reports zero pending envelopes.
            val pending = repository?.load()?.pending?.size ?: 0
            Log.i(
                LOG_TAG,
                "${NativeSocketTelemetry.MARKER} " +
                    telemetry.line(
                        phase = phase,
                        reason = reason,
                        channel = channel,
                        capabilitySupported = NativeNotificationActionInbox.pageSupportsNativeSocket(),
                        queueLength = pending,
                        ticketSource = ticketSource,
                    ),
            )
        }.onFailure {
            // Telemetry must never be the thing that breaks an envelope.
            Log.w(LOG_TAG, "native socket metrics unavailable: ${it.message}")
        }
    }

    /** Records a heartbeat every 30 s while the socket is open. */
    private val heartbeatAction =
        object : Runnable {
            override fun run() {
                // The loop stops itself once the socket is gone. A new loop starts only from
                // onOpen.
                if (socket == null) {
                    return
                }
                telemetry.onHeartbeat()
                handler.postDelayed(this, HEARTBEAT_INTERVAL_MILLIS)
            }
        }
}
