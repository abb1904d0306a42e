/*
 * Plays Android's and the user's part for the app under Robolectric, clearing the app's
 * process-wide holders so each AppHost begins as a fresh process. Nearly every action ends in
 * settle, which idles the main looper and then carries out the service starts, stops and activity
 * starts the app queued until none remain. waitFor moves the clock in 250 ms steps, firing due
 * alarms and finishing downloads on each step. play takes a script line, runs it as a host action
 * or a reflected bridge call, keeps JSON answers for later ${method.key} substitution, and prints
 * the screen when it changed.
 */
package com.fenvirix.xiaodou.mobile.start

import android.app.Activity
import android.app.Application
import android.app.DownloadManager
import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.TextView

import com.fenvirix.xiaodou.mobile.WorkbenchNotificationHandler
import com.fenvirix.xiaodou.mobile.WorkbenchWebViewRetainer
import com.fenvirix.xiaodou.mobile.assistant.AssistantBridgeRegistry
import com.fenvirix.xiaodou.mobile.overlay.FloatingOverlayService

import java.io.File
import java.net.URL
import java.time.Duration

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * Android's and the user's part around the app under Robolectric: launches the launcher activity, starts the
 * services and activities the app asks for, fires due alarms, and plays page calls on the bridge object
 * "XiaodouNative" of the activity's WebView. Tests use it too.
 */
class AppHost(private val shots: File = File("target/shots"), private val out: (String) -> Unit = {}) {
    val app: Application = RuntimeEnvironment.getApplication()
    // The current activity; startActivity replaces it when another activity class starts, and
    // windows skips it once destroyed.
    var activity: ActivityController<out Activity>? = null
    // One controller per service class, so repeated starts reach the same instance until a stop
    // destroys it.
    private val services = mutableMapOf<Class<*>, ServiceController<out Service>>()
    private var lastScreen = ""
    // Keys are method.key from page-call answers; nested objects are flattened under the same
    // method name, arrays are skipped, and later answers overwrite earlier ones.
    val answered = mutableMapOf<String, String>()

    /** Intents the app started that no activity of its own answers (settings screens, other apps). */
    val externalStarts = mutableListOf<Intent>()

    // Runs before any launch, so the first start sees these settings and empty holders; a field
    // name that does not exist makes construction throw NoSuchFieldException.
    init {
        // Overlay permission is granted by default; an @overlay-permission line can revoke it.
        ShadowSettings.setCanDrawOverlays(true)
        // The app's clock is Robolectric's; it starts at this machine's time, as a device's would.
        SystemClock.setCurrentTimeMillis(java.time.Instant.now().toEpochMilli())
        // A device has a WebView provider installed.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo())
        // The app's process-wide holders outlive a test's application: each start begins as a fresh process.
        listOf(
            AssistantBridgeRegistry::class.java to "instance",
            WorkbenchWebViewRetainer::class.java to "webView",
            WorkbenchNotificationHandler::class.java to "instance",
            FloatingOverlayService::class.java to "instance",
        ).forEach { (type, field) -> type.getDeclaredField(field).apply { isAccessible = true }.set(null, null) }
    }

