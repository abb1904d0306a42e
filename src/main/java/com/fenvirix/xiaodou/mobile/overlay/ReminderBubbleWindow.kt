package com.fenvirix.xiaodou.mobile.overlay

import android.content.Context
import android.graphics.PixelFormat
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.fenvirix.xiaodou.mobile.R
import com.fenvirix.xiaodou.mobile.reminder.ReminderActionPresentation
import com.fenvirix.xiaodou.mobile.reminder.ReminderMessage
import com.fenvirix.xiaodou.mobile.reminder.ReminderPresentationPolicy
import com.fenvirix.xiaodou.mobile.reminder.ReminderPriority
import com.fenvirix.xiaodou.mobile.reminder.ReminderSource

class ReminderBubbleWindow(
    private val context: Context,
    private val windowManager: WindowManager,
    private val callbacks: ReminderBubbleCallbacks,
) {
    private val handler = Handler(Looper.getMainLooper())
    private val release = Runnable { dismiss() }
    private var view: View? = null

    val isShowing: Boolean
        get() = view != null

    fun show(message: ReminderMessage, ball: Rect?) {
        // A newer reminder replaces the one on screen.
        dismiss()
        val root = LayoutInflater.from(context).inflate(R.layout.view_reminder_bubble_v2, null)
        bind(root, message)
        val screen = OverlaySurfaceScreen.of(context, windowManager)
        val margin = OverlaySurfaceScreen.dp(context, 12)
        val width = minOf(OverlaySurfaceScreen.dp(context, 320), screen.width - margin * 2)
        // Beside the ball when it is shown, otherwise centred below the status bar and cutout.
        val (x, y) = if (ball != null) {
            screen.besideBall(ball, root, width, margin).let { it.x to it.y }
        } else {
            BubblePlacement.standaloneTop(
                screenWidth = screen.width,
                insetTop = TopReminderInsetPolicy.y(screen.statusBar, screen.cutoutTop, OverlaySurfaceScreen.dp(context, 4)),
                bubbleWidth = width,
                margin = margin,
            ).let { it.x to it.y }
        }
        windowManager.addView(
            root,
            OverlaySurfaceScreen.layoutParams(width, WindowManager.LayoutParams.WRAP_CONTENT, x, y, focusable = false),
        )
        view = root
        callbacks.onPresentationChanged(message)
        // SOS has no duration; it stays until acted on, at most for its sticky release delay.
        (ReminderPresentationPolicy.durationFor(message) ?: ReminderPresentationPolicy.stickyReleaseDelayMillis(message))
            ?.let { handler.postDelayed(release, it) }
    }

    fun dismiss() {
        handler.removeCallbacks(release)
        val current = view ?: return
        view = null
        runCatching { windowManager.removeView(current) }
    }

    private fun bind(root: View, message: ReminderMessage) {
        root.find<TextView>(R.id.reminder_title).text = ReminderPresentationPolicy.bubbleTitle(message)
        root.find<TextView>(R.id.reminder_summary).showText(ReminderPresentationPolicy.bubbleSummary(message))
        root.find<TextView>(R.id.reminder_time)
            .showText(ReminderTimeLabel.format(message.deliverAtEpochMs, System.currentTimeMillis()))
        root.find<ImageView>(R.id.reminder_source_icon).setImageResource(sourceIcon(message))
        val timer = ReminderPresentationPolicy.isTimerReminder(message.type)
        val alert = message.priority == ReminderPriority.HIGH_RISK || message.priority == ReminderPriority.SOS
        root.find<View>(R.id.reminder_alarm_label).visibility = if (timer) View.VISIBLE else View.GONE
        root.find<View>(R.id.reminder_sos_label).visibility =
            if (message.priority == ReminderPriority.SOS) View.VISIBLE else View.GONE
        root.find<View>(R.id.reminder_close).setOnClickListener {
            callbacks.onDeviceDismiss(message)
            dismiss()
        }
        val actions = ReminderPresentationPolicy.actionsFor(message)
        root.find<View>(R.id.reminder_actions).visibility = if (actions.isEmpty()) View.GONE else View.VISIBLE
        val secondary = actions.firstOrNull { !it.isPrimary }
        root.find<View>(R.id.reminder_action_gap).visibility = if (secondary == null) View.GONE else View.VISIBLE
        bindAction(
            root.find(R.id.reminder_primary_action),
            message,
            actions.firstOrNull { it.isPrimary },
            when {
                timer -> R.drawable.reminder_action_timer_primary
                alert -> R.drawable.reminder_action_primary_alert
                else -> R.drawable.reminder_action_primary
            },
            PRIMARY_TEXT,
        )
        bindAction(
            root.find(R.id.reminder_secondary_action),
            message,
            secondary,
            when {
                timer -> R.drawable.reminder_action_timer_secondary
                alert -> R.drawable.reminder_action_secondary_alert
                else -> R.drawable.reminder_action_secondary
            },
            when {
                timer -> TIMER_SECONDARY_TEXT
                alert -> ALERT_SECONDARY_TEXT
                else -> SECONDARY_TEXT
            },
        )
    }

    private fun bindAction(
        button: TextView,
        message: ReminderMessage,
        presentation: ReminderActionPresentation?,
        background: Int,
        textColor: Int,
    ) {
        if (presentation == null) {
            button.visibility = View.GONE
            return
        }
        button.visibility = View.VISIBLE
        button.text = presentation.label
        button.setBackgroundResource(background)
        button.setTextColor(textColor)
        button.setOnClickListener {
            // The callbacks answer whether this action closes the bubble.
            if (callbacks.onAction(message, presentation.action)) dismiss()
        }
    }

    private fun sourceIcon(message: ReminderMessage): Int = when (message.source) {
        ReminderSource.SCHEDULE -> R.drawable.ic_reminder_schedule
        ReminderSource.HEALTH -> R.drawable.ic_reminder_health
        ReminderSource.TODO -> R.drawable.ic_reminder_todo
        ReminderSource.CIRCLE -> R.drawable.ic_reminder_circle
        ReminderSource.SYSTEM -> R.drawable.ic_reminder_system
        ReminderSource.EMERGENCY -> R.drawable.ic_reminder_sos
    }

    // Layout views the code binds always exist, so a missing one is a packaging fault.
    private fun <T : View> View.find(id: Int): T = requireNotNull(findViewById<T>(id))

    private fun TextView.showText(value: String) {
        text = value
        visibility = if (value.isBlank()) View.GONE else View.VISIBLE
    }

    companion object {
        private const val PRIMARY_TEXT = 0xFFFFFFFF.toInt()
        private const val SECONDARY_TEXT = 0xFF1F2329.toInt()
        private const val ALERT_SECONDARY_TEXT = 0xFFB3261E.toInt()
        private const val TIMER_SECONDARY_TEXT = 0xFF4A2F8A.toInt()
    }
}

