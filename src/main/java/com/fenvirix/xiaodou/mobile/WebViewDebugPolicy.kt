/*
 * Reports debugging as enabled exactly when given a debug build.
 */
package com.fenvirix.xiaodou.mobile

object WebViewDebugPolicy {
  fun enabled(debugBuild: Boolean): Boolean = debugBuild
}
