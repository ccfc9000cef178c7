/*
 * Holds the app's state as Compose state on one activity, and draws the inbox that lists its
 * conversations. Every incoming or outgoing message goes through addMessage, which appends it and
 * saves the list. Messages come from the cache at start, from WebShareServer callbacks, from the
 * Wi-Fi Direct chat sync and from the user. Wi-Fi Direct broadcasts refresh the peer list; once a
 * group forms, file receiving and chat sync start on the shared coroutine scope. Picker and
 * screen-capture results come back through onActivityResult and are routed by request code.
 * InboxUI reduces the message list to the newest message per conversation and sorts those newest
 * first.
 */
package com.selsavel.wififile

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.util.Log
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.activity.compose.setContent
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
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.google.gson.Gson
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The app's one screen: it holds the app's state as Compose state, saves the messages, and joins
 * Wi-Fi Direct, LAN discovery and the Web Share server to the UI.
 */
class MainActivity : Activity() {
    /**
     * Every change made through addMessage rewrites the saved cache with the whole list; onStop
     * saves it once more.
     */
    val messages = mutableStateListOf<ChatMessage>()
    val transferState = mutableStateOf<TransferState?>(null)
    val appMode = mutableStateOf(AppMode.NONE)
    val isConnected = mutableStateOf(false)
    val selectedTab = mutableStateOf(BottomTab.MESSAGES)
    val selectedConversation = mutableStateOf<String?>(null)
    val peers = mutableStateListOf<WifiP2pDevice>()
    val lanDevices = mutableStateListOf<TransferDevice>()
    val isScreenSharing = mutableStateOf(false)
    val deviceName: String = Build.MODEL
    /**
     * The SupervisorJob keeps one failed child from cancelling its siblings; onDestroy cancels the
     * scope and all its jobs with it.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Every call on the manager uses a safe call, so with a null manager, Wi-Fi Direct steps are
     * skipped.
     */
    private val p2pManager by lazy { getSystemService(Context.WIFI_P2P_SERVICE) as WifiP2pManager? }
    /**
     * Null until onCreate initializes it, and it stays null when there is no manager.
     */
    internal var channel: WifiP2pManager.Channel? = null
    /**
     * The callback upserts by id: a device whose id is already listed replaces that entry in
     * place, so repeated announcements never duplicate a row.
     */
    private val lanDiscovery by lazy {
        LanDiscovery(this, deviceName) { device ->
            val index = lanDevices.indexOfFirst { it.id == device.id }
            if (index >= 0) lanDevices[index] = device else lanDevices.add(device)
        }
    }

    private val p2pReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                // The peer list is cleared and refilled on each change, so it mirrors the latest
                // scan.
                WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION -> p2pManager?.requestPeers(channel) { list ->
                    peers.clear()
                    peers.addAll(list.deviceList)
                }
                // The isConnected check keeps repeated connection broadcasts for an already-formed
                // group from calling onGroupFormed again.
                WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION -> p2pManager?.requestConnectionInfo(channel) { info ->
                    if (info != null && info.groupFormed && !isConnected.value) onGroupFormed(info)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Loaded before setContent so the first frame already shows the saved history.
        messages.addAll(MessageCacheManager.loadMessages(this))
        // Wrapped in runOnUiThread so the Compose state changes happen on the main thread,
        // whatever thread the server calls from.
        WebShareServer.onIdleTimeout = { runOnUiThread { setWebShare(false) } }
        WebShareServer.onTextReceived = { clientId, text ->
            runOnUiThread { addMessage(ChatMessage(conversationId = "Web_$clientId", text = text, isMine = false)) }
        }
        // File(filename).name drops any directory part of the client's name, so "a/b/photo.jpg" is
        // stored as "photo.jpg"; a file with the same name is overwritten.
        WebShareServer.onUploadReceived = { clientId, filename, tempFile ->
            val file = File(receivedDir(), File(filename).name)
            tempFile.copyTo(file, overwrite = true)
            tempFile.delete()
            runOnUiThread { addReceivedFile("Web_$clientId", file, mimeTypeOf(file.name)) }
        }
        // Returns a JSON array of one client's messages; for client id "7" only messages in
        // conversation "Web_7" are included. toList takes a snapshot before filtering.
        WebShareServer.getMessagesJsonForClient = { clientId ->
            Gson().toJson(messages.toList().filter { it.conversationId == "Web_$clientId" }
                .map { mapOf("text" to it.text, "isMine" to it.isMine, "type" to it.type.name, "timestamp" to it.timestamp) })
        }
        // The channel must exist before discoverPeers and the receiver's requests, which all pass
        // it.
        channel = p2pManager?.initialize(this, mainLooper, null)
        registerReceiver(p2pReceiver, IntentFilter().apply {
            addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
        })
        p2pManager?.discoverPeers(channel, null)
        lanDiscovery.start()
        setContent { MaterialTheme(colorScheme = darkColorScheme()) { MainScreen(this) } }
    }

    override fun onStop() {
        // Saving here as well keeps the cache current when the app is left without a later
        // addMessage.
        MessageCacheManager.saveMessages(this, messages.toList())
        super.onStop()
    }

