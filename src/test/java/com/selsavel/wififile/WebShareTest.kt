/*
 * Exercises the web-share server over real HTTP on port 1234, switched by the first settings
 * toggle. Each test class instance builds one activity through AppHost. switchOn composes that
 * activity and waits for the server and WEBSHARE mode. The After hook turns web share off and
 * destroys the activity. The cases cover the page and shared files, uploads and chat in a
 * per-client conversation, and stopping by switch or by idle timeout.
 */
package com.selsavel.wififile

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ComposeHost
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import java.io.File
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Over HTTP on 127.0.0.1, against the server that the app's own switch starts. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class WebShareTest {
    private val controller = AppHost.start()
    private val activity = controller.get()

    @After
    fun stop() {
        activity.setWebShare(false)
        controller.pause().stop().destroy()
    }

    private fun ComposeUiTest.switchOn() {
        setContent { ComposeHost.content(activity)() }
        onNodeWithText("Cài đặt").performClick()
        onAllNodes(isToggleable())[0].performClick()
        AppHost.waitFor { AppHost.serverUp() }
        assertEquals(AppMode.WEBSHARE, activity.appMode.value)
    }

    /**
     * Sends a POST when a body is given, else a GET. It returns the status and, only for 200, the
     * body text, so a 404 gives an empty string instead of the exception that
     * HttpURLConnection.inputStream throws.
     */
    private fun http(path: String, body: String? = null): Pair<Int, String> {
        val c = URL("http://127.0.0.1:1234$path").openConnection() as HttpURLConnection
        if (body != null) { c.doOutput = true; c.requestMethod = "POST"; c.outputStream.use { it.write(body.toByteArray()) } }
        return c.responseCode to (if (c.responseCode == 200) c.inputStream.reader().readText() else "")
    }

    @Test
    fun pageAndSharedFiles() = runComposeUiTest {
        Locale.setDefault(Locale.forLanguageTag("th-TH-u-nu-thai"))
        switchOn()
        assertTrue(activity.messages.single().text.contains("http://127.0.0.1:1234\n(Quét mã QR"))
        assertTrue(http("/").second.contains("Web Share: ${activity.deviceName}"))
        assertTrue(http("/markerjs2.js").second.contains("MarkerArea"))
        assertEquals(404, http("/khong-co").first)

        // Names with '+' and a space check that each served URL reads back its own file's content.
        val files = listOf("a+b.txt", "c d.txt").map { File(activity.filesDir, it).apply { writeText("nội dung $it") } }
        onNodeWithText("Chia sẻ file").performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        // Both picked files arrive as ClipData items, as a multi-select picker returns them.
        val data = Intent().apply { clipData = ClipData.newRawUri("", Uri.fromFile(files[0])).apply { addItem(ClipData.Item(Uri.fromFile(files[1]))) } }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, data)
        val list = http("/api/files").second
        // Pulls every url field out of the JSON list and fetches each one; the contents must come
        // back in pick order.
        val urls = Regex("\"url\":\"([^\"]+)\"").findAll(list).map { it.groupValues[1] }.toList()
        assertEquals(files.map { it.readText() }, urls.map { http(it).second })
    }

    @Test
    fun uploadAndChatLandInTheClientsConversation() = runComposeUiTest {
        switchOn()
        assertEquals(200, http("/upload?filename=bao%20cao.txt&clientId=c1", "tệp tải lên").first)
        // The id joins 'Web_', the client's address and the clientId from the query.
        val conversation = "Web_127.0.0.1-c1"
        AppHost.waitFor { activity.messages.any { it.conversationId == conversation } }
        val upload = activity.messages.last().transferState!!
        assertEquals("bao cao.txt", upload.fileName)
        assertEquals("tệp tải lên", activity.contentResolver.openInputStream(upload.uri!!)!!.reader().readText())
        Socket("127.0.0.1", 1234).use {
            // Declares 9 bytes but sends only 3 and then half-closes, so the upload is cut short
            // and the server must answer 500.
            it.getOutputStream().write("POST /upload?filename=x.txt HTTP/1.1\r\nContent-Length: 9\r\n\r\nabc".toByteArray())
            it.shutdownOutput()
            assertTrue(it.getInputStream().reader().readText().startsWith("HTTP/1.1 500"))
        }

        // The name sent here is what the Messages tab must show for this client below.
        http("/chat?clientId=c1&name=An&avatar=%F0%9F%98%80", "xin chào")
        AppHost.waitFor { activity.messages.last().text == "xin chào" }
        activity.sendText(conversation, "chào An")
        // The reply typed in the app must be listed for this client with isMine true.
        assertTrue(http("/api/messages?clientId=c1").second.contains("\"text\":\"chào An\",\"isMine\":true"))
        onNodeWithText("Tin nhắn").performClick()
        onNodeWithText("An").assertExists()
    }

    @Test
    fun switchOffAndIdleTimeoutStopTheServer() = runComposeUiTest {
        switchOn()
        onAllNodes(isToggleable())[0].performClick()
        assertTrue(!AppHost.serverUp())
        assertEquals(AppMode.NONE, activity.appMode.value)
        onAllNodes(isToggleable())[0].performClick()
        AppHost.waitFor { AppHost.serverUp() }
        // Calls the idle callback directly rather than waiting out the timeout; the server must
        // then stop and the mode return to NONE.
        WebShareServer.onIdleTimeout!!.invoke()
        AppHost.waitFor { !AppHost.serverUp() && activity.appMode.value == AppMode.NONE }
    }
}
