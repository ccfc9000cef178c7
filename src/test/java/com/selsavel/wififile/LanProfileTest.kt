/*
 * Sends UDP announcements to the app on port 8989 and checks that the parsed device reaches
 * activity.lanDevices and the Contacts tab exactly once. It then checks the Profile tab's name, IP
 * address and version lines.
 */
package com.selsavel.wififile

import androidx.activity.compose.ComposeHost
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class LanProfileTest {
    @Test
    fun announcedDeviceShowsOnceInContacts() = runComposeUiTest {
        val controller = AppHost.start()
        val activity = controller.get()
        // The datagrams are two identical valid announcements, one malformed announcement and one
        // unrelated text; only one device, with its IP as id, is expected.
        DatagramSocket().use { socket ->
            for (text in listOf("WIFI_FILE_TRANSFER_PEER:Máy B:192.0.2.7:NONE", "WIFI_FILE_TRANSFER_PEER:hỏng", "xin chào",
                    "WIFI_FILE_TRANSFER_PEER:Máy B:192.0.2.7:NONE")) {
                val bytes = text.toByteArray()
                socket.send(DatagramPacket(bytes, bytes.size, InetAddress.getByName("127.0.0.1"), 8989))
            }
        }
        AppHost.waitFor { activity.lanDevices.isNotEmpty() }
        // After the first device appears, the pause and one more pass give the later datagrams
        // time to be handled, so a duplicate or a stray entry would show up in the list.
        Thread.sleep(500)
        AppHost.waitFor { true }
        assertEquals(listOf(TransferDevice("192.0.2.7", "Máy B", false, "192.0.2.7")), activity.lanDevices.toList())
        setContent { ComposeHost.content(activity)() }
        onNodeWithText("Danh bạ").performClick()
        onAllNodesWithText("Máy B").assertCountEquals(1)
        onNodeWithText("Hồ sơ").performClick()
        onNodeWithText("Tên thiết bị: ${activity.deviceName}").assertExists()
        onNodeWithText("Địa chỉ IP: 127.0.0.1").assertExists()
        onNodeWithText("Phiên bản: 1.60").assertExists()
        controller.pause().stop().destroy()
    }
}
