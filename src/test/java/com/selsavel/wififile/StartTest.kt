/*
 * Checks what the main screen shows at start. With an empty cache, it shows the empty-inbox text
 * and the four tab labels. With messages saved through MessageCacheManager beforehand, it shows
 * their inbox previews and keeps the file message's Uri. Messages added while running must be
 * written back by the time the activity is destroyed.
 */
package com.selsavel.wififile

import android.net.Uri
import androidx.activity.compose.ComposeHost
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.v2.runComposeUiTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun freshStartShowsEmptyInboxAndTabs() = runComposeUiTest {
        val controller = AppHost.start()
        setContent { ComposeHost.content(controller.get())() }
        onNodeWithText("Chưa có tin nhắn nào").assertExists()
        listOf("Tin nhắn", "Danh bạ", "Hồ sơ", "Cài đặt").forEach { onNodeWithText(it).assertExists() }
        controller.pause().stop().destroy()
    }

    @Test
    fun savedMessagesComeBackInTheInbox() = runComposeUiTest {
        val fileUri = Uri.parse("content://com.selsavel.wififile.provider/files/received/a.pdf")
        // Saved before AppHost.start, so the activity finds them as it starts; the second message
        // is a received file in a web client's conversation.
        MessageCacheManager.saveMessages(RuntimeEnvironment.getApplication(), listOf(
            ChatMessage(text = "xin chào", isMine = true, timestamp = 10),
            ChatMessage(conversationId = "Web_1.2.3.4-c1", type = MessageType.FILE_TRANSFER_COMPLETE, text = "a.pdf",
                isMine = false, timestamp = 20, transferState = TransferState("a.pdf", "application/pdf", fileUri))
        ))
        val controller = AppHost.start()
        val activity = controller.get()
        setContent { ComposeHost.content(activity)() }
        // The own message is shown with a 'Bạn: ' prefix, and the received file with its own
        // label.
        onNodeWithText("Bạn: xin chào").assertExists()
        onNodeWithText("Đã nhận file").assertExists()
        assertEquals(fileUri, activity.messages[1].transferState?.uri)
        // Saved again when they change: a new message is in the cache when the app starts next.
        activity.addMessage(ChatMessage(text = "mới", isMine = false))
        controller.pause().stop().destroy()
        // Two loaded messages plus one added gives 3; the check runs after destroy, so the save
        // must have happened by then.
        assertEquals(3, MessageCacheManager.loadMessages(activity).size)
    }
}
