package com.fenvirix.xiaodou.mobile.overlay

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import com.fenvirix.xiaodou.mobile.MainActivity
import com.fenvirix.xiaodou.mobile.QuickMessageResultRelay
import com.fenvirix.xiaodou.mobile.R
import com.fenvirix.xiaodou.mobile.WorkbenchNotificationHandler
import com.fenvirix.xiaodou.mobile.WorkbenchWebViewRetainer
import com.fenvirix.xiaodou.mobile.reminder.AlarmFeedbackPreferences
import com.fenvirix.xiaodou.mobile.reminder.AlarmFeedbackSettings
import com.fenvirix.xiaodou.mobile.reminder.FixtureReminderFactory
import com.fenvirix.xiaodou.mobile.reminder.QuickActionPreset
import com.fenvirix.xiaodou.mobile.reminder.ReminderMessage

import java.util.Locale

/**
 * The guard: a foreground service whose overlay windows are the ball, its quick-action menu, the
 * SOS countdown, the reminder sound/vibration settings, and the reminder bubble, unread summary
 * and assistant windows it hosts.
 */
class FloatingOverlayService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private val tapPolicy = OverlayTapPolicy(DOUBLE_TAP_WINDOW_MILLIS)
    private var overlayState = OverlayState(RingState.NORMAL_GREEN)
    private lateinit var windowManager: WindowManager
    private lateinit var reminderBubble: ReminderBubbleWindow
    private lateinit var unreadSummary: UnreadSummaryWindow
    private lateinit var assistantWindow: AssistantOverlayWindow
    private var ballView: View? = null
    private var ballParams: WindowManager.LayoutParams? = null
    private var menuView: View? = null
    private var countdownView: View? = null
    private var countdownTick: Runnable? = null
    private var settingsView: View? = null
    private var workbenchHolder: FrameLayout? = null
    private var pendingQuickMessageKey: String? = null
    private val quickMessageTimeout = Runnable {
        pendingQuickMessageKey = null
        toast(getString(R.string.quick_action_unconfirmed))
    }
    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val event = when (intent.action) {
                Intent.ACTION_SCREEN_ON -> ScreenEvent.SCREEN_ON
                Intent.ACTION_USER_PRESENT -> ScreenEvent.USER_PRESENT
                else -> ScreenEvent.SCREEN_OFF
            }
            val locked = getSystemService(KeyguardManager::class.java)?.isKeyguardLocked == true
            if (ScreenRestorePolicy.shouldAttemptRestore(event, locked)) {
                showBallUnlessHidden()
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        reminderBubble = ReminderBubbleWindow(this, windowManager, ReminderBubbleActionHandler(this))
        unreadSummary = UnreadSummaryWindow(this, windowManager)
        assistantWindow = AssistantOverlayWindow(this, windowManager)
        // The page answers on the bridge thread; windows change on the main thread.
        QuickMessageResultRelay.attach { status, key, message ->
            handler.post { onQuickMessageResult(status, key, message) }
        }
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_USER_PRESENT)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(screenReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(screenReceiver, filter)
        }
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(NOTIFICATION_ID, foregroundNotification())
        val reauth = intent?.action == ACTION_REAUTH || preferences().getBoolean("reauth_required", false)
        overlayState = OverlayState(if (reauth) RingState.WARNING_YELLOW else RingState.NORMAL_GREEN)
        renderBall()
        showBallUnlessHidden()
        return START_STICKY
    }

    override fun onDestroy() {
        instance = null
        QuickMessageResultRelay.detach()
        unregisterReceiver(screenReceiver)
        handler.removeCallbacksAndMessages(null)
        removeBall()
        removeCountdown()
        removeWindow(settingsView)
        settingsView = null
        removeWindow(workbenchHolder)
        workbenchHolder = null
        reminderBubble.dismiss()
        unreadSummary.dismiss()
        assistantWindow.dismiss()
        super.onDestroy()
    }

    private fun foregroundNotification(): Notification {
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                getString(R.string.floating_ball_channel),
                NotificationManager.IMPORTANCE_MIN,
            ),
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_xiaodou_launcher)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.floating_ball_running))
            .setOngoing(true)
            .build()
    }

    private fun preferences() = getSharedPreferences("xiaodou_overlay_state", Context.MODE_PRIVATE)

    private fun showBallUnlessHidden() {
        if (preferences().getBoolean("ball_hidden", false) || ballView != null) return
        val size = ballSize()
        val metrics = resources.displayMetrics
        val params = overlayParams(size, size).apply {
            x = metrics.widthPixels - size
            y = metrics.heightPixels / 3
        }
        val view = LayoutInflater.from(this).inflate(R.layout.view_floating_ball, null)
        // The warning ring: the normal ring's shape in amber.
        view.findViewById<View>(R.id.floating_ball_warning_ring)?.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setStroke((4 * resources.displayMetrics.density).toInt(), WARNING_RING_COLOR)
        }
        view.setOnTouchListener(BallTouchListener(params))
        windowManager.addView(view, params)
        ballView = view
        ballParams = params
        renderBall()
    }

    private fun removeBall() {
        removeMenu()
        removeWindow(ballView)
        ballView = null
        ballParams = null
        tapPolicy.reset()
    }

    private fun renderBall() {
        val view = ballView ?: return
        val warning = overlayState.ring != RingState.NORMAL_GREEN
        view.findViewById<View>(R.id.floating_ball_ring)?.visibility = if (warning) View.GONE else View.VISIBLE
        view.findViewById<View>(R.id.floating_ball_warning_ring)?.visibility = if (warning) View.VISIBLE else View.GONE
        updateBadge()
    }

    private fun updateBadge() {
        val badge = ballView?.findViewById<TextView>(R.id.floating_ball_unread_badge) ?: return
        val count = WorkbenchNotificationHandler.of(this).badgeCount()
        badge.text = if (count > 99) "99+" else count.toString()
        badge.visibility = if (count > 0) View.VISIBLE else View.GONE
    }

    private fun ballSize(): Int = (BALL_SIZE_DP * resources.displayMetrics.density).toInt()

    private fun ballBounds(): Rect? = ballParams?.let { params ->
        Rect(params.x, params.y, params.x + ballSize(), params.y + ballSize())
    }

    private inner class BallTouchListener(private val params: WindowManager.LayoutParams) : View.OnTouchListener {
        private val detector = PressGestureDetector(
            moveThreshold = ViewConfiguration.get(this@FloatingOverlayService).scaledTouchSlop.toFloat(),
        )
        private var startX = 0
        private var startY = 0
        private var downX = 0f
        private var downY = 0f

        override fun onTouch(view: View, event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    detector.onDown(event.eventTime, event.rawX, event.rawY)
                    startX = params.x
                    startY = params.y
                    downX = event.rawX
                    downY = event.rawY
                }
                MotionEvent.ACTION_MOVE -> if (detector.onMove(event.eventTime, event.rawX, event.rawY)) {
                    removeMenu()
                    moveTo(view, event)
                }
                MotionEvent.ACTION_UP -> when (detector.onUp(event.eventTime, event.rawX, event.rawY)) {
                    PressRelease.DRAG -> {
                        moveTo(view, event)
                        val metrics = resources.displayMetrics
                        val snapped = SnapCalculator.snap(
                            params.x,
                            params.y,
                            metrics.widthPixels,
                            metrics.heightPixels,
                            ballSize(),
                            0,
                            0,
                        )
                        params.x = snapped.x
                        params.y = snapped.y
                        windowManager.updateViewLayout(view, params)
                    }
                    PressRelease.TAP -> onBallTap()
                    else -> Unit
                }
                MotionEvent.ACTION_CANCEL -> detector.cancel()
            }
            return true
        }

        private fun moveTo(view: View, event: MotionEvent) {
            params.x = startX + (event.rawX - downX).toInt()
            params.y = startY + (event.rawY - downY).toInt()
            windowManager.updateViewLayout(view, params)
        }
    }

    private fun onBallTap() {
        // While the session needs signing in again, the ball only leads to the login route.
        if (overlayState.ring == RingState.WARNING_YELLOW) {
            val returnTo = preferences().getString("return_to", "#/daily").orEmpty()
            startActivity(workbenchIntent().putExtra(MainActivity.EXTRA_RETURN_TO, returnTo))
            return
        }
        val action = tapPolicy.onTap(SystemClock.uptimeMillis())
        if (action == OverlayTapAction.WAIT_FOR_SINGLE) {
            handler.postDelayed(::consumeSingleTap, DOUBLE_TAP_WINDOW_MILLIS)
            return
        }
        perform(action)
    }

    private fun consumeSingleTap() {
        val action = tapPolicy.consumePendingSingle(
            SystemClock.uptimeMillis(),
            hasUnreadMessages = WorkbenchNotificationHandler.of(this).badgeCount() > 0,
        ) ?: return
        perform(action)
    }

    private fun perform(action: OverlayTapAction) {
        when (action) {
            OverlayTapAction.SHOW_MENU -> toggleMenu()
            OverlayTapAction.SHOW_UNREAD_MESSAGES -> ballBounds()?.let(unreadSummary::show)
            OverlayTapAction.SHOW_ASSISTANT -> openAssistant()
            OverlayTapAction.OPEN_WORKBENCH -> startActivity(workbenchIntent())
            OverlayTapAction.WAIT_FOR_SINGLE -> Unit
        }
    }

    private fun openAssistant() {
        when (AssistantEntryPolicy.decide(isOnline())) {
            AssistantEntry.OVERLAY -> {
                val ball = ballBounds() ?: return
                assistantWindow.show(ball)
                tapPolicy.rememberAssistantEntry(SystemClock.uptimeMillis())
            }
            AssistantEntry.WORKBENCH -> {
                toast(getString(R.string.assistant_offline_fallback))
                startActivity(
                    workbenchIntent().putExtra(MainActivity.EXTRA_OPEN_ROUTE, AssistantEntryPolicy.WORKBENCH_OFFLINE_ROUTE),
                )
            }
        }
    }

    private fun isOnline(): Boolean {
        val connectivity = getSystemService(ConnectivityManager::class.java) ?: return false
        return connectivity.getNetworkCapabilities(connectivity.activeNetwork)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }

    private fun workbenchIntent(): Intent =
        Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    private fun toggleMenu() {
        if (menuView != null) {
            removeMenu()
            return
        }
        val ball = ballBounds() ?: return
        val view = LayoutInflater.from(this).inflate(R.layout.view_floating_ball_menu, null)
        bindMenuItem(view, R.id.quick_action_sos) { runQuickAction(QuickActionPreset.SOS) }
        bindMenuItem(view, R.id.quick_action_safe) { runQuickAction(QuickActionPreset.SAFE) }
        bindMenuItem(view, R.id.quick_action_home) { runQuickAction(QuickActionPreset.HOME) }
        bindMenuItem(view, R.id.quick_action_workbench) { startActivity(workbenchIntent()) }
        bindMenuItem(view, R.id.quick_action_assistant) { openAssistant() }
        bindMenuItem(view, R.id.quick_action_reminder_feedback) { showFeedbackSettings() }
        bindMenuItem(view, R.id.hide_floating_ball) {
            preferences().edit().putBoolean("ball_hidden", true).apply()
            removeBall()
        }
        // The menu opens towards the middle of the screen, beside the ball.
        val width = resources.displayMetrics.widthPixels
        val onLeft = ball.centerX() < width / 2
        val params = overlayParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.TOP or if (onLeft) Gravity.START else Gravity.END
            x = if (onLeft) ball.right else width - ball.left
            y = ball.top
        }
        windowManager.addView(view, params)
        menuView = view
    }

    private fun bindMenuItem(menu: View, id: Int, action: () -> Unit) {
        menu.findViewById<View>(id)?.setOnClickListener {
            removeMenu()
            action()
        }
    }

    private fun removeMenu() {
        removeWindow(menuView)
        menuView = null
    }

    private fun runQuickAction(preset: QuickActionPreset) {
        if (!preset.requiresCountdown) {
            sendQuickMessage(preset)
            return
        }
        removeCountdown()
        val view = LayoutInflater.from(this).inflate(R.layout.view_floating_ball_countdown, null)
        val number = view.findViewById<View>(R.id.quick_action_countdown_number) as TextView
        view.findViewById<View>(R.id.quick_action_countdown_cancel)?.setOnClickListener { removeCountdown() }
        windowManager.addView(
            view,
            overlayParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
                .apply { gravity = Gravity.CENTER },
        )
        countdownView = view
        var remaining = preset.countdownSeconds
        val tick = object : Runnable {
            override fun run() {
                if (remaining <= 0) {
                    removeCountdown()
                    sendQuickMessage(preset)
                    return
                }
                number.text = remaining.toString()
                remaining -= 1
                handler.postDelayed(this, 1_000L)
            }
        }
        countdownTick = tick
        tick.run()
    }

    private fun removeCountdown() {
        countdownTick?.let(handler::removeCallbacks)
        countdownTick = null
        removeWindow(countdownView)
        countdownView = null
    }

    /** The page on the kept workbench WebView sends the message and answers through reportQuickMessageResult. */
    private fun sendQuickMessage(preset: QuickActionPreset) {
        val webView = WorkbenchWebViewRetainer.peek() ?: run {
            toast(getString(R.string.quick_action_workbench_required))
            return
        }
        val key = preset.name.lowercase(Locale.ROOT)
        pendingQuickMessageKey = key
        handler.removeCallbacks(quickMessageTimeout)
        handler.postDelayed(quickMessageTimeout, QUICK_MESSAGE_TIMEOUT_MILLIS)
        webView.evaluateJavascript(QUICK_MESSAGE_SCRIPT.format(key), null)
    }

    private fun onQuickMessageResult(status: String, key: String, message: String) {
        val pending = pendingQuickMessageKey ?: return
        if (!QuickMessageFeedbackPolicy.matchesPendingKey(pending, key)) return
        pendingQuickMessageKey = null
        handler.removeCallbacks(quickMessageTimeout)
        val text = when (QuickMessageFeedbackPolicy.outcomeOf(status, message)) {
            QuickMessageOutcome.SENT -> getString(R.string.quick_action_sent_by_workbench)
            else -> getString(
                R.string.quick_action_failed,
                QuickMessageFeedbackPolicy.reasonOf(message) ?: getString(R.string.quick_action_failed_reason_unknown),
            )
        }
        toast(text)
    }

    private fun showFeedbackSettings() {
        if (settingsView != null) return
        val view = LayoutInflater.from(this).inflate(R.layout.view_reminder_feedback_settings, null)
        val preferences = AlarmFeedbackPreferences(this)
        val sound = view.findViewById<View>(R.id.reminder_feedback_sound) as CompoundButton
        val vibration = view.findViewById<View>(R.id.reminder_feedback_vibration) as CompoundButton
        val current = preferences.read()
        sound.isChecked = current.soundEnabled
        vibration.isChecked = current.vibrationEnabled
        val save = CompoundButton.OnCheckedChangeListener { _, _ ->
            preferences.save(AlarmFeedbackSettings(soundEnabled = sound.isChecked, vibrationEnabled = vibration.isChecked))
        }
        sound.setOnCheckedChangeListener(save)
        vibration.setOnCheckedChangeListener(save)
        view.findViewById<View>(R.id.reminder_feedback_close)?.setOnClickListener {
            removeWindow(settingsView)
            settingsView = null
        }
        windowManager.addView(
            view,
            overlayParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
                .apply { gravity = Gravity.CENTER },
        )
        settingsView = view
    }

    /** Holds the kept workbench WebView in an invisible window while no Activity shows it. */
    private fun adoptWorkbench() {
        val webView = WorkbenchWebViewRetainer.peek() ?: return
        if (webView.parent != null) return
        val holder = workbenchHolder ?: FrameLayout(this).also { frame ->
            windowManager.addView(
                frame,
                overlayParams(1, 1).apply { flags = flags or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE },
            )
            workbenchHolder = frame
        }
        holder.addView(webView, FrameLayout.LayoutParams(1, 1))
    }

    private fun showReminderBubble(message: ReminderMessage) {
        reminderBubble.show(message, ballBounds())
    }

    private fun overlayParams(width: Int, height: Int) = WindowManager.LayoutParams(
        width,
        height,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT,
    ).apply { gravity = Gravity.TOP or Gravity.START }

    private fun removeWindow(view: View?) {
        if (view == null) return
        runCatching { windowManager.removeView(view) }
    }

    private fun toast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

    companion object {
        private const val ACTION_SHOW = "com.fenvirix.xiaodou.mobile.overlay.SHOW"
        private const val ACTION_REAUTH = "com.fenvirix.xiaodou.mobile.overlay.REAUTH"
        private const val CHANNEL_ID = "xiaodou_floating_ball"
        private const val NOTIFICATION_ID = 20_945
        private const val BALL_SIZE_DP = 64
        private const val WARNING_RING_COLOR = 0xFFF5A623.toInt()
        private const val DOUBLE_TAP_WINDOW_MILLIS = 350L
        private const val QUICK_MESSAGE_TIMEOUT_MILLIS = 15_000L

        /** Asks the page to send the named quick message; %s is the preset in lower case. */
        private const val QUICK_MESSAGE_SCRIPT =
            "window.dispatchEvent(new CustomEvent('xiaodou:quick-message', { detail: { key: '%s' } }));"

        @Volatile
        private var instance: FloatingOverlayService? = null

        fun show(context: Context) = start(context, ACTION_SHOW)

        fun hide(context: Context) {
            context.stopService(Intent(context, FloatingOverlayService::class.java))
        }

        fun hideBall(context: Context) = onInstance { it.removeBall() }

        fun stopGuard(context: Context) {
            GuardWatchdog.cancel(context)
            hide(context)
        }

        fun isActive(): Boolean = instance != null

        fun adoptWorkbenchView(context: Context) = onInstance { it.adoptWorkbench() }

        /** A fixture that fires later is shown when it fires. */
        fun showFixture(context: Context, name: String) {
            val message = FixtureReminderFactory.create(name) ?: return
            val appContext = context.applicationContext
            val delay = (message.deliverAtEpochMs - System.currentTimeMillis()).coerceAtLeast(0L)
            Handler(Looper.getMainLooper()).postDelayed({ showReminder(appContext, message) }, delay)
        }

        fun enterReauthenticationState(context: Context) = start(context, ACTION_REAUTH)

        fun refreshUnreadBadge(context: Context) = onInstance { it.updateBadge() }

        fun showReminder(context: Context, message: ReminderMessage): Boolean {
            if (instance == null) return false
            onInstance { it.showReminderBubble(message) }
            return true
        }

        private fun start(context: Context, action: String) {
            context.startForegroundService(Intent(context, FloatingOverlayService::class.java).setAction(action))
        }

        private fun onInstance(block: (FloatingOverlayService) -> Unit) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                instance?.let(block)
                return
            }
            Handler(Looper.getMainLooper()).post { instance?.let(block) }
        }
    }
}
