/*
 * Builds hash-routed workbench URLs by replacing whatever fragment the base URL already has, and
 * routeOf does the reverse by pulling the fragment back out.
 */
package com.fenvirix.xiaodou.mobile.config

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

object WorkbenchRouteUrl {
    fun login(workbenchUrl: String, returnTo: String): String {
        val encodedReturnTo = URLEncoder.encode(
            returnTo,
            StandardCharsets.UTF_8,
        )
        return "${baseWithoutFragment(workbenchUrl)}#/login?returnTo=$encodedReturnTo"
    }

    fun route(workbenchUrl: String, route: String): String {
        val path = route.trim().removePrefix("#")
        return "${baseWithoutFragment(workbenchUrl)}#$path"
    }

    fun routeOf(value: String): String {
        val trimmed = value.trim()
        val fragmentStart = trimmed.indexOf('#')
        // The returned fragment keeps its '#', and input without one comes back trimmed but
        // otherwise unchanged.
        return if (fragmentStart >= 0) trimmed.substring(fragmentStart) else trimmed
    }

    private fun baseWithoutFragment(workbenchUrl: String): String {
        return workbenchUrl.substringBefore('#')
    }
}
