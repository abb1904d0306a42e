/*
 * Parses a JSON release document into a ReleaseManifest, reading only the nested android object
 * and returning null instead of throwing when the payload is malformed or a required field is
 * missing or out of range.
 */
package com.fenvirix.xiaodou.mobile.update

import org.json.JSONObject

internal data class ReleaseManifest(
    val versionCode: Int,
    val versionName: String,
    val minimumSupportedVersionCode: Int,
    val downloadUrl: String,
    val forceUpdate: Boolean,
    val releaseNotes: List<String>
) {
    companion object {
        fun fromJson(payload: String): ReleaseManifest? {
            return try {
                // A missing or non-object android entry yields null, and malformed JSON throws and
                // becomes null in the catch below.
                val android = JSONObject(payload).optJSONObject("android") ?: return null
                val versionCode = android.optInt("versionCode", -1)
                val versionName = android.optString("versionName").trim()
                val minimumSupportedVersionCode =
                    android.optInt("minimumSupportedVersionCode", -1)
                val downloadUrl = android.optString("downloadUrl").trim()

                // Missing integers default to -1, so this rejects absent or non-positive codes; an
                // empty downloadUrl still passes here and is rejected later by the same-origin
                // check in the policy.
                if (
                    versionCode < 1 ||
                    minimumSupportedVersionCode < 1 ||
                    versionName.isBlank()
                ) {
                    return null
                }

                val releaseNotesJson = android.optJSONArray("releaseNotes")
                // Notes are trimmed and blanks are dropped, so [" a ", "", 3] becomes ["a", "3"].
                val releaseNotes = releaseNotesJson?.let { notes ->
                    List(notes.length()) { index -> notes.optString(index).trim() }
                }?.filter { it.isNotBlank() }
                    ?: emptyList()

                ReleaseManifest(
                    versionCode = versionCode,
                    versionName = versionName,
                    minimumSupportedVersionCode = minimumSupportedVersionCode,
                    downloadUrl = downloadUrl,
                    forceUpdate = android.optBoolean("forceUpdate", false),
                    releaseNotes = releaseNotes
                )
            } catch (_: Exception) {
                null
            }
        }
    }
}
