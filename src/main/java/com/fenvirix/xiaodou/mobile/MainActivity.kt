/*
 * Hosts the workbench WebView and answers the native calls that the page makes through
 * WebViewHost.NativeCallbacks. On creation it registers itself in WorkbenchHostRegistry, stores
 * any notification action from the intent, and builds the layout: either an error text or a
 * WebView reused from WorkbenchWebViewRetainer or newly made by WebViewHost. Login, overlay
 * request, re-auth and ball visibility live in the "xiaodou_overlay_state" preferences, and every
 * callback reads and writes them through one pair of helpers. Most reminder and notification calls
 * pass through ifAuthenticated and return JSON strings. The update flow goes from a throttled
 * check to a prompt, a DownloadManager download polled every 500 ms, and an install intent, and
 * falls back to opening the download URL at each failure point.
 */
package com.fenvirix.xiaodou.mobile

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.fenvirix.xiaodou.mobile.assistant.AssistantBridgeRegistry
import com.fenvirix.xiaodou.mobile.auth.NativeAuthSnapshot
import com.fenvirix.xiaodou.mobile.auth.NativeAuthState
import com.fenvirix.xiaodou.mobile.auth.NativeAuthStatus
import com.fenvirix.xiaodou.mobile.config.RuntimeConfig
import com.fenvirix.xiaodou.mobile.config.WorkbenchRouteUrl
import com.fenvirix.xiaodou.mobile.notification.AndroidNativeNotificationTimingRecorder
import com.fenvirix.xiaodou.mobile.notification.NativeNotificationActionEnvelope
import com.fenvirix.xiaodou.mobile.notification.NativeNotificationActionInbox
import com.fenvirix.xiaodou.mobile.notification.NativeNotificationBridge
import com.fenvirix.xiaodou.mobile.overlay.FloatingOverlayService
import com.fenvirix.xiaodou.mobile.overlay.GuardWatchdog
import com.fenvirix.xiaodou.mobile.overlay.OverlayAuthorizationPolicy
import com.fenvirix.xiaodou.mobile.overlay.OverlayPreferencePolicy
import com.fenvirix.xiaodou.mobile.overlay.OverlayPreferenceState
import com.fenvirix.xiaodou.mobile.reminder.AndroidLocalReminderRepository
import com.fenvirix.xiaodou.mobile.reminder.DebugReminderFixturePolicy
import com.fenvirix.xiaodou.mobile.reminder.LocalReminderBridge
import com.fenvirix.xiaodou.mobile.reminder.ReminderDeliveryScheduler
import com.fenvirix.xiaodou.mobile.reminder.ReminderDeliveryService
import com.fenvirix.xiaodou.mobile.reminder.ReminderStore
import com.fenvirix.xiaodou.mobile.update.ReleaseUpdateChecker
import com.fenvirix.xiaodou.mobile.update.ReleaseUpdateDecision
import com.fenvirix.xiaodou.mobile.update.UpdateApkProvider

import java.io.File
import java.util.Locale

import org.json.JSONObject

