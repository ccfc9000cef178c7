/*
 * Finds peers on the local network over UDP. start binds one socket on port 8989 and runs two
 * coroutines that share it. One sends "WIFI_FILE_TRANSFER_PEER:name:ip:NONE" to broadcastAddress
 * every two seconds. The other parses such packets, drops those carrying this device's own IP, and
 * passes each remaining peer to onDeviceDiscovered on the main thread. stop cancels both jobs and
 * closes the socket, which unblocks the pending receive.
 */
package com.selsavel.wififile

import android.content.Context
import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LanDiscovery(
    private val context: Context,
    private val deviceName: String,
    private val onDeviceDiscovered: (TransferDevice) -> Unit
) {
    companion object {
        /** Where announcements go: the LAN's broadcast address unless the host sets another. */
        var broadcastAddress: String = System.getProperty("wififile.broadcastAddress", "255.255.255.255")
    }

    private val UDP_PORT = 8989
    private var socket: DatagramSocket? = null
    private var broadcastJob: Job? = null
    private var listenJob: Job? = null
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    fun start() {
        // Clears any earlier socket and jobs first, so a repeated start does not find the port
        // still held by the previous socket.
        stop()
        
        try {
            socket = DatagramSocket(UDP_PORT).apply {
                broadcast = true
                reuseAddress = true
            }
            Log.d("LanDiscovery", "Started UDP socket on port $UDP_PORT")
        } catch (e: Exception) {
            Log.e("LanDiscovery", "Error creating DatagramSocket: ${e.message}")
            // If the port cannot be bound, neither job starts and socket stays null.
            return
        }
        val datagramSocket = socket ?: return

        listenJob = scope.launch {
            // One 1024-byte buffer is reused for every packet, and packet.length limits decoding
            // to the current datagram's bytes.
            val buffer = ByteArray(1024)
            while (isActive) {
                try {
                    val packet = DatagramPacket(buffer, buffer.size)
                    datagramSocket.receive(packet)
                    val message = String(packet.data, 0, packet.length)
                    
                    if (message.startsWith("WIFI_FILE_TRANSFER_PEER:")) {
                        val parts = message.split(":")
                        if (parts.size >= 4) {
                            val peerName = parts[1]
                            val peerIp = parts[2]
                            
                            // Ignore self
                            val myIp = WebShareServer.getLocalIpAddress(context)
                            // This device's own broadcasts arrive on this socket too, so matching
                            // IPs are skipped.
                            if (peerIp != myIp) {
                                val device = TransferDevice(
                                    id = peerIp,
                                    name = peerName,
                                    isQrGenerated = false,
                                    ipAddress = peerIp
                                )
                                // A peer is reported again each time its announcement arrives,
                                // about every two seconds, with no de-duplication here.
                                withContext(Dispatchers.Main) {
                                    onDeviceDiscovered(device)
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Once stop has cancelled the job, the receive error from the closed socket
                    // ends the loop; any other error just moves on to the next receive.
                    if (!isActive) {
                        break
                    }
                }
            }
        }

        broadcastJob = scope.launch {
            while (isActive) {
                try {
                    val myIp = WebShareServer.getLocalIpAddress(context)
                    // With no local IP, this round sends nothing, but the loop keeps retrying.
                    if (myIp != null) {
                        val msg = "WIFI_FILE_TRANSFER_PEER:$deviceName:$myIp:NONE"
                        val data = msg.toByteArray()
                        val packet = DatagramPacket(
                            data,
                            data.size,
                            InetAddress.getByName(broadcastAddress),
                            UDP_PORT
                        )
                        datagramSocket.send(packet)
                    }
                } catch (e: Exception) {
                    Log.e("LanDiscovery", "Broadcast error: ${e.message}")
                }
                // The delay also follows a failed send, so errors are retried at the same pace;
                // cancellation interrupts the wait.
                delay(2000)
            }
        }
    }

    fun stop() {
        listenJob?.cancel()
        broadcastJob?.cancel()
        try {
            // Errors while closing are ignored so that stop still clears socket.
            socket?.close()
        } catch (_: Exception) {}
        socket = null
        Log.d("LanDiscovery", "Stopped UDP discovery")
    }
}