    override fun onDestroy() {
        // Message sources are stopped first, and the scope is cancelled before super.
        unregisterReceiver(p2pReceiver)
        lanDiscovery.stop()
        ChatConnection.closeConnections()
        FileTransfer.stopReceiving()
        scope.cancel()
        super.onDestroy()
    }

    fun addMessage(message: ChatMessage) {
        messages.add(message)
        // The whole list is written on each call, so the cost grows with the history.
        MessageCacheManager.saveMessages(this, messages.toList())
    }

    /** A text written in a conversation; in the Wi-Fi Direct one it also goes to the peer. */
    fun sendText(conversationId: String, text: String) {
        // Blank or whitespace-only text is dropped without a message.
        if (text.isBlank()) return
        addMessage(ChatMessage(conversationId = conversationId, text = text, isMine = true))
        // Only the "Wi-Fi Direct" conversation sends over the network; a reply saved in a "Web_"
        // conversation reaches that client through getMessagesJsonForClient.
        if (conversationId == "Wi-Fi Direct") scope.launch { ChatConnection.sendChatMessage(text) }
    }

    fun generateQrCode(text: String, size: Int): Bitmap? = try {
        val bits = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        // Pixels are row-major: index it maps to x = it % size and y = it / size, so with size 200
        // index 401 is x 1, y 2.
        val pixels = IntArray(size * size) { if (bits[it % size, it / size]) android.graphics.Color.BLACK else android.graphics.Color.WHITE }
        Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    } catch (e: Exception) {
        // Any encoding failure yields null instead of a bitmap.
        Log.e("MainActivity", "QR code error: ${e.message}")
        null
    }

    fun onPreviewFile(uri: Uri, mime: String, name: String) {
        // The read grant lets the viewing app open a content URI it has no permission for.
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, "Không có ứng dụng để mở $name", Toast.LENGTH_SHORT).show()
        }
    }

    internal fun pickFiles(requestCode: Int) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        // The chosen files come back to onActivityResult under the given request code.
        startActivityForResult(intent, requestCode)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker or refused capture consent ends here with no change.
        if (resultCode != RESULT_OK || data == null) return
        if (requestCode == REQUEST_SCREEN_CAPTURE) {
            // The consent's result code and data are passed on, and isScreenSharing is set without
            // waiting for the service.
            startForegroundService(Intent(this, ScreenShareService::class.java)
                .putExtra(ScreenShareService.EXTRA_RESULT_CODE, resultCode).putExtra(ScreenShareService.EXTRA_DATA, data))
            isScreenSharing.value = true
            return
        }
        // Several picked files arrive in clipData, one in data; picking three gives three URIs,
        // and neither case gives an empty list.
        val uris = data.clipData?.let { clip -> (0 until clip.itemCount).map { clip.getItemAt(it).uri } } ?: listOfNotNull(data.data)
        when (requestCode) {
            // Sending runs on the shared scope with an empty progress callback.
            REQUEST_SEND_FILES -> scope.launch { FileTransfer.sendFiles(this@MainActivity, uris) {} }
            // Replaces the whole shared list; files shared earlier are not kept.
            REQUEST_SHARE_FILES -> WebShareServer.sharedFiles = uris.map { fileInfo(it) }
        }
    }

    /** Name and size of a chosen file. */
    internal fun fileInfo(uri: Uri): SelectedFileInfo {
        // A failed or empty name query becomes null rather than an error.
        val name = try {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
        } catch (_: Exception) { null }
        // A null descriptor gives size 0; a length the provider does not know is reported as -1.
        val size = contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: 0L
        // Name falls back to the URI's last path segment, then to "file".
        return SelectedFileInfo(name ?: uri.lastPathSegment ?: "file", size, uri)
    }

    /**
     * The extension is lowercased before lookup, so "Photo.JPG" is looked up as "jpg"; an unknown
     * extension gives "application/octet-stream".
     */
    internal fun mimeTypeOf(name: String): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(File(name).extension.lowercase()) ?: "application/octet-stream"

    /**
     * mkdirs runs on each call, so the folder exists before any file is written into it.
     */
    internal fun receivedDir(): File = File(filesDir, "received").apply { mkdirs() }

    /** A file stored by the app becomes a received file message that opens through the FileProvider. */
    internal fun addReceivedFile(conversationId: String, file: File, mime: String) {
        // The content URI goes into the TransferState, from where a tap can hand it to
        // onPreviewFile.
        val uri = FileProvider.getUriForFile(this, FILE_PROVIDER_AUTHORITY, file)
        addMessage(ChatMessage(conversationId = conversationId, type = MessageType.FILE_TRANSFER_COMPLETE, text = file.name,
            isMine = false, transferState = TransferState(file.name, mime, uri)))
    }

    fun connect(device: WifiP2pDevice) {
        // The outcome arrives later through the connection-changed broadcast, not through a
        // listener here.
        p2pManager?.connect(channel, WifiP2pConfig().apply { deviceAddress = device.deviceAddress }, null)
    }

    private fun onGroupFormed(info: WifiP2pInfo) {
        // Without an owner address the method returns before anything is marked connected.
        val host = info.groupOwnerAddress?.hostAddress ?: return
        isConnected.value = true
        // A group owner gets null because it is the owner itself; a client gets the owner's host.
        FileTransfer.groupOwnerAddress = if (info.isGroupOwner) null else host
        FileTransfer.startReceiving(this)
        // When startChatSync returns, the link is treated as ended: connected is cleared and
        // receiving stops.
        scope.launch {
            ChatConnection.startChatSync(info.isGroupOwner, host) { text ->
                runOnUiThread { addMessage(ChatMessage(text = text, isMine = false)) }
            }
            isConnected.value = false
            FileTransfer.stopReceiving()
        }
    }

    fun setWebShare(on: Boolean) {
        // Asking for the state already in force does nothing, e.g. turning on while appMode is
        // WEBSHARE.
        if (on == (appMode.value == AppMode.WEBSHARE)) return
        if (on) {
            appMode.value = AppMode.WEBSHARE
            scope.launch { WebShareServer.start(this@MainActivity) }
            // The URL is built and posted right after the start is launched, without waiting for
            // the server to be up.
            val url = "http://${WebShareServer.getLocalIpAddress(this)}:${WebShareServer.PORT}"
            addMessage(ChatMessage(conversationId = "Hệ thống", text = "Máy chủ Web Share đã bật\n$url\n(Quét mã QR để mở trên trình duyệt)", isMine = false))
        } else {
            WebShareServer.stop()
            appMode.value = AppMode.NONE
        }
    }

    /** On: asks for consent to capture the screen; the service starts with it. Off: stops the service. */
    fun setScreenShare(on: Boolean) {
        if (on) {
            startActivityForResult(getSystemService(MediaProjectionManager::class.java)!!.createScreenCaptureIntent(), REQUEST_SCREEN_CAPTURE)
        } else {
            // Stopping clears the flag at once.
            stopService(Intent(this, ScreenShareService::class.java))
            isScreenSharing.value = false
        }
    }

    /**
     * The request codes keep the three kinds of result apart in onActivityResult.
     */
    companion object {
        const val FILE_PROVIDER_AUTHORITY = BuildConfig.APPLICATION_ID + ".provider"
        const val REQUEST_SEND_FILES = 1
        const val REQUEST_SHARE_FILES = 2
        const val REQUEST_SCREEN_CAPTURE = 3
    }
}

