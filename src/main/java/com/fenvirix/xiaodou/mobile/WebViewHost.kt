/*
 * Builds the WebView that hosts the workbench page and exposes a JavaScript object named
 * XiaodouNative, whose methods forward page calls to native code. Each bridge call asks the
 * nativeCallbacks supplier for the current host. When there is a host, it handles the call. When
 * there is none, notification and reminder calls fall back to WorkbenchNotificationHandler or
 * NativeNotificationActionInbox, while host-only calls return HOST_UNAVAILABLE or do nothing.
 * Assistant calls always go to AssistantBridgeService. Navigation within the configured workbench
 * origin stays in the WebView, other HTTPS links open outside it, and file choosing and main-frame
 * load errors are passed to the host only when one is present.
 */
package com.fenvirix.xiaodou.mobile

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.fenvirix.xiaodou.mobile.assistant.AssistantBridgeService
import com.fenvirix.xiaodou.mobile.config.RuntimeConfig
import com.fenvirix.xiaodou.mobile.config.WorkbenchRouteUrl
import com.fenvirix.xiaodou.mobile.notification.NativeNotificationActionInbox
import com.fenvirix.xiaodou.mobile.notification.socket.NativeNotificationSocketController

import org.json.JSONObject

/**
 * nativeCallbacks is invoked again at every use rather than read once, so whether a host is
 * attached is decided when each bridge call, file chooser or error arrives, not when the WebView
 * is built.
 */
