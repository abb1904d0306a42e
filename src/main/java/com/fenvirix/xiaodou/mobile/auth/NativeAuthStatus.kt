package com.fenvirix.xiaodou.mobile.auth

/**
 * parse maps these from the lowercase "state" values in the JSON.
 */
internal enum class NativeAuthStatus {
    AUTHENTICATED,
    REFRESHING,
    OFFLINE,
    REAUTH_REQUIRED,
}
