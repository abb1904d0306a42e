/*
 * Fetches the release manifest from the workbench's own host on a background thread and turns it
 * into an update decision. checkAsync queues check on a shared single-thread executor and hands
 * the result to the callback on that thread. check resolves the manifest path against the
 * workbench URL, downloads it, parses it with ReleaseManifest.fromJson and passes the result to
 * ReleaseUpdatePolicy.decide. Every failure collapses to a no-prompt decision, so callers never
 * see an exception.
 */
package com.fenvirix.xiaodou.mobile.update

import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class ReleaseUpdateChecker(
    private val workbenchUrl: String,
    private val currentVersionCode: Int
) {
    fun checkAsync(onComplete: (ReleaseUpdateDecision) -> Unit) {
        // The callback runs on the executor thread rather than the caller's, so UI code inside it
        // needs its own switch to the main thread.
        executor.execute {
            onComplete(check())
        }
    }

    private fun check(): ReleaseUpdateDecision {
        val manifestUrl = try {
            val base = URI(workbenchUrl)
            if (!base.scheme.equals("https", ignoreCase = true)) {
                return ReleaseUpdateDecision(shouldPrompt = false)
            }
            base.resolve("/app-release.json").toURL()
        } catch (_: Exception) {
            return ReleaseUpdateDecision(shouldPrompt = false)
        }

        return try {
            val connection = manifestUrl.openConnection() as? HttpURLConnection
                ?: return ReleaseUpdateDecision(shouldPrompt = false)
            connection.requestMethod = "GET"
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.useCaches = false
            connection.setRequestProperty("Cache-Control", "no-cache")
            connection.setRequestProperty("Accept", "application/json")
            try {
                connection.connect()

                // Any status outside 2xx ends in no prompt, and the body is never read.
                if (connection.responseCode !in 200..299) {
                    return ReleaseUpdateDecision(shouldPrompt = false)
                }

                val payload = connection.inputStream.bufferedReader().use { it.readText() }
                val manifest = ReleaseManifest.fromJson(payload)
                    ?: return ReleaseUpdateDecision(shouldPrompt = false)

                ReleaseUpdatePolicy.decide(currentVersionCode, workbenchUrl, manifest)
            } finally {
                connection.disconnect()
            }
        } catch (_: Exception) {
            ReleaseUpdateDecision(shouldPrompt = false)
        }
    }

    private companion object {
        private const val CONNECT_TIMEOUT_MS = 5_000
        private const val READ_TIMEOUT_MS = 5_000
        /**
         * A single thread is shared by all instances, so overlapping checks run one after another.
         */
        private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    }
}
