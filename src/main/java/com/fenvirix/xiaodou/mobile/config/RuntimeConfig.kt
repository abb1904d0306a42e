/*
 * Decides whether a workbench URL may be loaded, and whether two such URLs share an origin.
 * isAllowed parses the trimmed string and accepts three kinds of URL: HTTPS on the workbench path,
 * the preview host at its root, or plain HTTP to a private IPv4 address on a preview port.
 * sameWorkbenchOrigin first requires both URLs to pass isAllowed, then compares scheme, host and
 * effective port. Any parse failure yields false.
 */
package com.fenvirix.xiaodou.mobile.config

import java.net.URI

object RuntimeConfig {
    fun isAllowed(rawUrl: String): Boolean {
        return try {
            val uri = URI(rawUrl.trim())
            val productionHttps = uri.scheme.equals("https", ignoreCase = true)
            val privateLanHttp = isUsbLanPreview(uri)
            // Kotlin's && binds tighter than ||, so the preview host is accepted only with a path
            // of exactly "/". It also needs HTTPS, because privateLanHttp requires a numeric IPv4
            // host.
            uri.host?.isNotBlank() == true &&
                !uri.host.equals("invalid.local", ignoreCase = true) &&
                (productionHttps || privateLanHttp) &&
                (
                    uri.path == "/mobile-workbench" ||
                        uri.path.startsWith("/mobile-workbench/") ||
                        uri.host.equals(TAILSCALE_PREVIEW_HOST, ignoreCase = true) &&
                        uri.path == "/" ||
                        (privateLanHttp && (uri.path.isBlank() || uri.path == "/"))
                    )
        } catch (_: Exception) {
            false
        }
    }

    fun sameWorkbenchOrigin(candidate: String, configured: String): Boolean {
        if (!isAllowed(candidate) || !isAllowed(configured)) {
            return false
        }

        return try {
            val candidateUri = URI(candidate)
            val configuredUri = URI(configured)
            candidateUri.scheme.equals(configuredUri.scheme, ignoreCase = true) &&
                candidateUri.host.equals(configuredUri.host, ignoreCase = true) &&
                effectivePort(candidateUri) == effectivePort(configuredUri)
        } catch (_: Exception) {
            false
        }
    }

    // Without an explicit port, the default HTTPS port is assumed.
    private fun effectivePort(uri: URI): Int {
        // HTTP only passes isAllowed with an explicit preview port, so the 443 fallback in
        // practice only affects HTTPS URLs.
        return if (uri.port >= 0) uri.port else 443
    }

    private fun isUsbLanPreview(uri: URI): Boolean {
        return uri.scheme.equals("http", ignoreCase = true) &&
            isPrivateLanIpv4(uri.host) &&
            uri.port in USB_LAN_PREVIEW_PORTS
    }

    private fun isPrivateLanIpv4(host: String?): Boolean {
        val parts = host?.split('.') ?: return false
        if (parts.size != 4) return false
        // The return inside map exits isPrivateLanIpv4 itself, so any non-numeric part, such as
        // one in a host name, gives false.
        val octets = parts.map { it.toIntOrNull() ?: return false }
        if (octets.any { it !in 0..255 }) return false
        return when {
            octets[0] == 10 -> true
            octets[0] == 172 && octets[1] in 16..31 -> true
            octets[0] == 192 && octets[1] == 168 -> true
            else -> false
        }
    }

    private val USB_LAN_PREVIEW_PORTS = setOf(5173, 8766)
    private const val TAILSCALE_PREVIEW_HOST = "preview-host.tailnet.example"
}
