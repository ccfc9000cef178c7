/*
 * Moves whole files to and from the Wi-Fi Direct peer, one socket per file. sendFiles writes the
 * header and streams each file, then adds a completed message on the main thread. startReceiving
 * runs an accept loop in the activity's scope; receive reads the header and writes the bytes into
 * the received folder. Both directions publish progress through copyWithProgress into
 * activity.transferState and clear it afterwards. The send target is groupOwnerAddress or, when
 * that is null, the chat socket's remote address, so the owner can send only while chat is
 * connected.
 */
package com.selsavel.wififile

import android.net.Uri
import android.util.Log
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Always the first int written on a file connection; receive drops any connection that starts with
 * another value.
 */
const val MSG_TYPE_FILE_TRANSFER = 2

/**
 * Sends files to the Wi-Fi Direct peer and receives the peer's, each file on its own connection to
 * PORT: MSG_TYPE_FILE_TRANSFER, then the file's name, mime type and size, then its bytes.
 */
object FileTransfer {
    const val PORT = 8990
    private var serverSocket: ServerSocket? = null

    /** The group owner's address; null on the owner's side, where the chat socket names the peer. */
    @Volatile var groupOwnerAddress: String? = null

    /**
     * Returns null when neither the owner's address nor a chat socket is available, so sendFiles
     * fails every file.
     */
    private fun peerAddress(): String? =
        groupOwnerAddress ?: ChatConnection.activeSocket?.inetAddress?.hostAddress

    suspend fun sendFiles(activity: MainActivity, uris: List<Uri>, onComplete: () -> Unit) = withContext(Dispatchers.IO) {
        for (uri in uris) {
            try {
                // Checked inside the loop, so a failure on one uri is logged and the next uri is
                // still tried.
                val host = peerAddress() ?: throw IllegalStateException("No Wi-Fi Direct peer")
                val info = activity.fileInfo(uri)
                // If the content resolver reports no type, the type is guessed from the file name.
                val mime = activity.contentResolver.getType(uri) ?: activity.mimeTypeOf(info.name)
                Socket(host, PORT).use { socket ->
                    val out = DataOutputStream(BufferedOutputStream(socket.getOutputStream()))
                    out.writeInt(MSG_TYPE_FILE_TRANSFER)
                    out.writeUTF(info.name)
                    out.writeUTF(mime)
                    // The receiver reads exactly this many bytes; if the source yields fewer, the
                    // receiver deletes the partial file.
                    out.writeLong(info.size)
                    activity.contentResolver.openInputStream(uri)!!.use { input ->
                        copyWithProgress(activity, TransferState(info.name, mime, uri, 0), info.size, { b, len -> input.read(b, 0, len) }) { buf, n -> out.write(buf, 0, n) }
                    }
                    out.flush()
                }
                withContext(Dispatchers.Main) {
                    activity.addMessage(ChatMessage(type = MessageType.FILE_TRANSFER_COMPLETE, text = info.name, isMine = true,
                        transferState = TransferState(info.name, mime, uri)))
                }
            } catch (e: Exception) {
                Log.e("FileTransfer", "Send error: ${e.message}")
            }
        }
        // Cleared once after the whole list, whether or not any file failed.
        activity.transferState.value = null
        onComplete()
    }

    /** Copies until the source ends or size bytes have passed, showing progress in transferState. */
    private fun copyWithProgress(activity: MainActivity, state: TransferState, size: Long, read: (ByteArray, Int) -> Int, write: (ByteArray, Int) -> Unit): Long {
        val buf = ByteArray(8192)
        var done = 0L
        activity.transferState.value = state
        while (done < size) {
            // Asks for at most the remaining bytes, so no bytes past size are consumed. For a size
            // of 10000, the first read asks for 8192 and the second for 1808. A negative result
            // stops the copy early.
            val n = read(buf, minOf(buf.size.toLong(), size - done).toInt()).takeIf { it >= 0 } ?: break
            write(buf, n)
            done += n
            // For a size of 0, the loop never runs, so there is no division by zero. For 8192 of
            // 10000 bytes, this gives 81, and the state is replaced only when the whole percent
            // changes.
            val percent = (done * 100 / size).toInt()
            if (percent != activity.transferState.value?.progress) activity.transferState.value = state.copy(progress = percent)
        }
        return done
    }

    /** Listens for the peer's files while the peer is connected. */
    fun startReceiving(activity: MainActivity) {
        // Closes any earlier listener first; otherwise the new ServerSocket on the same port would
        // fail to bind.
        stopReceiving()
        activity.scope.launch(Dispatchers.IO) {
            val server = try { ServerSocket(PORT) } catch (e: Exception) {
                Log.e("FileTransfer", "Cannot listen: ${e.message}"); return@launch
            }
            serverSocket = server
            while (!server.isClosed) {
                // stopReceiving closes the server socket, which makes accept throw and ends the
                // loop.
                val socket = try { server.accept() } catch (_: Exception) { break }
                // Files are received one connection at a time; an error clears the progress and
                // the loop goes on accepting.
                try { socket.use { receive(activity, it) } } catch (e: Exception) {
                    Log.e("FileTransfer", "Receive error: ${e.message}")
                    activity.transferState.value = null
                }
            }
        }
    }

    fun stopReceiving() {
        try { serverSocket?.close() } catch (_: Exception) {}
        serverSocket = null
    }

    private suspend fun receive(activity: MainActivity, socket: Socket) {
        val inp = DataInputStream(BufferedInputStream(socket.getInputStream()))
        val type = inp.readInt()
        if (type != MSG_TYPE_FILE_TRANSFER) {
            Log.e("FileTransfer", "Unknown message type $type")
            return
        }
        // Only the last path segment, so a name cannot leave the received folder.
        val name = File(inp.readUTF()).name
        val mime = inp.readUTF()
        val size = inp.readLong()
        val file = File(activity.receivedDir(), name)
        // Opening the stream truncates any existing file of the same name in the received folder.
        val done = file.outputStream().use { out ->
            copyWithProgress(activity, TransferState(name, mime, null, 0), size,
                { b, len -> inp.read(b, 0, len) }) { buf, n -> out.write(buf, 0, n) }
        }
        activity.transferState.value = null
        // A short count means the sender's stream ended before the promised size.
        if (done < size) {
            file.delete()
            throw EOFException("$name: $done of $size bytes")
        }
        // Registers the finished file on the main thread under the fixed conversation name.
        withContext(Dispatchers.Main) { activity.addReceivedFile("Wi-Fi Direct", file, mime) }
    }
}
