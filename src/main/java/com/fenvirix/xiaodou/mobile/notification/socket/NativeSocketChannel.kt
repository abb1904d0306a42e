package com.fenvirix.xiaodou.mobile.notification.socket

/** Which layer holds the notification envelope socket. */
enum class NativeSocketChannel {
    /** The page holds the envelope socket. */
    PAGE,

    /** The native layer holds it. */
    NATIVE,
}