    fun launch(): Activity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        startActivity(intent)
        // Settling runs the services and activity that start-up requests before the activity is
        // returned.
        settle()
        return activity!!.get()
    }

    /** The bridge object that the page's JavaScript sees. */
    fun bridge(): Any = shadowOf(webView()).getJavascriptInterface("XiaodouNative")

    /** The workbench WebView: on screen, or kept after its Activity closed. */
    fun webView(): WebView = windows().firstNotNullOfOrNull { find(it, WebView::class.java) }
        ?: WorkbenchWebViewRetainer.peek()
        ?: error("no workbench WebView")

    /** A page call as the page makes it: the method by name, arguments converted to its parameter types. */
    fun call(method: String, vararg args: Any?): Any? {
        val target = bridge()
        // Chosen by name and argument count only; parameter types play no part in picking among
        // overloads.
        val function = target.javaClass.methods.first { it.name == method && it.parameterCount == args.size }
        function.isAccessible = true
        // Long, int and boolean parameters are parsed from the argument's text, and every other
        // type gets the text or null; a null for a primitive becomes the text null, which the
        // number parsers reject and toBoolean reads as false.
        val converted = function.parameterTypes.mapIndexed { index, type ->
            val arg = args[index]
            when (type) {
                java.lang.Long.TYPE -> arg.toString().toLong()
                Integer.TYPE -> arg.toString().toInt()
                java.lang.Boolean.TYPE -> arg.toString().toBoolean()
                else -> arg?.toString()
            }
        }
        return function.invoke(target, *converted.toTypedArray()).also { settle() }
    }

    /** One line of a calls file: `method arg ...` or a host line `@wait|@tap|@overlay-permission|@locked|@online|@shot`. */
    fun play(line: String) {
        // ${method.key} stands for that key's value in the method's latest answer, as the page would keep it.
        val text = Regex("\\$\\{(\\w+\\.\\w+)}").replace(line.trim()) { answered[it.groupValues[1]] ?: it.value }
        // Checked after substitution, so a line that becomes blank or starts with # is skipped.
        if (text.isEmpty() || text.startsWith("#")) return
        // Only the first run of whitespace splits: the command, then the rest of the line as its
        // arguments.
        val words = text.split(Regex("\\s+"), limit = 2)
        val rest = words.getOrElse(1) { "" }
        out("> $text")
        // @ words are host actions, where on means true and any other word false; anything else is
        // a page call whose answer is printed and remembered.
        when (words[0]) {
            "@wait" -> waitFor(rest.toLong())
            "@tap" -> tap(rest)
            "@overlay-permission" -> ShadowSettings.setCanDrawOverlays(rest == "on")
            "@locked" -> shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(rest == "on")
            "@online" -> setOnline(rest == "on")
            "@shot" -> shot(rest)
            else -> call(words[0], *parseArgs(rest).toTypedArray()).also { out("= $it") }.let { remember(words[0], it) }
        }
        settle()
        printScreen()
    }

    private fun remember(method: String, answer: Any?) {
        // Recurses into nested objects but files each value under the method and its own key only,
        // so equal keys at different depths overwrite each other.
        fun collect(json: JSONObject) {
            json.keys().forEach { key ->
                when (val value = json.get(key)) {
                    is JSONObject -> collect(value)
                    is JSONArray -> Unit
                    else -> answered["$method.$key"] = value.toString()
                }
            }
        }
        // Answers that are not a JSON object, null and plain strings included, are ignored.
        runCatching { collect(JSONObject(answer.toString())) }
    }

    /** Time passes on the main looper in steps of 250 ms; the network's real time passes too, up to 3 s in all. */
    fun waitFor(millis: Long) {
        val end = SystemClock.uptimeMillis() + millis
        // Real sleep per step spreads at most 3 s over all steps: for 1 500 ms it is 1 500 × 250 /
        // 1 500 = 250 ms over 6 steps; for 61 000 ms integer division gives 3 000 × 250 / 61 000 =
        // 12 ms over 244 steps, about 2.9 s.
        val realStep = minOf(millis, 3_000L) * 250 / maxOf(millis, 1L)
        while (SystemClock.uptimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(250L, end - SystemClock.uptimeMillis())))
            // Alarms fire after the clock moves, so an alarm due inside a step fires at its end.
            fireDueAlarms()
            completeDownloads()
            // Real time lets the app's background threads answer, since idling the looper does not
            // run them.
            Thread.sleep(realStep)
            settle()
        }
    }

    /** Android's part of DownloadManager: each enqueued download is fetched to its destination. */
    fun completeDownloads() {
        // Ids 0 through requestCount are tried; requests already SUCCESSFUL or FAILED are left
        // alone, so each is fetched once.
        val manager = shadowOf(app.getSystemService(DownloadManager::class.java))
        (0L..manager.requestCount).mapNotNull { id -> manager.getRequest(id)?.let(::shadowOf) }
            .filter { it.status != DownloadManager.STATUS_SUCCESSFUL && it.status != DownloadManager.STATUS_FAILED }
            .forEach { request ->
                val bytes = runCatching { URL(request.uri.toString()).readBytes() }.getOrNull()
                // The bytes come from the request's URI through java.net.URL and go to its
                // destination path, with parent folders created.
                bytes?.let { File(request.destination.path!!).apply { parentFile?.mkdirs() }.writeBytes(it) }
                // A failed fetch marks the request FAILED with total size −1 and writes nothing.
                request.status = if (bytes == null) DownloadManager.STATUS_FAILED else DownloadManager.STATUS_SUCCESSFUL
                request.totalSize = bytes?.size?.toLong() ?: -1
                request.bytesSoFar = bytes?.size?.toLong() ?: 0
            }
    }

    fun tap(idName: String) {
        // A name with a colon is a full resource name such as package:id/name; a plain name is
        // looked up as an id in the app's own package.
        val id = if (":" in idName) {
            app.resources.getIdentifier(idName, null, null)
        } else {
            app.resources.getIdentifier(idName, "id", app.packageName)
        }
        // Windows are searched in order, activity first, and only a shown view counts; with none
        // the tap fails with an error.
        val view = windows().firstNotNullOfOrNull { it.findViewById<View>(id)?.takeIf(View::isShown) }
            ?: error("no view $idName on screen")
        val x = view.width / 2f
        val y = view.height / 2f
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
        // 50 ms pass on the looper between down and up, and the up carries that time, so this is a
        // short tap, not a long press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0))
        settle()
    }

    fun setOnline(online: Boolean) {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        // Offline is a network whose capabilities lack INTERNET, not a missing network.
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /** Lets the app's background work (network answers) arrive, for up to about five seconds. */
    fun awaitReal(done: () -> Boolean) {
        // 250 tries 20 ms apart, about 5 s of real time; returns as soon as done() holds and gives
        // up without an error.
        repeat(250) {
            if (done()) return
            Thread.sleep(20)
            settle()
        }
    }

    /** Runs what the app asked Android for: pending main-looper work, started services and activities. */
    fun settle() {
        // At most 20 rounds, so a chain of starts cannot hang a test; a round with nothing queued
        // returns early.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            finishIfDone()
            val shadowApp = shadowOf(app)
            // Each round takes at most one queued service start, one stop and one activity start;
            // the rest wait for later rounds.
            val service = shadowApp.nextStartedService
            val stopped = shadowApp.nextStoppedService
            val started = shadowApp.nextStartedActivity
            // The stop is handled before the start, so a service stopped and restarted in one
            // round gets a new controller.
            if (stopped != null) services.remove(Class.forName(stopped.component!!.className))?.destroy()
            if (service != null) startService(service)
            if (started != null) startActivity(started)
            if (service == null && stopped == null && started == null) return
        }
    }

    private fun startService(intent: Intent) {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<out Service>
        // Created once per class; later intents only deliver onStartCommand again, with the number
        // of held classes as start id.
        val controller = services.getOrPut(type) { Robolectric.buildService(type, intent).create() }
        controller.withIntent(intent).startCommand(0, services.size)
    }

    private fun startActivity(intent: Intent) {
        val info = app.packageManager.resolveActivity(intent, 0)?.activityInfo
        // Intents that resolve to nothing or to another package are recorded and reported instead
        // of started.
        if (info == null || info.packageName != app.packageName) {
            externalStarts += intent
            out("started: ${intent.action} ${intent.dataString.orEmpty()}")
            return
        }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(info.name) as Class<out Activity>
        val current = activity
        // A live activity of the same class receives the intent through onNewIntent and is torn
        // down if that made it finish.
        if (current != null && type.isInstance(current.get()) && !current.get().isDestroyed) {
            current.newIntent(intent)
            if (current.get().isFinishing) current.pause().stop().destroy()
            return
        }
        // Otherwise a new activity is built and taken through setup, from create to resume, and
        // replaces the current one.
        activity = Robolectric.buildActivity(type, intent).setup()
    }

    /** Android's part of an alarm: a due alarm's PendingIntent is sent. */
    fun fireDueAlarms() {
        val alarms = app.getSystemService(android.app.AlarmManager::class.java)
        val now = ShadowSystem.currentTimeMillis()
        // An alarm is due at or before now; cancelling it before sending removes it, so it fires
        // only once, and alarms without a PendingIntent are skipped.
        shadowOf(alarms).scheduledAlarms.filter { it.triggerAtTime <= now }.forEach { alarm ->
            alarm.operation?.let { alarms!!.cancel(it); it.send() }
        }
        finishIfDone()
    }

    private fun finishIfDone() {
        val current = activity ?: return
        // Completes the lifecycle of an activity that called finish, since nothing else here
        // destroys it.
        if (current.get().isFinishing && !current.get().isDestroyed) current.pause().stop().destroy()
    }

    /** The activity's window, then every window the app added through the window manager. */
    fun windows(): List<View> {
        finishIfDone()
        // Views the app added to the window manager, overlay windows included.
        val overlays = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
        val own = activity?.get()?.takeUnless { it.isDestroyed }?.window?.decorView
        return (listOfNotNull(own) + overlays).distinct()
    }

    fun printScreen(force: Boolean = false) {
        val screen = buildString {
            windows().forEach { root ->
                val name = root.id.takeIf { it != View.NO_ID }?.let { root.resources.getResourceEntryName(it) }
                    ?: root.javaClass.simpleName
                appendLine("  [window $name] ${texts(root).joinToString(" | ")}")
                find(root, WebView::class.java)?.let { appendLine("    webview: ${shadowOf(it).lastLoadedUrl}") }
                find(root, WebView::class.java)?.let { shadowOf(it).lastEvaluatedJavascript }?.let { appendLine("    page script: $it") }
            }
            val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            notifications.forEach { notification ->
                val extras = notification.extras
                appendLine("  [notification] ${extras.getCharSequence("android.title")} | ${extras.getCharSequence("android.text")}")
            }
            ShadowToast.getTextOfLatestToast()?.let { appendLine("  [toast] $it") }
        }
        // Output happens only when the screen text differs from the last one, unless forced.
        if (force || screen != lastScreen) out(screen.trimEnd())
        lastScreen = screen
    }

    fun texts(root: View): List<String> = when {
        // A hidden child yields nothing, but a window root, having no parent, is read even when
        // not reported as shown.
        !root.isShown && root.parent != null -> emptyList()
        // CompoundButton is tested before TextView because it is one; its state shows as 开 for on
        // or 关 for off.
        root is CompoundButton -> listOf("${root.text} ${if (root.isChecked) "开" else "关"}")
        root is TextView -> listOfNotNull(root.text?.toString()?.takeIf(String::isNotBlank))
        root is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        else -> emptyList()
    }

    fun shot(name: String) {
        shots.mkdirs()
        windows().forEachIndexed { index, root ->
            if (root.width <= 0 || root.height <= 0) return@forEachIndexed
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File(shots, "$name-$index.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            out("shot: ${file.path}")
        }
    }

    // Depth first, the root before its children; the first match wins.
    private fun <T : View> find(root: View, type: Class<T>): T? = when {
        type.isInstance(root) -> type.cast(root)
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), type) }
        else -> null
    }

    companion object {
        /** Arguments as the page writes them: JSON values (objects, arrays, strings, numbers) or plain words. */
        fun parseArgs(text: String): List<Any?> {
            // For {"a":1} "喝水" 60000 the result is the raw text {"a":1}, the string 喝水 and the
            // word 60000, which call later converts to its parameter type.
            val args = mutableListOf<Any?>()
            var rest = text.trim()
            while (rest.isNotEmpty()) {
                if (rest[0] in "{[\"") {
                    // jsonEnd gives the value's extent; objects and arrays stay raw text and only
                    // a quoted string is decoded.
                    val raw = rest.substring(0, jsonEnd(rest))
                    args += if (rest[0] == '"') JSONTokener(raw).nextValue() else raw
                    rest = rest.removePrefix(raw).trim()
                } else {
                    val word = rest.substringBefore(' ')
                    args += word
                    rest = rest.removePrefix(word).trim()
                }
            }
            return args
        }

        private fun jsonEnd(text: String): Int {
            // Tracks nesting depth and whether the scan is inside a string, so brackets inside
            // strings do not count.
            var depth = 0
            var inString = false
            var index = 0
            // For {"a":"}"} the } inside the string is passed over and 9 is returned, the object's
            // full length; unclosed input runs to the end of the text.
            while (index < text.length) {
                val c = text[index]
                if (inString) {
                    // A backslash skips the escaped character, so an escaped quote does not end
                    // the string.
                    if (c == '\\') index++ else if (c == '"') inString = false
                    // A string at depth 0 is a whole value that ends at its closing quote.
                    if (!inString && depth == 0) return index + 1
                } else when (c) {
                    '"' -> inString = true
                    '{', '[' -> depth++
                    '}', ']' -> if (--depth == 0) return index + 1
                }
                index++
            }
            return text.length
        }
    }
}
