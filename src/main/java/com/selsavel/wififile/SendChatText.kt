package com.selsavel.wififile

// gửi tin nhắn chat
internal suspend fun sendChatText(action: SelectedMenuAction) {
    // Only the message's text is sent, not the rest of msg.
    ChatConnection.sendChatMessage(action.msg.text)
}
