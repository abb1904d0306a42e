/*
 * Lazily builds one shared AssistantBridgeService from the application context.
 */
package com.fenvirix.xiaodou.mobile.assistant

import android.content.Context

object AssistantBridgeRegistry {
  @Volatile private var instance: AssistantBridgeService? = null

  fun get(context: Context): AssistantBridgeService {
    // The second null check inside the lock stops racing threads from each creating one.
    return instance ?: synchronized(this) {
      instance ?: AssistantBridgeService(context.applicationContext).also { instance = it }
    }
  }
}
