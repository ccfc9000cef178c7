package com.selsavel.wififile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun InboxUI(
    messages: List<ChatMessage>, 
    appMode: AppMode,
    isConnected: Boolean,
    onSelectConversation: (String) -> Unit
) {
    // This map is rebuilt on every recomposition from the current arguments.
    val conversationsMap = mutableMapOf<String, ChatMessage>()

    if (isConnected) {
        // Timestamps 0 and 1 make these placeholder rows sort last. Any real message in the same
        // conversation with a later timestamp replaces the placeholder.
        conversationsMap["Wi-Fi Direct"] = ChatMessage(conversationId = "Wi-Fi Direct", type = MessageType.TEXT, text = "Đã kết nối Wi-Fi Direct", isMine = false, timestamp = 0L)
    }

    if (appMode == AppMode.WEBSHARE) {
        conversationsMap["Hệ thống"] = ChatMessage(conversationId = "Hệ thống", type = MessageType.TEXT, text = "Máy chủ Web Share đang chạy", isMine = false, timestamp = 1L)
    }

    // Merge all messages and keep only the latest message per conversation
    for (msg in messages) {
        val existing = conversationsMap[msg.conversationId]
        // The strict > means that on equal timestamps the message met first in the list stays as
        // the preview.
        if (existing == null || msg.timestamp > existing.timestamp) {
            conversationsMap[msg.conversationId] = msg
        }
    }

    if (conversationsMap.isEmpty()) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(
                text = "Chưa có tin nhắn nào",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.titleMedium
            )
        }
        // Returning early shows only the empty-state text and skips the list.
        return
    }

    // The sort is stable and mutableMapOf keeps insertion order, so tied timestamps keep the order
    // in which conversations were first added.
    val sortedConversations = conversationsMap.entries.sortedByDescending { it.value.timestamp }

    Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        sortedConversations.forEach { (convId, lastMsg) ->
            val isWebShare = convId.startsWith("Web_") || convId == "Hệ thống"
            
            Card(
                modifier = Modifier.fillMaxWidth().clickable { onSelectConversation(convId) },
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
            ) {
                Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Display Avatar Circle
                    Box(
                        modifier = Modifier
                            .size(56.dp)
                            .background(if (isWebShare) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.primary, CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        // removePrefix leaves ids without "Web_" unchanged, so non-web rows are
                        // also looked up in clientProfiles under their full id.
                        val profile = WebShareServer.clientProfiles[convId.removePrefix("Web_")]
                        // The profile's second element is used as the avatar. Without a profile,
                        // the row falls back to an icon chosen by its kind.
                        val avatarDisplay = profile?.second ?: if (isWebShare) "🌐" else "📱"
                        Text(avatarDisplay, fontSize = 28.sp)
                    }
                    Spacer(Modifier.width(16.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        val title = if (isWebShare) {
                            // When there is no profile name, the title falls back to the id
                            // without its "Web_" prefix, e.g. "Web_abc" becomes "Web Client
                            // (abc)".
                            if (convId == "Hệ thống") "Hệ thống Web Share" else WebShareServer.clientProfiles[convId.removePrefix("Web_")]?.first ?: "Web Client (${convId.removePrefix("Web_")})"
                        } else "Thiết bị Wi-Fi Direct"
                        
                        Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                        Spacer(Modifier.height(4.dp))
                        // Show preview of the last message (mine or theirs)
                        val preview = if (lastMsg.type == MessageType.FILE_TRANSFER_COMPLETE) {
                            // A completed file transfer shows fixed text in place of the message
                            // text.
                            if (lastMsg.isMine) "Bạn: Đã chia sẻ file" else "Đã nhận file"
                        } else {
                            if (lastMsg.isMine) "Bạn: ${lastMsg.text}" else lastMsg.text
                        }
                        Text(
                            preview,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            }
        }
    }
}
