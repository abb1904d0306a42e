/*
 * Derives non-negative content padding; bottom uses the larger of navigation-bar and keyboard
 * insets.
 */
package com.fenvirix.xiaodou.mobile

object SystemBarInsetPolicy {
  fun contentTopPadding(statusBarInset: Int): Int = statusBarInset.coerceAtLeast(0)

  fun contentBottomPadding(
    navigationBarInset: Int,
    imeInset: Int = 0
  ): Int = maxOf(navigationBarInset, imeInset).coerceAtLeast(0)
}
