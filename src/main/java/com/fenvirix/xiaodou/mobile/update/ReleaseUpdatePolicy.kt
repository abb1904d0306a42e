/*
 * Decides whether a parsed manifest warrants an update prompt. decide offers only strictly newer
 * versions whose download URL uses HTTPS on the same host and port as the workbench. It marks the
 * prompt mandatory when the manifest forces it or the current version is below the minimum
 * supported one.
 */
package com.fenvirix.xiaodou.mobile.update

import java.net.URI

internal object ReleaseUpdatePolicy {
    fun decide(
        currentVersionCode: Int,
        workbenchUrl: String,
        manifest: ReleaseManifest
    ): ReleaseUpdateDecision {
        if (
            manifest.versionCode <= currentVersionCode ||
            !isSameOriginHttps(manifest.downloadUrl, workbenchUrl)
        ) {
            return ReleaseUpdateDecision(shouldPrompt = false)
        }

        return ReleaseUpdateDecision(
            shouldPrompt = true,
            isMandatory = manifest.forceUpdate ||
                currentVersionCode < manifest.minimumSupportedVersionCode,
            versionName = manifest.versionName,
            downloadUrl = manifest.downloadUrl,
            releaseNotes = manifest.releaseNotes
        )
    }

    private fun isSameOriginHttps(downloadUrl: String, workbenchUrl: String): Boolean {
        return try {
            val download = URI(downloadUrl.trim())
            val workbench = URI(workbenchUrl.trim())
            download.scheme.equals("https", ignoreCase = true) &&
                workbench.scheme.equals("https", ignoreCase = true) &&
                !download.host.isNullOrBlank() &&
                download.host.equals(workbench.host, ignoreCase = true) &&
                download.effectivePort() == workbench.effectivePort() &&
                download.userInfo == null &&
                download.fragment == null
        } catch (_: Exception) {
            false
        }
    }

    private fun URI.effectivePort(): Int = if (port >= 0) port else 443
}