class MainActivity : Activity(), WebViewHost.NativeCallbacks {
    private var webView: WebView? = null
    private var webViewHost: WebViewHost? = null
    /**
     * Holds at most one pending WebView file-chooser callback. Each path that replaces, fails,
     * finishes or destroys the chooser completes it with null, so the page is not left waiting.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Stops update prompts from stacking, since checkForReleaseUpdate runs from both onCreate and
     * onResume. The dialog's dismiss listener clears it again.
     */
    private var updateDialogVisible = false
    /**
     * Kept only in memory, so a new activity instance starts at 0 and checks for updates on its
     * first call.
     */
    private var lastReleaseCheckAt = 0L
    /**
     * The poll currently queued on handlerForDownload. It is kept so that Cancel and onDestroy can
     * remove it.
     */
    private var releaseDownloadPoll: Runnable? = null
    private val handlerForDownload = Handler(Looper.getMainLooper())
    /**
     * Created on first use. Each lazy bridge builds its own AndroidLocalReminderRepository over
     * this activity.
     */
    private val localReminderBridge by lazy {
        LocalReminderBridge(AndroidLocalReminderRepository(this))
    }
    /**
     * The deliverDue hook lets the notification bridge trigger immediate delivery of due
     * reminders, using this activity as the context.
     */
    private val nativeNotificationBridge by lazy {
        NativeNotificationBridge(
            repository = AndroidLocalReminderRepository(this),
            deliverDue = {
                ReminderDeliveryService.deliverDueReminders(this)
            },
            timingRecorder = AndroidNativeNotificationTimingRecorder(this)
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Attaches before the WebView is built, because WebViewHost resolves its callbacks lazily
        // through WorkbenchHostRegistry.current(), which should then return this instance.
        WorkbenchHostRegistry.attach(this)
        // The notification action is queued in the inbox before the page loads, so the page can
        // take it later through consumePendingNotificationAction.
        updatePendingNotificationAction(intent)
        // ADJUST_RESIZE shrinks the content when the keyboard opens. The insets listener adds
        // matching bottom padding for the IME on API 30 and above.
        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                or WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN,
        )
        renderWorkbench()
        // Runs after rendering so that any fixture overlay is shown over an already built
        // workbench.
        dispatchDebugReminderFixture(intent)
        checkForReleaseUpdate()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later reads of `intent` see this one rather than the
        // launch intent.
        setIntent(intent)
        updatePendingNotificationAction(intent)
        dispatchDebugReminderFixture(intent)
        // When both extras are present, both loads are issued: the login URL first, then the route
        // URL.
        intent?.getStringExtra(EXTRA_RETURN_TO)?.let { returnTo ->
            webView?.loadUrl(loginUrl(returnTo))
        }
        intent?.getStringExtra(EXTRA_OPEN_ROUTE)?.let { route ->
            webView?.loadUrl(workbenchUrlForRoute(route))
        }
    }

    override fun onResume() {
        super.onResume()
        val current = readOverlayPreferenceState()
        if (current.authenticated) {
            // While logged in, every resume re-arms the pending reminders from the
            // "authenticated-device" store and schedules the watchdog.
            ReminderDeliveryScheduler.reschedule(
                this,
                ReminderStore(this, "authenticated-device").load().pending,
            )
            GuardWatchdog.schedule(this)
        }
        // A ball hidden by the user comes back on the next resume if the overlay is still
        // requested. The shown state is saved before the start check.
        val next = if (current.requested && current.ballHidden) {
            val shown = OverlayPreferencePolicy.showBall(current)
            writeOverlayPreferenceState(shown)
            shown
        } else {
            current
        }
        // The overlay permission is read live each time, because the user may have changed it in
        // system settings while the activity was paused.
        if (OverlayAuthorizationPolicy.canStart(
                authenticated = next.authenticated,
                requested = next.requested,
                permissionGranted = Settings.canDrawOverlays(this),
            )
        ) {
            FloatingOverlayService.show(this)
        }
        // Safe to call on every resume because the interval check inside makes repeated calls
        // return early.
        checkForReleaseUpdate()
    }

    override fun onDestroy() {
        // Completes any open chooser with null before the activity goes away.
        filePathCallback?.onReceiveValue(null)
        filePathCallback = null
        WorkbenchHostRegistry.detach(this)
        // Removes the queued poll so that no tick runs against a dialog of a destroyed activity.
        releaseDownloadPoll?.let(handlerForDownload::removeCallbacks)
        val view = webView
        (view?.parent as? ViewGroup)?.removeView(view)
        webView = null
        webViewHost = null
        if (view != null) {
            // Hands the workbench view over to the overlay service after the activity drops its
            // own references.
            FloatingOverlayService.adoptWorkbenchView(this)
        }
        super.onDestroy()
    }

    private fun renderWorkbench() {
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        applySystemBarInsets(root)

        // With a disallowed URL, the error text fills the column (height 0, weight 1) and no
        // WebView or update check follows.
        if (!RuntimeConfig.isAllowed(WORKBENCH_URL)) {
            root.addView(
                errorView("测试工作台网址尚未配置。请先让后端部署 /mobile-workbench，再重新构建测试包。"),
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f),
            )
            setContentView(root)
            return
        }

