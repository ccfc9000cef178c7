/*
 * Kinds of chat message: plain text or a completed file transfer.
 */
package com.selsavel.wififile

enum class MessageType {
    TEXT,
    FILE_TRANSFER_COMPLETE
}
