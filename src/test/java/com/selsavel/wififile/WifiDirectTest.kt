package com.selsavel.wififile

import android.content.Intent
import android.net.Uri
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import androidx.activity.compose.ComposeHost
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import wifidirect.WifiDirectDevice

/** The peer is played by the test, over 127.0.0.1. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class WifiDirectTest {
    private val controller = AppHost.start()
    private val activity = controller.get()

    @After
    fun stop() {
        controller.pause().stop().destroy()
        FileTransfer.groupOwnerAddress = null
    }

    /**
     * Writes one file frame in the order the app reads it: int type, name, MIME type, 8-byte
     * length, then the bytes. It flushes so everything is sent before the socket closes.
     */
    private fun frame(out: DataOutputStream, type: Int, name: String, bytes: ByteArray) {
        out.writeInt(type); out.writeUTF(name); out.writeUTF("text/plain"); out.writeLong(bytes.size.toLong()); out.write(bytes); out.flush()
    }

    @Test
    fun peersShowAndChatGoesBothWays() = runComposeUiTest {
        // Puts a device in the shadow's range list, then fires peers-changed so the activity
        // fetches the peer list.
        WifiDirectDevice.peersInRange += WifiP2pDevice().apply { deviceName = "Điện thoại B"; deviceAddress = "02:00:00:00:00:02" }
        activity.sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION))
        AppHost.waitFor { activity.peers.isNotEmpty() }
        setContent { ComposeHost.content(activity)() }
        onNodeWithText("Danh bạ").performClick()
        onNodeWithText("Điện thoại B").assertExists().performClick()

        ServerSocket(ChatConnection.PORT, 1, InetAddress.getByName("127.0.0.1")).use { owner ->
            val info = WifiP2pInfo().apply { groupFormed = true; isGroupOwner = false; groupOwnerAddress = InetAddress.getByName("127.0.0.1") }
            // Stores the info that requestConnectionInfo returns on this channel; the broadcast
            // below makes the activity ask for it.
            Shadow.extract<WifiDirectDevice>(activity.getSystemService(WifiP2pManager::class.java)).setConnectionInfo(activity.channel, info)
            activity.sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION))
            AppHost.waitFor { activity.isConnected.value }
            // The 10 s timeouts turn a hang into a failed accept or read instead of a stuck test.
            owner.soTimeout = 10_000
            owner.accept().use { peer ->
                peer.soTimeout = 10_000
                DataOutputStream(peer.getOutputStream()).run { writeUTF("chào từ B"); flush() }
                AppHost.waitFor { activity.messages.any { it.text == "chào từ B" && it.conversationId == "Wi-Fi Direct" && !it.isMine } }
                activity.sendText("Wi-Fi Direct", "chào B")
                AppHost.waitFor { true }
                assertEquals("chào B", DataInputStream(peer.getInputStream()).readUTF())
                // A new session replaces the one still reading, and lives on.
                val got = mutableListOf<String>()
                // The second session connects to the same owner socket while the first still holds
                // the peer socket accepted above.
                activity.scope.launch { ChatConnection.startChatSync(false, "127.0.0.1") { got += it } }
                AppHost.waitFor { true }
                owner.accept().use { DataOutputStream(it.getOutputStream()).run { writeUTF("lần hai"); flush() } }
                AppHost.waitFor { got.isNotEmpty() }
            }
            // Once the first peer socket closes, isConnected must go back to false.
            AppHost.waitFor { !activity.isConnected.value }
        }
    }

    @Test
    fun sendFilesFramesNameAndBytes() {
        val file = File(activity.filesDir, "ghi chú.txt").apply { writeText("nội dung") }
        FileTransfer.groupOwnerAddress = "127.0.0.1"
        // Acts as the receiver; groupOwnerAddress, set above, points sendFiles at this socket.
        ServerSocket(FileTransfer.PORT, 1, InetAddress.getByName("127.0.0.1")).use { peer ->
            var done = false
            peer.soTimeout = 10_000
            activity.scope.launch { FileTransfer.sendFiles(activity, listOf(Uri.fromFile(file))) { done = true } }
            AppHost.waitFor { true }
            val inp = DataInputStream(peer.accept().getInputStream())
            assertEquals(MSG_TYPE_FILE_TRANSFER, inp.readInt())
            assertEquals("ghi chú.txt", inp.readUTF())
            // Skips the MIME type.
            inp.readUTF()
            // The 8-byte length sizes the buffer, and readFully blocks until that many bytes have
            // come.
            val bytes = ByteArray(inp.readLong().toInt()).also { inp.readFully(it) }
            assertArrayEquals(file.readBytes(), bytes)
            AppHost.waitFor { done }
            assertTrue(activity.messages.single().isMine)
            assertEquals(null, activity.transferState.value)
        }
    }

    @Test
    fun receivedFileIsStoredAndListed() {
        // Starts the receiving server; the sleep leaves it time to bind before the connect.
        FileTransfer.startReceiving(activity)
        Thread.sleep(300)
        // The sent name starts with '../', but the listed name must keep only its last segment,
        // 'ảnh.txt'.
        Socket("127.0.0.1", FileTransfer.PORT).use { frame(DataOutputStream(it.getOutputStream()), MSG_TYPE_FILE_TRANSFER, "../ảnh.txt", "dữ liệu".toByteArray()) }
        AppHost.waitFor { activity.messages.isNotEmpty() }
        val state = activity.messages.single().transferState!!
        assertEquals("ảnh.txt", state.fileName)
        assertEquals("dữ liệu", activity.contentResolver.openInputStream(state.uri!!)!!.reader().readText())

        // Another type code is refused: the connection closes and nothing is listed.
        Socket("127.0.0.1", FileTransfer.PORT).use {
            DataOutputStream(it.getOutputStream()).run { writeInt(7); writeUTF("x.txt"); flush() }
            // read() gives -1 once the app closes the socket without replying.
            assertEquals(-1, it.getInputStream().read())
        }
        AppHost.waitFor { true }
        assertEquals(1, activity.messages.size)
        assertTrue(!File(activity.receivedDir(), "x.txt").exists())
    }
}
