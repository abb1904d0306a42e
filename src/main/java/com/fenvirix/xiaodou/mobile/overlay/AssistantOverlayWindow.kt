package com.fenvirix.xiaodou.mobile.overlay

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import com.fenvirix.xiaodou.mobile.BuildConfig
import com.fenvirix.xiaodou.mobile.R
import com.fenvirix.xiaodou.mobile.WebViewHost
import com.fenvirix.xiaodou.mobile.WorkbenchHostRegistry
import com.fenvirix.xiaodou.mobile.assistant.AssistantBridgeRegistry

class AssistantOverlayWindow(
    private val context: Context,
    private val windowManager: WindowManager,
) {
    private var root: FrameLayout? = null
    private var webView: WebView? = null
    private var anchor: AssistantOverlayAnchor? = null
    private var attached = false
    private var screen = AssistantOverlayScreen(0, 0, 0, 0, 0)
    // The frame the user sized; shown lifted while the keyboard is up.
    private var frame = AssistantOverlayFrame(AssistantOverlayPosition(0, 0), AssistantOverlaySize(0, 0))
    private var shown = frame
    private var keyboardTop: Int? = null

    val isShowing: Boolean
        get() = attached

    fun show(ball: Rect) {
        val surface = OverlaySurfaceScreen.of(context, windowManager)
        val inset = OverlaySurfaceScreen.dp(context, 12)
        screen = AssistantOverlayScreen(
            width = surface.width,
            height = surface.height,
            inset = inset,
            top = surface.top + inset,
            bottom = surface.bottom + inset,
        )
        // The overlay opens on the ball's side of the screen.
        val side = if (ball.centerX() >= surface.width / 2) AssistantOverlayAnchor.RIGHT else AssistantOverlayAnchor.LEFT
        val view = viewFor(side)
        val size = AssistantOverlaySize(
            minOf(OverlaySurfaceScreen.dp(context, 360), surface.width - inset * 2),
            minOf(OverlaySurfaceScreen.dp(context, 560), surface.height - screen.top - screen.bottom),
        )
        val x = if (side == AssistantOverlayAnchor.RIGHT) surface.width - inset - size.width else inset
        frame = AssistantOverlayFrame(
            AssistantOverlayGeometry.clampPosition(AssistantOverlayPosition(x, ball.top), size, screen),
            size,
        )
        keyboardTop = null
        shown = frame
        val params = OverlaySurfaceScreen.layoutParams(
            frame.size.width,
            frame.size.height,
            frame.position.x,
            frame.position.y,
            focusable = true,
        ).apply { softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING }
        if (attached) {
            windowManager.updateViewLayout(view, params)
        } else {
            windowManager.addView(view, params)
            attached = true
        }
    }

    fun dismiss() {
        if (!attached) return
        attached = false
        root?.let { runCatching { windowManager.removeView(it) } }
    }

    // The WebView is kept across dismissals so reopening reuses the assistant's page; a new side
    // loads the page anchored there.
    private fun viewFor(side: AssistantOverlayAnchor): FrameLayout {
        val existing = root
        if (existing != null && anchor == side) return existing
        val url = AssistantOverlayPolicy.compactUrl(BuildConfig.WORKBENCH_URL, side)
        val web = webView?.also { it.loadUrl(url) } ?: WebViewHost(
            context = context,
            configuredUrl = url,
            onLoadError = {},
            nativeCallbacks = { WorkbenchHostRegistry.current() },
            assistantBridge = AssistantBridgeRegistry.get(context),
        ).create()
        webView = web
        anchor = side
        if (existing != null) return existing
        return FrameLayout(context).apply {
            addView(web, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            addView(resizeHandle(), FrameLayout.LayoutParams(
                OverlaySurfaceScreen.dp(context, 28),
                OverlaySurfaceScreen.dp(context, 28),
                Gravity.BOTTOM or Gravity.END,
            ))
            setOnApplyWindowInsetsListener { _, insets ->
                onKeyboard(insets)
                insets
            }
        }.also { root = it }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun resizeHandle(): ImageView = ImageView(context).apply {
        setImageResource(R.drawable.ic_resize_corner)
        var start: AssistantOverlayFrame? = null
        var downX = 0f
        var downY = 0f
        setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    start = frame
                    downX = event.rawX
                    downY = event.rawY
                }
                MotionEvent.ACTION_MOVE -> start?.let { initial ->
                    frame = AssistantOverlayGeometry.resizeFromCorner(
                        initial,
                        (event.rawX - downX).toInt(),
                        (event.rawY - downY).toInt(),
                        anchor ?: AssistantOverlayAnchor.RIGHT,
                        screen,
                        AssistantOverlaySize(
                            OverlaySurfaceScreen.dp(context, MINIMUM_WIDTH_DP),
                            OverlaySurfaceScreen.dp(context, MINIMUM_HEIGHT_DP),
                        ),
                    )
                    applyFrame()
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> start = null
            }
            true
        }
    }

    // The insets tell how far the keyboard overlaps the window as it is shown now.
    private fun onKeyboard(insets: WindowInsets) {
        val overlap: Int
        val visible: Boolean
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            overlap = insets.getInsets(WindowInsets.Type.ime()).bottom
            visible = insets.isVisible(WindowInsets.Type.ime())
        } else {
            @Suppress("DEPRECATION")
            overlap = insets.systemWindowInsetBottom
            visible = overlap > 0
        }
        if (!visible) {
            keyboardTop = null
        } else if (overlap > 0) {
            keyboardTop = shown.position.y + shown.size.height - overlap
        } else {
            return
        }
        applyFrame()
    }

    private fun applyFrame() {
        val view = root ?: return
        if (!attached) return
        shown = keyboardTop?.let { AssistantOverlayGeometry.avoidKeyboard(frame, it, screen) } ?: frame
        val params = view.layoutParams as? WindowManager.LayoutParams ?: return
        params.x = shown.position.x
        params.y = shown.position.y
        params.width = shown.size.width
        params.height = shown.size.height
        windowManager.updateViewLayout(view, params)
    }

    companion object {
        private const val MINIMUM_WIDTH_DP = 240
        private const val MINIMUM_HEIGHT_DP = 320
    }
}
