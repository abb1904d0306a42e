package com.fenvirix.xiaodou.mobile.overlay

import com.fenvirix.xiaodou.mobile.config.RuntimeConfig
import java.net.URI
import java.net.URISyntaxException

object AssistantOverlayPolicy {
    @Throws(URISyntaxException::class)
    fun compactUrl(
        workbenchUrl: String,
        anchor: AssistantOverlayAnchor = AssistantOverlayAnchor.RIGHT,
    ): String {
        // A URL RuntimeConfig.isAllowed refuses fails with IllegalArgumentException before any
        // parsing.
        require(RuntimeConfig.isAllowed(workbenchUrl)) { "Untrusted workbench URL" }
        val uri = URI(workbenchUrl)
        val protectedKeys = setOf("surface", "anchor")
        // Existing surface and anchor entries are dropped, so each appears once, at the end. Other
        // parameters keep their order, still encoded. With no query, only these two are sent.
        val parameters = uri.rawQuery
            ?.split('&')
            ?.filter { it.substringBefore('=') !in protectedKeys }
            .orEmpty() + listOf(
            "surface=assistant-overlay",
            "anchor=${anchor.queryValue}",
        )
        return URI(uri.scheme, uri.authority, uri.path, null, null).toString() +
            "?" + parameters.joinToString("&") + uri.rawFragment?.let { "#$it" }.orEmpty()
    }
}
