/*
 * One conversation record tied to a device scope; ownerWid defaults to empty.
 */
package com.fenvirix.xiaodou.mobile.assistant

data class Conversation(
    val id: String,
    val deviceScope: String,
    val titleSummary: String,
    val createdAt: String,
    val updatedAt: String,
    val ownerWid: String = ""
)
