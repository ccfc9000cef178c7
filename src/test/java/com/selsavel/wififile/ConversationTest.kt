/*
 * Tests ConversationScreen through the whole app. Each test seeds three messages in one
 * conversation, starts MainActivity through AppHost, hosts its Compose content and opens the
 * conversation from the inbox. The tests then check rendering, tap and long-press actions, and
 * sending, reading results from activity.messages and from Robolectric's record of started
 * activities. The After method tears down the activity, so every test must call openConversation,
 * which sets the controller.
 */
package com.selsavel.wififile

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ComposeHost
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.v2.runComposeUiTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ConversationTest {
    private lateinit var controller: ActivityController<MainActivity>
    private val pdf = Uri.parse("content://com.selsavel.wififile.provider/files/received/a.pdf")

    /** Starts the app with a text, a server link and a file in one conversation, and opens it. */
    private fun ComposeUiTest.openConversation(): MainActivity {
        // The messages are saved to the cache before AppHost.start, so they are in place when
        // MainActivity is created. The third one is a finished file transfer with a uri, so it
        // renders as a file item.
        MessageCacheManager.saveMessages(RuntimeEnvironment.getApplication(), listOf(
            ChatMessage(conversationId = "Hệ thống", text = "xin chào", isMine = false),
            ChatMessage(conversationId = "Hệ thống", text = "Máy chủ\nhttp://127.0.0.1:1234\n(Quét mã QR)", isMine = false),
            ChatMessage(conversationId = "Hệ thống", type = MessageType.FILE_TRANSFER_COMPLETE, text = "a.pdf", isMine = false,
                transferState = TransferState("a.pdf", "application/pdf", pdf))
        ))
        controller = AppHost.start()
        val activity = controller.get()
        setContent { ComposeHost.content(activity)() }
        onNodeWithText("Hệ thống Web Share").performClick()
        return activity
    }

    @After
    fun stop() {
        controller.pause().stop().destroy()
    }

    /**
     * A file opened from the chat must start ACTION_VIEW with the seeded uri and mime type, and
     * must grant the viewer read access to the uri.
     */
    private fun assertViewerStarted(activity: MainActivity) {
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(pdf, intent.data)
        assertEquals("application/pdf", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun showsMessagesFilesAndQrCode() = runComposeUiTest {
        openConversation()
        onNodeWithText("xin chào").assertExists()
        onNodeWithText("a.pdf").assertExists()
        // The file item is expected to show a category label beside its name, and the server-link
        // message to render a QR code.
        onNodeWithText("Tài liệu").assertExists()
        onNodeWithContentDescription("QR Code").assertExists()
        onNodeWithText("← Quay lại").performClick()
        onNodeWithText("Hệ thống Web Share").assertExists()
    }

    @Test
    fun tapOnFileOpensViewer() = runComposeUiTest {
        val activity = openConversation()
        onNodeWithText("a.pdf").performClick()
        // Waiting lets the tap handler run before the started activity is read.
        waitForIdle()
        assertViewerStarted(activity)
    }

    @Test
    fun longPressOpensMenu() = runComposeUiTest {
        val activity = openConversation()
        // A long press on a text message must offer only the text send, while one on the file must
        // offer the file send and opening.
        onNodeWithText("xin chào").performTouchInput { longClick() }
        onNodeWithText("Gửi qua Wi-Fi Direct").assertExists()
        onNodeWithText("Đóng").performClick()
        onNodeWithText("a.pdf").performTouchInput { longClick() }
        onNodeWithText("Gửi file qua Wi-Fi Direct").assertExists()
        onNodeWithText("Mở file").performClick()
        assertViewerStarted(activity)
        // Opening the file also closes the menu.
        onNodeWithText("Mở file").assertDoesNotExist()
    }

    @Test
    fun typedMessageAppearsAsMine() = runComposeUiTest {
        val activity = openConversation()
        // Sending with an empty field is expected to leave only the three seeded messages.
        onNodeWithText("Gửi").performClick()
        assertEquals(3, activity.messages.size)
        onNodeWithText("Nhập tin nhắn").performTextInput("chào bạn")
        onNodeWithText("Gửi").performClick()
        onNodeWithText("chào bạn").assertExists()
        assertTrue(activity.messages.last().isMine)
        assertEquals("Hệ thống", activity.messages.last().conversationId)
    }
}
