/*
 * App-wide singleton that keeps one notification action for the page to pick up and records the
 * capabilities the page reports. offer feeds the shared queue, consumeJson hands the action out
 * and can repeat it until retention lapses, and completeJson clears it when the id matches.
 * Results and errors are JSON strings. The capability fields are volatile, so a read on another
 * thread sees the latest report.
 */
package com.fenvirix.xiaodou.mobile.notification

import org.json.JSONObject

/** App 级待消费横幅动作队列；页面迁移、deferred consume 与 complete 确认不会误丢动作。 */
object NativeNotificationActionInbox {
    /**
     * Returned both when nothing is queued and when a completion does not match the current
     * action.
     */
    const val NO_PENDING_ACTION = """{"ok":false,"errorCode":"NO_PENDING_NOTIFICATION_ACTION"}"""
    private val queue = PendingNotificationActionQueue()
    @Volatile private var pageSettlesActionsInPlace = false
    @Volatile private var pageSupportsNativeSocket = false
    @Volatile private var pageBuild = ""

    fun offer(actionJson: String, notificationId: String = "") {
        queue.offer(actionJson, notificationId)
    }

    fun consumeJson(): String = queue.consume() ?: NO_PENDING_ACTION

    fun completeJson(payloadJson: String): String {
        // A payload that cannot be parsed, or has no id, gives "", and the queue treats "" as
        // acknowledging whatever action is current.
        val id = runCatching { JSONObject(payloadJson).optString("notificationId") }.getOrDefault("")
        if (!queue.complete(id)) return NO_PENDING_ACTION
        return JSONObject().put("ok", true).put("notificationId", id).toString()
    }

    fun reportPageCapability(settlesActionsInPlace: Boolean) {
        pageSettlesActionsInPlace = settlesActionsInPlace
    }

    fun reportWorkbenchCapabilities(payloadJson: String): String {
        val root = runCatching { JSONObject(payloadJson) }.getOrNull()
            ?: return """{"ok":false,"errorCode":"INVALID_CAPABILITY_PAYLOAD"}"""
        val caps = root.optJSONObject("capabilities")
        // If the capabilities object or a key is missing, the flag resets to false rather than
        // keeping the earlier report.
        pageSettlesActionsInPlace = caps?.optBoolean("inPlaceNotificationAction") == true
        pageSupportsNativeSocket = caps?.optBoolean("nativeSocket") == true
        pageBuild = root.optString("build").trim()
        return JSONObject()
            .put("ok", true)
            .put("build", pageBuild)
            .put("inPlaceNotificationAction", pageSettlesActionsInPlace)
            .put("nativeSocket", pageSupportsNativeSocket)
            .toString()
    }

    fun pageSettlesActionsInPlace(): Boolean = pageSettlesActionsInPlace

    fun pageSupportsNativeSocket(): Boolean = pageSupportsNativeSocket

    /** 单独上报页面是否支持原生 socket。 */
    fun reportPageNativeSocketCapability(supported: Boolean) {
        pageSupportsNativeSocket = supported
    }

    fun pageBuild(): String = pageBuild

    /**
     * Empties the queue only; the capability flags and the build value stay.
     */
    fun clear() {
        queue.clear()
    }
}
