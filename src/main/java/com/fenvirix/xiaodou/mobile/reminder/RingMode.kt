package com.fenvirix.xiaodou.mobile.reminder

enum class RingMode { NONE, AMBER_SLOW, RED_FAST, RED_DOUBLE }
