package com.fenvirix.xiaodou.mobile.reminder

enum class ReminderDeliveryPolicy { ADAPTIVE, BUBBLE_AND_SYSTEM, BUBBLE_ONLY, SYSTEM_ONLY }
