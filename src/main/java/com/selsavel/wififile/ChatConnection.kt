/*
 * Keeps one TCP chat link to the Wi-Fi Direct peer on PORT and carries strings over it as
 * writeUTF/readUTF frames. startChatSync opens the link, by listening on the owner's side or
 * connecting on the other, then publishes the output stream for sendChatMessage and passes each
 * incoming message to the callback until a read fails. The socket and stream fields are shared
 * state: each new session first closes the previous link. A session counter stops an older
 * session's cleanup from closing a newer one.
 */
package com.selsavel.wififile

import android.util.Log
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

object ChatConnection {
    const val PORT = 8989
    internal var activeSocket: Socket? = null
    private var activeServerSocket: ServerSocket? = null
    @Volatile var activeOutputStream: DataOutputStream? = null
    /**
     * Bumped once per startChatSync call; a session's finally closes the connections only if no
     * later session has started since.
     */
    private val sessions = AtomicInteger()

    fun closeConnections() {
        // Cleared first, so sendChatMessage becomes a no-op instead of writing to a socket that is
        // being closed.
        activeOutputStream = null
        try { activeSocket?.close() } catch (_: Exception) {}
        try { activeServerSocket?.close() } catch (_: Exception) {}
        activeSocket = null; activeServerSocket = null
    }

    // The group owner listens for the peer; the other side connects to the owner's address.
    suspend fun startChatSync(isGroupOwner: Boolean, hostAddress: String, onChatMessageReceived: (String) -> Unit) = withContext(Dispatchers.IO) {
        val session = sessions.incrementAndGet()
        closeConnections()
        try {
            if (isGroupOwner) {
                val server = ServerSocket(PORT)
                activeServerSocket = server
                activeSocket = server.accept()
            } else {
                val socket = Socket()
                activeSocket = socket
                // Binding to null picks an ephemeral local port and any local address.
                socket.bind(null)
                delay(500)
                // Fails after 5000 ms if the owner does not accept; the outer catch logs it and
                // finally closes.
                socket.connect(InetSocketAddress(hostAddress, PORT), 5000)
            }
            val socket = activeSocket ?: throw Exception("Cannot create chat socket")
            val out = DataOutputStream(socket.getOutputStream())
            val inp = DataInputStream(socket.getInputStream())
            activeOutputStream = out
            // closeConnections from a newer session nulls activeSocket, which also ends this loop.
            while (activeSocket != null && !socket.isClosed) {
                // Any read failure, including the peer closing the stream, ends the loop; finally
                // then closes both sockets unless a newer session has taken over.
                val msg = try { inp.readUTF() } catch (_: Exception) { break }
                onChatMessageReceived(msg)
            }
        } catch (e: Exception) { Log.e("ChatConnection", "Chat error: ${e.message}")
        } finally { if (session == sessions.get()) closeConnections() }
    }

    suspend fun sendChatMessage(message: String) = withContext(Dispatchers.IO) {
        // writeUTF throws when the encoded text exceeds 65535 bytes; that is caught and logged,
        // and nothing is sent.
        try { activeOutputStream?.run { writeUTF(message); flush() } }
        catch (e: Exception) { Log.e("ChatConnection", "Error sending message: ${e.message}") }
    }
}