class WebViewHost(
    private val context: Context,
    private val configuredUrl: String,
    private val onLoadError: (String) -> Unit,
    private val nativeCallbacks: () -> NativeCallbacks?,
    private val assistantBridge: AssistantBridgeService,
) {
    /**
     * Every call makes a new WebView, so create it on the UI thread like any WebView. The first
     * load is started only after the bridge and both clients are installed, so that navigation
     * already passes through them.
     */
    fun create(): WebView {
        return WebView(context).apply {
            // setWebContentsDebuggingEnabled is static and applies to every WebView in the
            // process, not only this one.
            if (WebViewDebugPolicy.enabled(BuildConfig.DEBUG)) {
                WebView.setWebContentsDebuggingEnabled(true)
            }
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // File and content URLs are both refused, so the page can reach device data only
            // through the bridge methods below.
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            // With MIXED_CONTENT_NEVER_ALLOW, an HTTPS page cannot pull in HTTP subresources.
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            settings.cacheMode = WebSettings.LOAD_DEFAULT
            // CookieManager is process-wide, so accepting cookies here affects every WebView. Only
            // the third-party refusal on the next line is set per view.
            CookieManager.getInstance().setAcceptCookie(true)
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)

            // Opens the business route and, when a host is attached, navigates the workbench to the returned route.
            addJavascriptInterface(NativeBridge(nativeCallbacks, WorkbenchNotificationHandler.of(context.applicationContext), assistantBridge) { routeJson ->
                val resultJson = assistantBridge.openAssistantBusinessRoute(routeJson)
                // If the result is not valid JSON, runCatching turns the parse failure into "". If
                // the result lacks "route", optString also yields "". In both cases no navigation
                // happens. For example, {"route":"/tasks"} loads
                // WorkbenchRouteUrl.route(configuredUrl, "/tasks").
                val route = runCatching { JSONObject(resultJson).optString("route") }.getOrDefault("")
                if (route.isNotBlank() && nativeCallbacks() != null) {
                    // JavascriptInterface methods run on a WebView background thread, not the UI
                    // thread, so loadUrl has to be posted to the view's thread.
                    post {
                        loadUrl(WorkbenchRouteUrl.route(configuredUrl, route))
                    }
                }
                // The page receives the assistant result unchanged, whether or not a navigation
                // was posted.
                resultJson
            }, "XiaodouNative")

            webChromeClient = object : WebChromeClient() {
                override fun onShowFileChooser(
                    webView: WebView?,
                    filePathCallback: ValueCallback<Array<Uri>>?,
                    fileChooserParams: FileChooserParams?,
                ): Boolean {
                    // Returning false without touching the callback tells the WebView that no
                    // chooser was opened.
                    if (filePathCallback == null || fileChooserParams == null) return false
                    return try {
                        val launched = nativeCallbacks()?.launchFileChooser(
                            fileChooserParams.createIntent(),
                            filePathCallback,
                        ) ?: false
                        // If there is no host, or the host declines, the page's pending chooser is
                        // answered with null, which the WebView treats as a cancelled pick.
                        if (!launched) {
                            filePathCallback.onReceiveValue(null)
                        }
                        launched
                    } catch (_: Exception) {
                        filePathCallback.onReceiveValue(null)
                        false
                    }
                }
            }

            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    // orEmpty turns a missing request or URL into "", so both checks below run on
                    // a non-null string.
                    val url = request?.url?.toString().orEmpty()
                    // Returning false lets the WebView load URLs on the workbench origin itself.
                    if (RuntimeConfig.sameWorkbenchOrigin(url, configuredUrl)) return false
                    // Any other HTTPS URL goes to an external ACTION_VIEW handler. NEW_TASK is
                    // needed because context need not be an Activity. Other schemes fall through
                    // to return true and are dropped without opening anything.
                    if (url.startsWith("https://")) {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                    return true
                }

                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?,
                ) {
                    // Subresource failures are ignored. A main-frame failure reaches onLoadError
                    // only while a host is attached, and the message carries the error code, or -1
                    // when error is null.
                    if (request?.isForMainFrame == true && nativeCallbacks() != null) {
                        onLoadError("网页加载失败（${error?.errorCode ?: -1}），请检查网络后重试。")
                    }
                }
            }
            // configuredUrl is loaded as given. Later in-page navigations are filtered by
            // shouldOverrideUrlLoading above.
            loadUrl(configuredUrl)
        }
    }

    /**
     * Each method reads the host once through host() and uses ?: afterwards. Because of this, a
     * missing host and a host that returns null take the same fallback path.
     */
    private class NativeBridge(
        private val callbacks: () -> NativeCallbacks?,
        private val notifications: WorkbenchNotificationHandler,
        private val assistantBridge: AssistantBridgeService,
        private val openBusinessRoute: (String) -> String,
    ) {
        private fun host() = callbacks()

        @JavascriptInterface
        fun reportAuthenticatedSession() {
            host()?.reportAuthenticatedSession()
        }

        @JavascriptInterface
        fun onAuthStateChanged(payloadJson: String): String {
            // The page also gets HOST_UNAVAILABLE when the host exists but returns null.
            return host()?.onAuthStateChanged(payloadJson) ?: HOST_UNAVAILABLE
        }

        @JavascriptInterface
        fun setOverlayEnabled(enabled: Boolean): String {
            return host()?.setOverlayEnabled(enabled) ?: HOST_UNAVAILABLE
        }

        @JavascriptInterface
        fun stopGuard(): String {
            return host()?.stopGuard() ?: HOST_UNAVAILABLE
        }

        @JavascriptInterface
        fun getOverlayState(): String {
            // Without a host, the overlay state comes from the notification handler instead of
            // reporting an error.
            return host()?.getOverlayState() ?: notifications.overlayState()
        }

        @JavascriptInterface
        fun clearAuthenticatedSession() {
            host()?.clearAuthenticatedSession()
        }

        @JavascriptInterface
        fun reportQuickMessageResult(status: String, key: String, message: String) {
            // Quick message results always go to QuickMessageResultRelay, with or without a host.
            QuickMessageResultRelay.publish(status, key, message)
        }

        @JavascriptInterface
        fun collapseWorkbench() {
            host()?.collapseWorkbench()
        }

        @JavascriptInterface
        fun scheduleLocalReminder(delayMillis: Long, title: String, summary: String): String {
            // The delay, title and summary are passed on unchanged and are not checked here, so
            // range checks belong to whichever side handles the call.
            return host()?.scheduleLocalReminder(delayMillis, title, summary)
                ?: notifications.scheduleLocalReminder(delayMillis, title, summary)
        }

        @JavascriptInterface
        fun listLocalReminders(): String {
            return host()?.listLocalReminders() ?: notifications.listLocalReminders()
        }

        @JavascriptInterface
        fun cancelLocalReminder(messageId: String): String {
            return host()?.cancelLocalReminder(messageId) ?: notifications.cancelLocalReminder(messageId)
        }

        @JavascriptInterface
        fun rescheduleLocalReminder(messageId: String, deliverAtEpochMs: Long): String {
            return host()?.rescheduleLocalReminder(messageId, deliverAtEpochMs)
                ?: notifications.rescheduleLocalReminder(messageId, deliverAtEpochMs)
        }

        @JavascriptInterface
        fun reportLocalReminderDelivered(messageId: String, deliveredAtEpochMs: Long): String {
            return host()?.reportLocalReminderDelivered(messageId, deliveredAtEpochMs)
                ?: notifications.reportLocalReminderDelivered(messageId, deliveredAtEpochMs)
        }

        @JavascriptInterface
        fun upsertLocalReminderOccurrences(payloadJson: String): String {
            return host()?.upsertLocalReminderOccurrences(payloadJson)
                ?: notifications.upsertLocalReminderOccurrences(payloadJson)
        }

        @JavascriptInterface
        fun cancelLocalReminderOccurrences(payloadJson: String): String {
            return host()?.cancelLocalReminderOccurrences(payloadJson)
                ?: notifications.cancelLocalReminderOccurrences(payloadJson)
        }

        @JavascriptInterface
        fun rescheduleLocalReminderOccurrence(payloadJson: String): String {
            return host()?.rescheduleLocalReminderOccurrence(payloadJson)
                ?: notifications.rescheduleLocalReminderOccurrence(payloadJson)
        }

        @JavascriptInterface
        fun reconcileLocalReminders(payloadJson: String): String {
            return host()?.reconcileLocalReminders(payloadJson)
                ?: notifications.reconcileLocalReminders(payloadJson)
        }

        @JavascriptInterface
        fun enqueueNotification(payloadJson: String): String {
            return host()?.enqueueNotification(payloadJson)
                ?: notifications.enqueueNotification(payloadJson)
        }

        @JavascriptInterface
        fun enqueueNotificationV2(payloadJson: String): String {
            return host()?.enqueueNotificationV2(payloadJson)
                ?: notifications.enqueueNotificationV2(payloadJson)
        }

        @JavascriptInterface
        fun updateNotificationState(payloadJson: String): String {
            return host()?.updateNotificationState(payloadJson)
                ?: notifications.updateNotificationState(payloadJson)
        }

        @JavascriptInterface
        fun publishNotificationUnreadCount(payloadJson: String): String {
            return host()?.publishNotificationUnreadCount(payloadJson)
                ?: notifications.publishNotificationUnreadCount(payloadJson)
        }

        @JavascriptInterface
        fun consumePendingNotificationAction(): String {
            // With no host, pending notification actions are taken from and completed against the
            // shared NativeNotificationActionInbox.
            return host()?.consumePendingNotificationAction()
                ?: NativeNotificationActionInbox.consumeJson()
        }

        @JavascriptInterface
        fun completePendingNotificationAction(payloadJson: String): String {
            return host()?.completePendingNotificationAction(payloadJson)
                ?: NativeNotificationActionInbox.completeJson(payloadJson)
        }

        @JavascriptInterface
        fun reportNativeActionCapability(settlesActionsInPlace: Boolean) {
            // The page capability is recorded in the inbox directly, even when a host is attached.
            NativeNotificationActionInbox.reportPageCapability(settlesActionsInPlace)
        }

        @JavascriptInterface
        fun reportWorkbenchCapabilities(payloadJson: String): String {
            // Capability reports, summaries and socket sessions bypass the host and always go to
            // the notification handler.
            return notifications.reportWorkbenchCapabilities(payloadJson)
        }

        @JavascriptInterface
        fun publishNotificationSummary(payloadJson: String): String {
            return notifications.publishNotificationSummary(payloadJson)
        }

        @JavascriptInterface
        fun provideSocketSession(payloadJson: String): String {
            return notifications.provideSocketSession(payloadJson)
        }

        @JavascriptInterface
        fun getNativeSocketState(): String {
            // Socket state is read from the NativeNotificationSocketController singleton, not from
            // the host.
            return NativeNotificationSocketController.stateJson()
        }

        @JavascriptInterface
        fun getAssistantSession(): String {
            // Assistant calls never consult the host and always reach the injected
            // AssistantBridgeService.
            return assistantBridge.getAssistantSession()
        }

        @JavascriptInterface
        fun queryAssistantHistory(queryJson: String): String {
            return assistantBridge.queryAssistantHistory(queryJson)
        }

        @JavascriptInterface
        fun recordAssistantSyncEvent(eventJson: String): String {
            return assistantBridge.recordAssistantSyncEvent(eventJson)
        }

        @JavascriptInterface
        fun recordAssistantEvent(eventJson: String): String {
            return assistantBridge.recordAssistantEvent(eventJson)
        }

        @JavascriptInterface
        fun createAssistantActionDraft(draftJson: String): String {
            return assistantBridge.createAssistantActionDraft(draftJson)
        }

        @JavascriptInterface
        fun confirmAssistantAction(confirmJson: String): String {
            return assistantBridge.confirmAssistantAction(confirmJson)
        }

        @JavascriptInterface
        fun executeAction(actionJson: String): String {
            return assistantBridge.executeAction(actionJson)
        }

        @JavascriptInterface
        fun openAssistantBusinessRoute(routeJson: String): String {
            // This method uses the lambda built in create, so the route may also cause the WebView
            // to navigate.
            return openBusinessRoute(routeJson)
        }

        private companion object {
            /**
             * Fixed JSON reply returned by host-only methods with a result when no host answers.
             */
            const val HOST_UNAVAILABLE = "{\"ok\":false,\"errorCode\":\"HOST_UNAVAILABLE\"}"
            const val NOT_HANDLED = HOST_UNAVAILABLE
            const val NO_PENDING_ACTION = "{\"ok\":false,\"errorCode\":\"NO_PENDING_NOTIFICATION_ACTION\"}"
        }
    }

    /**
     * Every nullable String return lets an implementation decline a call. The bridge treats null
     * exactly like a missing host and applies its fallback.
     */
    interface NativeCallbacks {
        /**
         * On true, the client leaves the callback alone, so the implementation must answer it. On
         * false, the client answers it with null itself.
         */
        fun launchFileChooser(intent: Intent, callback: ValueCallback<Array<Uri>>): Boolean
        fun reportAuthenticatedSession()
        fun onAuthStateChanged(payloadJson: String): String?
        fun setOverlayEnabled(enabled: Boolean): String?
        fun getOverlayState(): String?
        fun stopGuard(): String?
        fun clearAuthenticatedSession()
        /**
         * Called from a bridge thread, not the UI thread, like every other method here except
         * launchFileChooser.
         */
        fun collapseWorkbench()
        fun scheduleLocalReminder(delayMillis: Long, title: String, summary: String): String?
        fun listLocalReminders(): String?
        fun cancelLocalReminder(messageId: String): String?
        fun rescheduleLocalReminder(messageId: String, deliverAtEpochMs: Long): String?
        fun reportLocalReminderDelivered(messageId: String, deliveredAtEpochMs: Long): String?
        fun upsertLocalReminderOccurrences(payloadJson: String): String?
        fun cancelLocalReminderOccurrences(payloadJson: String): String?
        fun rescheduleLocalReminderOccurrence(payloadJson: String): String?
        fun reconcileLocalReminders(payloadJson: String): String?
        fun enqueueNotification(payloadJson: String): String?
        fun enqueueNotificationV2(payloadJson: String): String?
        fun updateNotificationState(payloadJson: String): String?
        fun publishNotificationUnreadCount(payloadJson: String): String?
        fun consumePendingNotificationAction(): String?
        fun completePendingNotificationAction(payloadJson: String): String?
    }
}
