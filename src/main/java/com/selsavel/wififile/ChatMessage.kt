/*
 * Holds one chat entry; only isMine must be given, while id and timestamp get a fresh UUID and the
 * current time on each construction.
 */
package com.selsavel.wififile

import java.util.UUID

data class ChatMessage(
    val id: String = UUID.randomUUID().toString(),
    val conversationId: String = "Wi-Fi Direct",  // Default conversation
    val type: MessageType = MessageType.TEXT,
    val text: String = "",
    val isMine: Boolean,
    val senderName: String? = null,
    val timestamp: Long = System.currentTimeMillis(),
    val transferState: TransferState? = null
)
