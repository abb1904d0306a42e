/*
 * Result of an update check; when no update is offered, only shouldPrompt is set, to false.
 */
package com.fenvirix.xiaodou.mobile.update

internal data class ReleaseUpdateDecision(
    val shouldPrompt: Boolean,
    val isMandatory: Boolean = false,
    val versionName: String = "",
    val downloadUrl: String = "",
    val releaseNotes: List<String> = emptyList()
)