        // The start URL is chosen in this order: the return_to extra as a login URL, then the
        // open_route extra as a route URL, then WORKBENCH_URL.
        val initialUrl = intent?.getStringExtra(EXTRA_RETURN_TO)?.let(::loginUrl)
            ?: intent?.getStringExtra(EXTRA_OPEN_ROUTE)?.let(::workbenchUrlForRoute)
            ?: WORKBENCH_URL
        // A retained WebView is reused as it is. In that branch initialUrl is not loaded here and
        // webViewHost stays null. A newly created view is stored in the retainer right away.
        this.webView = WorkbenchWebViewRetainer.take() ?: run {
            val host = WebViewHost(
                context = this,
                configuredUrl = initialUrl,
                onLoadError = { message -> runOnUiThread { showTransientError(message) } },
                nativeCallbacks = { WorkbenchHostRegistry.current() },
                assistantBridge = AssistantBridgeRegistry.get(this),
            )
            webViewHost = host
            host.create().also(WorkbenchWebViewRetainer::store)
        }
        (webView?.parent as? ViewGroup)?.removeView(webView)

        root.addView(webView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
    }

    private fun checkForReleaseUpdate() {
        if (!RuntimeConfig.isAllowed(WORKBENCH_URL)) {
            return
        }
        val now = System.currentTimeMillis()
        // RELEASE_CHECK_INTERVAL_MS is 6 hours, or 21,600,000 ms. A resume 1 hour after the last
        // check returns here.
        if (now - lastReleaseCheckAt < RELEASE_CHECK_INTERVAL_MS) {
            return
        }
        // The timestamp is set before the async call, so resumes that happen while a check is
        // still running do not start a second one.
        lastReleaseCheckAt = now
        ReleaseUpdateChecker(
            workbenchUrl = WORKBENCH_URL,
            currentVersionCode = BuildConfig.VERSION_CODE,
        ).checkAsync { decision ->
            runOnUiThread {
                showReleaseUpdatePrompt(decision)
            }
        }
    }

    private fun showReleaseUpdatePrompt(decision: ReleaseUpdateDecision) {
        // The activity may be finishing or destroyed by the time the async result arrives.
        if (!decision.shouldPrompt || updateDialogVisible || isFinishing || isDestroyed) {
            return
        }
        updateDialogVisible = true
        // At most five notes are shown, each on a line prefixed "- ". Seven notes give five lines.
        // No notes give a blank block, which is skipped below.
        val notesBlock = decision.releaseNotes
            .take(5)
            .joinToString("\n") { note -> "- $note" }
        val message = buildString {
            append("发现新版本 ")
            append(decision.versionName)
            if (notesBlock.isNotBlank()) {
                append("\n\n")
                append(notesBlock)
            }
            append("\n\n下载完成后会拉起系统安装，安装前由你确认。")
        }
        val builder = AlertDialog.Builder(this)
            .setTitle("小豆全能管家更新")
            .setMessage(message)
            .setPositiveButton("立即更新") { _, _ -> startReleaseDownload(decision) }
        // A mandatory update gets no "稍后" button, cannot be cancelled with back, and ignores
        // outside touches, so "立即更新" is the way out.
        if (!decision.isMandatory) {
            builder.setNegativeButton("稍后", null)
        }
        builder.setCancelable(!decision.isMandatory)
            .create()
            .apply {
                // Also fires after the positive button, so the flag is cleared however the dialog
                // closes.
                setOnDismissListener { updateDialogVisible = false }
                setCanceledOnTouchOutside(!decision.isMandatory)
                show()
            }
    }

