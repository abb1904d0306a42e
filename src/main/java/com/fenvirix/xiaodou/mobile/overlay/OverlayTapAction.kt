/*
 * Actions a tap can resolve to; OverlayTapPolicy returns all but OPEN_WORKBENCH.
 */
package com.fenvirix.xiaodou.mobile.overlay

enum class OverlayTapAction { WAIT_FOR_SINGLE, SHOW_MENU, SHOW_UNREAD_MESSAGES, SHOW_ASSISTANT, OPEN_WORKBENCH }
