/*
 * Builds the chat view for one conversation from the activity's shared message list, filtered by
 * conversationId. ConversationScreen owns one nullable SelectedMenuAction state and hands it to
 * every MessageItem. Their gesture handlers fill it and MessageMenu clears it, so at most one menu
 * is drawn, between the list and the input row. Transfer progress comes from
 * activity.transferState, and a change in it or in the message count reruns scrollToLatest.
 * Sending, file picking, previewing and Wi-Fi Direct sends are delegated to the activity or to
 * helpers launched on activity.scope.
 */
package com.selsavel.wififile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

// Màn hình hội thoại: tin nhắn mới nhất ở dưới cùng, menu nhấn giữ, ô nhập tin nhắn
@Composable
internal fun ConversationScreen(activity: MainActivity, conversationId: String) {
    // Newest first, in a reversed layout, so item 0 (scrollToLatest's target) is the latest message.
    val conversation = activity.messages.filter { it.conversationId == conversationId }.reversed()
    val listState = rememberLazyListState()
    // Null means no menu is open. Because there is one shared holder, a long press on a second
    // message replaces the open menu instead of adding another.
    val selectedMenuAction = remember { mutableStateOf<SelectedMenuAction?>(null) }
    // The draft is kept across recompositions by remember, but only while this screen stays in
    // composition.
    var text by remember { mutableStateOf("") }
    // The effect is keyed on the count and the transfer state, so it restarts on a new message or
    // on each progress change, not on every recomposition.
    LaunchedEffect(conversation.size, activity.transferState.value) {
        scrollToLatest(conversation, activity, listState)
    }
    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { activity.selectedConversation.value = null }) { Text("← Quay lại") }
            // The title looks up the conversation id, minus any "Web_" prefix, in
            // WebShareServer.clientProfiles and shows the first part of the match. For "Web_abc"
            // the key is "abc"; an id with no profile is shown as it stands.
            Text(WebShareServer.clientProfiles[conversationId.removePrefix("Web_")]?.first ?: conversationId, fontWeight = FontWeight.Bold)
        }
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            reverseLayout = true,
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // ChatItemsKey gets a selector that reads each ChatMessage's id, together with the
            // list it indexes.
            items(
                count = conversation.size,
                key = ChatItemsKey({ (it as ChatMessage).id }, conversation),
                contentType = ChatItemsContentType(ChatItemsDefaultContentType, conversation)
            ) { index -> MessageItem(activity, conversation[index], selectedMenuAction) }
        }
        // The progress block appears only while activity.transferState is non-null. The percent is
        // mapped to the bar's 0..1 range, so 45 becomes 0.45.
        activity.transferState.value?.let { state ->
            Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
                Text("Đang truyền ${state.fileName}: ${state.progress}%")
                LinearProgressIndicator(progress = { state.progress / 100f }, modifier = Modifier.fillMaxWidth())
            }
        }
        selectedMenuAction.value?.let { MessageMenu(activity, it, selectedMenuAction) }
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // File sending is offered only in the conversation whose id is exactly "Wi-Fi Direct".
            if (conversationId == "Wi-Fi Direct") {
                TextButton(onClick = { activity.pickFiles(MainActivity.REQUEST_SEND_FILES) }) { Text("📎 Gửi file") }
            }
            OutlinedTextField(value = text, onValueChange = { text = it }, modifier = Modifier.weight(1f),
                placeholder = { Text("Nhập tin nhắn") })
            // The field is cleared right after sendText is called, whatever sendText does with the
            // text.
            Button(onClick = { activity.sendText(conversationId, text); text = "" }) { Text("Gửi") }
        }
    }
}

@Composable
private fun MessageItem(activity: MainActivity, message: ChatMessage, selectedMenuAction: MutableState<SelectedMenuAction?>) {
    // Draws one bubble at most 300 dp wide: right-aligned and blue for the user's own messages,
    // left-aligned and dark grey otherwise. Only a FILE_TRANSFER_COMPLETE message with a uri
    // becomes a media preview or a file item; every other message, including a transfer with no
    // uri, goes to ChatMessageContent. Each branch wraps its content in a pointerInput keyed on
    // message.id, so the gesture handler restarts when the box is reused for another message.
    val state = message.transferState
    val uri = state?.uri
    Box(Modifier.fillMaxWidth(), contentAlignment = if (message.isMine) Alignment.CenterEnd else Alignment.CenterStart) {
        Box(Modifier.widthIn(max = 300.dp).clip(RoundedCornerShape(16.dp))
            .background(if (message.isMine) Color(0xFF1565C0) else Color(0xFF2E2E2E))) {
            if (message.type == MessageType.FILE_TRANSFER_COMPLETE && uri != null) {
                val mime = state.mimeType
                // Images and videos share MediaPressHandler; the boolean given to
                // MediaPreviewContent tells a video from an image.
                if (mime.startsWith("image/") || mime.startsWith("video/")) {
                    Box(Modifier.pointerInput(message.id, MediaPressHandler(message, uri, mime, state.fileName, selectedMenuAction, activity::onPreviewFile))) {
                        MediaPreviewContent(uri, mime.startsWith("video/"))()
                    }
                } else {
                    Box(Modifier.pointerInput(message.id, fileTapHandler(message, uri, mime, state.fileName, selectedMenuAction, activity::onPreviewFile))) {
                        FileItemContent(mime, state.fileName)()
                    }
                }
            } else {
                Box(Modifier.pointerInput(message.id, messageTapHandler(message, selectedMenuAction))) {
                    ChatMessageContent(message, activity)
                }
            }
        }
    }
}

// Menu nhấn giữ: gửi tin nhắn, mở file, gửi file qua Wi-Fi Direct
@Composable
private fun MessageMenu(activity: MainActivity, action: SelectedMenuAction, selectedMenuAction: MutableState<SelectedMenuAction?>) {
    // The menu has two forms, chosen by specificUri. With no uri it offers only the Wi-Fi Direct
    // text send; with a uri it offers opening and sending the file. Each button runs or launches
    // its action and then calls close, so the menu vanishes at once, before a launched send
    // finishes. The bold title is the file name when set, otherwise the message text cut to one
    // line.
    val close = { selectedMenuAction.value = null }
    Card(Modifier.fillMaxWidth().padding(8.dp)) {
        Column(Modifier.padding(8.dp)) {
            Text(action.name ?: action.msg.text, fontWeight = FontWeight.Bold, maxLines = 1)
            val uri = action.specificUri
            if (uri == null) {
                TextButton(onClick = { activity.scope.launch { sendChatText(action) }; close() }) { Text("Gửi qua Wi-Fi Direct") }
            } else {
                TextButton(onClick = {
                    PreviewFileAction(activity::onPreviewFile, uri, action.mime ?: "*/*", action.name ?: "")()
                    close()
                }) { Text("Mở file") }
                TextButton(onClick = { activity.scope.launch { sendSelectedFile(activity, action) }; close() }) { Text("Gửi file qua Wi-Fi Direct") }
            }
            TextButton(onClick = close) { Text("Đóng") }
        }
    }
}