    private fun startReleaseDownload(decision: ReleaseUpdateDecision) {
        val downloadManager = getSystemService(DOWNLOAD_SERVICE) as? DownloadManager
        // A blank version becomes "latest", and any character outside A-Z, a-z, 0-9, '.', '_' and
        // '-' becomes '-'. For example, "1.2.0 beta/3" gives the file name
        // "xiaodou-update-1.2.0-beta-3.apk".
        val safeVersion = decision.versionName.ifBlank { "latest" }
            .replace(Regex("""[^A-Za-z0-9._-]"""), "-")
        val fileName = "xiaodou-update-$safeVersion.apk"
        val target = File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName)
        // Removes an earlier file of the same name so that the download ends at `target`, the same
        // app-specific Downloads path that installDownloadedApk checks later.
        target.delete()
        val request = DownloadManager.Request(Uri.parse(decision.downloadUrl))
            .setTitle(getString(R.string.app_name))
            .setMimeType("application/vnd.android.package-archive")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            .setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, fileName)
        // Exceptions from enqueue are swallowed into a null id. A missing service or a failed
        // enqueue both fall back to the browser.
        val id = downloadManager?.let { manager ->
            runCatching { manager.enqueue(request) }.getOrNull()
        }
        if (downloadManager == null || id == null) {
            openReleaseDownload(decision.downloadUrl)
            return
        }
        showReleaseDownloadProgress(
            downloadManager = downloadManager,
            downloadId = id,
            target = target,
            downloadUrl = decision.downloadUrl,
        )
    }

    private fun showReleaseDownloadProgress(
        downloadManager: DownloadManager,
        downloadId: Long,
        target: File,
        downloadUrl: String,
    ) {
        val progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            progress = 0
        }
        val statusText = TextView(this).apply {
            text = getString(R.string.release_download_starting)
            setPadding(dp(24), dp(18), dp(24), dp(8))
        }
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(statusText)
            addView(
                progressBar,
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                    setMargins(dp(24), 0, dp(24), dp(8))
                },
            )
        }
        // The dialog cannot be cancelled with back. Only its Cancel button aborts: it removes the
        // download and clears the queued poll.
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.release_download_title)
            .setView(body)
            .setCancelable(false)
            .setNegativeButton(R.string.cancel) { _, _ ->
                runCatching { downloadManager.remove(downloadId) }
                releaseDownloadPoll?.let(handlerForDownload::removeCallbacks)
                releaseDownloadPoll = null
            }
            .create()
        dialog.show()
        // Each tick reads one row for downloadId, updates the dialog, and either finishes or
        // re-posts itself 500 ms later.
        val tick = object : Runnable {
            override fun run() {
                // Snapshot is null when the query throws, returns no cursor, or finds no row, for
                // example after the download was removed.
                val snapshot = runCatching {
                    val query = DownloadManager.Query().setFilterById(downloadId)
                    downloadManager.query(query)?.use { cursor ->
                        if (!cursor.moveToFirst()) {
                            return@use null
                        }
                        val downloaded = cursor.getLong(
                            cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR),
                        )
                        val total = cursor.getLong(
                            cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES),
                        )
                        val status = cursor.getInt(
                            cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS),
                        )
                        Triple(status, downloaded, total)
                    }
                }.getOrNull()
                // A vanished download is treated like a failure of the system download: close the
                // dialog and open the URL instead.
                if (snapshot == null) {
                    releaseDownloadPoll = null
                    runCatching { dialog.dismiss() }
                    openReleaseDownload(downloadUrl)
                    return
                }
                val (status, downloaded, total) = snapshot
                // For example, 7,340,032 of 20,971,520 bytes gives 35. An unknown or zero total
                // gives 0 and the text shows the unknown-size string.
                val percent = if (total > 0) {
                    ((downloaded * 100) / total).toInt().coerceIn(0, 100)
                } else {
                    0
                }
                progressBar.progress = percent
                statusText.text = getString(
                    R.string.release_download_progress,
                    percent,
                    formatMegabytes(downloaded),
                    if (total > 0) formatMegabytes(total) else getString(R.string.release_download_unknown_size),
                )
                // Pending, running and paused states re-post the poll. Only success and failure
                // end it.
                when (status) {
                    DownloadManager.STATUS_SUCCESSFUL -> {
                        releaseDownloadPoll = null
                        runCatching { dialog.dismiss() }
                        installDownloadedApk(target, downloadUrl)
                    }
                    DownloadManager.STATUS_FAILED -> {
                        releaseDownloadPoll = null
                        runCatching { dialog.dismiss() }
                        showTransientError(getString(R.string.release_download_failed))
                        openReleaseDownload(downloadUrl)
                    }
                    else -> handlerForDownload.postDelayed(this, 500)
                }
            }
        }
        releaseDownloadPoll = tick
        handlerForDownload.postDelayed(tick, 500)
    }

    /**
     * Converts bytes to MiB with one decimal, for example 7,340,032 gives "7.0 MB". The fixed
     * Locale.CHINA keeps '.' as the decimal separator.
     */
    private fun formatMegabytes(value: Long): String =
        String.format(Locale.CHINA, "%.1f MB", value / 1024.0 / 1024.0)

    private fun installDownloadedApk(target: File, downloadUrl: String) {
        // If the file is not at the expected path, the user is sent to the browser download
        // instead.
        if (!target.exists()) {
            openReleaseDownload(downloadUrl)
            return
        }
        // Without the install-unknown-apps grant, this opens that settings page for this package
        // and returns without installing. The downloaded file stays at target.
        if (!packageManager.canRequestPackageInstalls()) {
            showTransientError(getString(R.string.release_install_permission_required))
            runCatching {
                startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:$packageName"),
                    ),
                )
            }
            return
        }
        // The APK is shared as a content URI from UpdateApkProvider, with a read grant, so the
        // system installer can open a file in this app's external files directory.
        val uri = UpdateApkProvider.uriFor(packageName, target)
        val intent = Intent(Intent.ACTION_INSTALL_PACKAGE)
            .setData(uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
        runCatching { startActivity(intent) }
            .onFailure { openReleaseDownload(downloadUrl) }
    }

    private fun openReleaseDownload(url: String) {
        // Any exception, such as no app able to handle the URL, becomes a toast.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Exception) {
            showTransientError("暂时无法打开下载页面，请稍后重试。")
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the file-chooser request is handled here.
        if (requestCode != REQUEST_FILE_CHOOSER) {
            return
        }
        val callback = filePathCallback
        // Cleared before delivery so the callback is completed exactly once.
        filePathCallback = null
        // Cancel or no data gives null. Otherwise clipData, used for multi-selection, wins over
        // the single data URI. Three picked files give an array of three URIs.
        val results = if (resultCode != Activity.RESULT_OK || data == null) {
            null
        } else {
            data.clipData?.let { clipData ->
                Array(clipData.itemCount) { index -> clipData.getItemAt(index).uri }
            } ?: data.data?.let { arrayOf(it) }
        }
        callback?.onReceiveValue(results)
    }

    private fun dispatchDebugReminderFixture(intent: Intent?) {
        // The policy returns null unless the action, the extra and the build type call for a
        // fixture. Null ends the call here.
        val fixture = DebugReminderFixturePolicy.fixtureName(
            action = intent?.action,
            requestedName = intent?.getStringExtra(DebugReminderFixturePolicy.EXTRA_FIXTURE),
            debugBuild = BuildConfig.DEBUG,
        ) ?: return
        FloatingOverlayService.showFixture(this, fixture)
    }

    private fun applySystemBarInsets(root: LinearLayout) {
        root.setOnApplyWindowInsetsListener { view, insets ->
            val top = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                insets.getInsets(WindowInsets.Type.statusBars()).top
            } else {
                @Suppress("DEPRECATION")
                insets.systemWindowInsetTop
            }
            val bottom = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                insets.getInsets(WindowInsets.Type.navigationBars()).bottom
            } else {
                @Suppress("DEPRECATION")
                insets.systemWindowInsetBottom
            }
            val ime = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                insets.getInsets(WindowInsets.Type.ime()).bottom
            } else {
                0
            }
            // Only the top and bottom padding change. The policy turns the raw inset values into
            // content padding.
            view.setPadding(
                view.paddingLeft,
                SystemBarInsetPolicy.contentTopPadding(top),
                view.paddingRight,
                SystemBarInsetPolicy.contentBottomPadding(bottom, ime),
            )
            // Returns the insets unconsumed so child views still receive them.
            insets
        }
    }

    override fun reportAuthenticatedSession() {
        // Marks the session authenticated and clears any re-auth flag. The overlay starts only if
        // the user had requested it and the permission is held.
        val current = readOverlayPreferenceState()
        writeOverlayPreferenceState(
            current.copy(
                authenticated = true,
                reauthRequired = false,
            ),
        )
        if (current.requested && Settings.canDrawOverlays(this)) {
            FloatingOverlayService.show(this)
        }
    }

    override fun onAuthStateChanged(payloadJson: String): String {
        // Unparsable payloads return INVALID_AUTH_STATE without touching the stored state.
        val event = NativeAuthState.parse(payloadJson).getOrElse {
            return JSONObject()
                .put("ok", false)
                .put("errorCode", "INVALID_AUTH_STATE")
                .toString()
        }
        val current = readOverlayPreferenceState()
        if (event.status == NativeAuthStatus.AUTHENTICATED) {
            // The owner id reaches the assistant bridge only on AUTHENTICATED events that carry
            // one.
            event.ownerWid?.let { wid ->
                AssistantBridgeRegistry.get(this).setCurrentOwnerWid(wid)
            }
        }
        // NativeAuthState.apply decides the next authenticated and overlay-requested flags and the
        // returnTo value. reauthRequired below comes straight from the event status.
        val decision = NativeAuthState.apply(
            current = NativeAuthSnapshot(
                authenticated = current.authenticated,
                overlayRequested = current.requested,
            ),
            event = event,
        )
        val next = current.copy(
            authenticated = decision.next.authenticated,
            requested = decision.next.overlayRequested,
            reauthRequired = event.status == NativeAuthStatus.REAUTH_REQUIRED,
            returnTo = decision.returnTo,
        )
        writeOverlayPreferenceState(next)
        // Re-authentication is checked first. An event that needs re-auth moves a requested
        // overlay into that state instead of showing it normally.
        if (next.reauthRequired && next.requested && Settings.canDrawOverlays(this)) {
            FloatingOverlayService.enterReauthenticationState(this)
        } else if (next.authenticated && next.requested && Settings.canDrawOverlays(this)) {
            FloatingOverlayService.show(this)
        }
        // The state is the enum name in lower case, for example REAUTH_REQUIRED gives
        // "reauth_required".
        return JSONObject()
            .put("ok", true)
            .put("state", event.status.name.lowercase(Locale.ROOT))
            .put("returnTo", decision.returnTo)
            .toString()
    }

    override fun launchFileChooser(intent: Intent, callback: ValueCallback<Array<Uri>>): Boolean {
        // A chooser that is still open is completed with null before the new callback takes its
        // place.
        filePathCallback?.onReceiveValue(null)
        filePathCallback = callback
        // If no activity can handle the intent, the callback is completed with null and false is
        // returned to WebViewHost.
        return try {
            startActivityForResult(intent, REQUEST_FILE_CHOOSER)
            true
        } catch (_: Exception) {
            filePathCallback?.onReceiveValue(null)
            filePathCallback = null
            false
        }
    }

    /** Clears only local privileges and the overlay; the WebView cookies remain untouched. */
    override fun clearAuthenticatedSession() {
        writeOverlayPreferenceState(OverlayPreferencePolicy.logout())
        FloatingOverlayService.hide(this)
    }

    override fun collapseWorkbench() {
        // finish() is posted to the UI thread. onDestroy then hands the WebView to the overlay
        // service.
        runOnUiThread { finish() }
    }

    /**
     * Each reminder call reaches the bridge only while the stored state is authenticated.
     * Otherwise it returns LOGIN_REQUIRED.
     */
    override fun scheduleLocalReminder(delayMillis: Long, title: String, summary: String): String =
        ifAuthenticated { localReminderBridge.createLocalReminder(delayMillis, title, summary) }

    override fun listLocalReminders(): String =
        ifAuthenticated { localReminderBridge.listLocalReminders() }

    override fun cancelLocalReminder(messageId: String): String =
        ifAuthenticated { localReminderBridge.cancelLocalReminder(messageId) }

    override fun rescheduleLocalReminder(messageId: String, deliverAtEpochMs: Long): String =
        ifAuthenticated { localReminderBridge.rescheduleLocalReminder(messageId, deliverAtEpochMs) }

    override fun reportLocalReminderDelivered(messageId: String, deliveredAtEpochMs: Long): String =
        ifAuthenticated { localReminderBridge.reportLocalReminderDelivered(messageId, deliveredAtEpochMs) }

    override fun upsertLocalReminderOccurrences(payloadJson: String): String =
        ifAuthenticated { localReminderBridge.upsertLocalReminderOccurrences(payloadJson) }

    override fun cancelLocalReminderOccurrences(payloadJson: String): String =
        ifAuthenticated { localReminderBridge.cancelLocalReminderOccurrences(payloadJson) }

    override fun rescheduleLocalReminderOccurrence(payloadJson: String): String =
        ifAuthenticated { localReminderBridge.rescheduleLocalReminderOccurrence(payloadJson) }

    override fun reconcileLocalReminders(payloadJson: String): String =
        ifAuthenticated { localReminderBridge.reconcileLocalReminders(payloadJson) }

    override fun enqueueNotification(payloadJson: String): String =
        ifAuthenticated { nativeNotificationBridge.enqueueNotification(payloadJson) }

    override fun enqueueNotificationV2(payloadJson: String): String =
        ifAuthenticated { nativeNotificationBridge.enqueueNotificationV2(payloadJson) }

    override fun updateNotificationState(payloadJson: String): String =
        ifAuthenticated {
            // The unread badge refreshes only when the result parses as JSON with ok true. A parse
            // error counts as false.
            nativeNotificationBridge.updateNotificationState(payloadJson).also { result ->
                if (runCatching { JSONObject(result).optBoolean("ok") }.getOrDefault(false)) {
                    FloatingOverlayService.refreshUnreadBadge(this)
                }
            }
        }

    /**
     * Goes to WorkbenchNotificationHandler with the application context and is not gated by
     * ifAuthenticated.
     */
    override fun publishNotificationUnreadCount(payloadJson: String): String =
        WorkbenchNotificationHandler.of(applicationContext).publishNotificationUnreadCount(payloadJson)

    override fun consumePendingNotificationAction(): String =
        ifAuthenticated { NativeNotificationActionInbox.consumeJson() }

    /**
     * Completing an action is not gated by login, unlike consuming one.
     */
    override fun completePendingNotificationAction(payloadJson: String): String =
        NativeNotificationActionInbox.completeJson(payloadJson)

    private fun updatePendingNotificationAction(intent: Intent?) {
        // A missing extra or an unparsable envelope leaves the inbox unchanged.
        val raw = intent?.getStringExtra(EXTRA_NOTIFICATION_ACTION) ?: return
        val action = NativeNotificationActionEnvelope.parse(raw).getOrNull() ?: return
        NativeNotificationActionInbox.offer(action.toJson(), action.notificationId)
    }

    override fun setOverlayEnabled(enabled: Boolean): String {
        // Hiding the ball needs no login. It saves the hidden state and reports the guard as still
        // online.
        if (!enabled) {
            writeOverlayPreferenceState(OverlayPreferencePolicy.hideBall(readOverlayPreferenceState()))
            FloatingOverlayService.hideBall(this)
            return JSONObject()
                .put("ok", true)
                .put("data", JSONObject().put("ballHidden", true).put("online", true))
                .toString()
        }
        val current = readOverlayPreferenceState()
        // Showing the ball needs a login, checked against the stored state.
        if (!current.authenticated) {
            return "{\"ok\":false,\"errorCode\":\"LOGIN_REQUIRED\"}"
        }
        // The shown state is saved before the permission check. If the user grants the permission
        // in settings, the next onResume starts the overlay.
        writeOverlayPreferenceState(OverlayPreferencePolicy.showBall(current))
        // Asks for notification permission at the same time. This only happens on API 33 and
        // above, when it is not yet granted.
        requestNotificationPermission()
        if (OverlayAuthorizationPolicy.canStart(
                authenticated = current.authenticated,
                requested = true,
                permissionGranted = Settings.canDrawOverlays(this),
            )
        ) {
            FloatingOverlayService.show(this)
            return JSONObject()
                .put("ok", true)
                .put("data", JSONObject().put("ballHidden", false).put("online", true))
                .toString()
        }
        // Without the overlay permission, this opens that settings page for this package and
        // reports OVERLAY_PERMISSION_REQUIRED.
        startActivity(
            Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:$packageName"),
            ),
        )
        return "{\"ok\":false,\"errorCode\":\"OVERLAY_PERMISSION_REQUIRED\"}"
    }

    override fun stopGuard(): String {
        // Saves the stopped-guard state before telling the service, and reports the guard as
        // offline with the ball not hidden.
        val stopped = OverlayPreferencePolicy.stopGuard(readOverlayPreferenceState())
        writeOverlayPreferenceState(stopped)
        FloatingOverlayService.stopGuard(this)
        return JSONObject()
            .put("ok", true)
            .put("data", JSONObject().put("online", false).put("ballHidden", false))
            .toString()
    }

    override fun getOverlayState(): String {
        val state = readOverlayPreferenceState()
        // "online" mirrors the requested flag, while "active" comes from the service itself.
        return JSONObject()
            .put("supported", true)
            .put("requested", state.requested)
            .put("reauthRequired", state.reauthRequired)
            .put("active", FloatingOverlayService.isActive())
            .put("permissionGranted", Settings.canDrawOverlays(this))
            .put("ballHidden", state.ballHidden)
            .put("online", state.requested)
            .toString()
    }

    private fun readOverlayPreferenceState(): OverlayPreferenceState {
        // Every flag defaults to false. A missing return_to defaults to "#/daily", and the stored
        // value is sanitised on each read.
        val preferences = getSharedPreferences("xiaodou_overlay_state", MODE_PRIVATE)
        return OverlayPreferenceState(
            authenticated = preferences.getBoolean("authenticated", false),
            requested = preferences.getBoolean("overlay_requested", false),
            reauthRequired = preferences.getBoolean("reauth_required", false),
            returnTo = NativeAuthState.sanitizeReturnTo(
                preferences.getString("return_to", "#/daily").orEmpty(),
            ),
            ballHidden = preferences.getBoolean("ball_hidden", false),
        )
    }

    private fun writeOverlayPreferenceState(state: OverlayPreferenceState) {
        // apply() writes to disk in the background, but later reads through getSharedPreferences
        // see the new values at once.
        getSharedPreferences("xiaodou_overlay_state", MODE_PRIVATE).edit()
            .putBoolean("authenticated", state.authenticated)
            .putBoolean("overlay_requested", state.requested)
            .putBoolean("reauth_required", state.reauthRequired)
            .putString("return_to", state.returnTo)
            .putBoolean("ball_hidden", state.ballHidden)
            .apply()
    }

    /**
     * The return target is sanitised before it becomes part of the login URL.
     */
    private fun loginUrl(returnTo: String): String =
        WorkbenchRouteUrl.login(WORKBENCH_URL, NativeAuthState.sanitizeReturnTo(returnTo))

    /**
     * The route is extracted, then sanitised with the same rule as return targets, then joined to
     * WORKBENCH_URL.
     */
    private fun workbenchUrlForRoute(route: String): String =
        WorkbenchRouteUrl.route(
            WORKBENCH_URL,
            NativeAuthState.sanitizeReturnTo(WorkbenchRouteUrl.routeOf(route)),
        )

    private fun errorView(message: String): TextView =
        TextView(this).apply {
            text = message
            gravity = Gravity.CENTER
            setTextColor(0xFF605650.toInt())
            textSize = 15f
            setPadding(dp(28), dp(28), dp(28), dp(28))
        }

    private fun showTransientError(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    private fun requestNotificationPermission() {
        // The request result is not read in this class.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_NOTIFICATIONS)
        }
    }

    private fun ifAuthenticated(block: () -> String): String =
        if (readOverlayPreferenceState().authenticated) {
            block()
        } else {
            "{\"ok\":false,\"errorCode\":\"LOGIN_REQUIRED\"}"
        }

    /**
     * Truncates toward zero. For example, 24 at density 2.75 gives 66.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    companion object {
        // Intent extra keys read in onCreate, onNewIntent and renderWorkbench.
        const val EXTRA_NOTIFICATION_ACTION = "notification_action"
        const val EXTRA_OPEN_ROUTE = "open_route"
        const val EXTRA_RETURN_TO = "return_to"
        // Request codes. onActivityResult acts only on REQUEST_FILE_CHOOSER.
        private const val REQUEST_NOTIFICATIONS = 1001
        private const val REQUEST_FILE_CHOOSER = 1002
        // 6 × 60 × 60 × 1000 = 21,600,000 ms between update checks within one activity instance.
        private const val RELEASE_CHECK_INTERVAL_MS = 6 * 60 * 60 * 1000L
        private const val WORKBENCH_URL = BuildConfig.WORKBENCH_URL
    }
}