/**
 * Screen size and the system bar and cutout insets the overlay windows keep clear of.
 */
internal data class OverlaySurfaceScreen(
    val width: Int,
    val height: Int,
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
    val statusBar: Int,
    val cutoutTop: Int,
) {
    /** Where a view measured at [bubbleWidth] goes beside the ball. */
    fun besideBall(ball: Rect, view: View, bubbleWidth: Int, margin: Int): BubblePlacementResult {
        view.measure(
            View.MeasureSpec.makeMeasureSpec(bubbleWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        )
        return BubblePlacement.calculate(
            screenWidth = width,
            screenHeight = height,
            insetLeft = left,
            insetTop = top,
            insetRight = right,
            insetBottom = bottom,
            ballX = ball.left,
            ballY = ball.top,
            ballSize = ball.width(),
            bubbleWidth = bubbleWidth,
            bubbleHeight = view.measuredHeight,
            margin = margin,
        )
    }

    companion object {
        fun of(context: Context, windowManager: WindowManager): OverlaySurfaceScreen {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val metrics = windowManager.currentWindowMetrics
                val insets = metrics.windowInsets
                val bars = insets.getInsetsIgnoringVisibility(
                    WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout(),
                )
                return OverlaySurfaceScreen(
                    width = metrics.bounds.width(),
                    height = metrics.bounds.height(),
                    left = bars.left,
                    top = bars.top,
                    right = bars.right,
                    bottom = bars.bottom,
                    statusBar = insets.getInsetsIgnoringVisibility(WindowInsets.Type.statusBars()).top,
                    cutoutTop = insets.getInsetsIgnoringVisibility(WindowInsets.Type.displayCutout()).top,
                )
            }
            val display = context.resources.displayMetrics
            val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
            val statusBar = if (id > 0) context.resources.getDimensionPixelSize(id) else 0
            return OverlaySurfaceScreen(display.widthPixels, display.heightPixels, 0, statusBar, 0, 0, statusBar, 0)
        }

        fun dp(context: Context, value: Int): Int = (value * context.resources.displayMetrics.density).toInt()

        fun layoutParams(width: Int, height: Int, x: Int, y: Int, focusable: Boolean) =
            WindowManager.LayoutParams(
                width,
                height,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                // Touches outside the window still reach the app below.
                if (focusable) {
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                } else {
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                },
                PixelFormat.TRANSLUCENT,
            ).apply {
                gravity = Gravity.TOP or Gravity.START
                this.x = x
                this.y = y
            }
    }
}