@Composable
fun InboxUI(
    messages: List<ChatMessage>, 
    appMode: AppMode,
    isConnected: Boolean,
    onSelectConversation: (String) -> Unit
) {
    // The two placeholder entries have timestamps 0 and 1, so any real message with a larger
    // timestamp replaces them, and they sort last.
    val conversationsMap = mutableMapOf<String, ChatMessage>()

    if (isConnected) {
        conversationsMap["Wi-Fi Direct"] = ChatMessage(conversationId = "Wi-Fi Direct", type = MessageType.TEXT, text = "Đã kết nối Wi-Fi Direct", isMine = false, timestamp = 0L)
    }

    if (appMode == AppMode.WEBSHARE) {
        conversationsMap["Hệ thống"] = ChatMessage(conversationId = "Hệ thống", type = MessageType.TEXT, text = "Máy chủ Web Share đang chạy", isMine = false, timestamp = 1L)
    }

    // Merge all messages and keep only the latest message per conversation
    for (msg in messages) {
        val existing = conversationsMap[msg.conversationId]
        // A strict greater-than means that on equal timestamps the earlier entry in the list
        // stays.
        if (existing == null || msg.timestamp > existing.timestamp) {
            conversationsMap[msg.conversationId] = msg
        }
    }

    // With nothing connected, no server running and no messages, only the empty-state text is
    // shown.
    if (conversationsMap.isEmpty()) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(
                text = "Chưa có tin nhắn nào",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.titleMedium
            )
        }
        return
    }

    // Newest conversation first.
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
                        // Profiles are keyed by the client id without the "Web_" prefix; the
                        // second part is used as the avatar, else a default icon.
                        val profile = WebShareServer.clientProfiles[convId.removePrefix("Web_")]
                        val avatarDisplay = profile?.second ?: if (isWebShare) "🌐" else "📱"
                        Text(avatarDisplay, fontSize = 28.sp)
                    }
                    Spacer(Modifier.width(16.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        val title = if (isWebShare) {
                            // The title falls back to the profile's first part, then to the bare
                            // client id.
                            if (convId == "Hệ thống") "Hệ thống Web Share" else WebShareServer.clientProfiles[convId.removePrefix("Web_")]?.first ?: "Web Client (${convId.removePrefix("Web_")})"
                        } else "Thiết bị Wi-Fi Direct"
                        
                        Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                        Spacer(Modifier.height(4.dp))
                        // Show preview of the last message (mine or theirs)
                        val preview = if (lastMsg.type == MessageType.FILE_TRANSFER_COMPLETE) {
                            // File messages show a fixed text instead of their file name.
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
