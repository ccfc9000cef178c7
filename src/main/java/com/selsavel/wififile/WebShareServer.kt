/*
 * Runs a small hand-written HTTP/1.1 server on a fixed port that lets browsers on the same network
 * load a web page, list and download shared files, upload files, post and poll chat text, and
 * watch screen frames as an MJPEG stream. start binds the socket, advertises the service over
 * mDNS, launches an idle watchdog coroutine, then loops on accept and gives each connection its
 * own thread; stop releases the socket, mDNS and multicast lock. handleClient parses the request
 * head and dispatches to one responder per route, and every response carries Connection: close.
 * The host app plugs in through the public callbacks and the mutable fields sharedFiles,
 * latestScreenFrame and clientProfiles, which handler threads read concurrently.
 */
package com.selsavel.wififile

import android.content.Context
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.File
import java.io.InputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.URLEncoder
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import javax.jmdns.JmDNS
import javax.jmdns.ServiceInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object WebShareServer {
    internal const val PORT = 1234
    private var serverSocket: ServerSocket? = null
    /**
     * Read by the accept loop, the watchdog coroutine and the MJPEG handler threads; stop clears
     * it, which ends all three loops.
     */
    @Volatile
    internal var isRunning = false
    
    /**
     * Acquired in start so multicast traffic for mDNS reaches the app, and released in stop.
     */
    private var multicastLock: WifiManager.MulticastLock? = null
    private var jmdns: JmDNS? = null
    
    /**
     * Application context saved by start; getHtmlContent reads it and returns an error string
     * while it is still null.
     */
    internal var serverContext: Context? = null

    /**
     * Sent as one image/jpeg part on each pass of sendMjpegStream; the same frame is sent again
     * until the reference is replaced.
     */
    var latestScreenFrame: ByteArray? = null
    var appVersion: String = "1.0"

    /**
     * Keys are built in handleClient; an entry is stored only when both name and avatar query
     * parameters are non-blank, and a later request overwrites it.
     */
    val clientProfiles = ConcurrentHashMap<String, Pair<String, String>>() // ID -> (Name, Avatar)

    var onIdleTimeout: (() -> Unit)? = null
    /**
     * Listed by /api/files and searched by exact name in /download, so with duplicate names only
     * the first entry can be downloaded.
     */
    var sharedFiles: List<SelectedFileInfo> = emptyList()
    var onTextReceived: ((clientId: String, text: String) -> Unit)? = null
    var onUploadReceived: ((clientId: String, filename: String, tempFile: File) -> Unit)? = null
    
    // Chat poller support
    var getMessagesJsonForClient: ((clientId: String) -> String)? = null

    /**
     * Refreshed on every parsed request and every MJPEG pass; the watchdog in start measures
     * idleness from it.
     */
    @Volatile
    internal var lastActiveTime = System.currentTimeMillis()

    /**
     * WifiManager reports the address as an int with the first octet in the lowest byte, so
     * 0x0101A8C0 becomes 192.168.1.1.
     */
    fun getLocalIpAddress(context: Context): String? {
        // 1. WifiManager
        try {
            val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiInfo = wm.connectionInfo
            val ip = wifiInfo.ipAddress
            // Zero means WifiManager has no address, so the interface scan below is tried instead.
            if (ip != 0) {
                return String.format(Locale.US, "%d.%d.%d.%d", ip and 0xff, (ip shr 8) and 0xff, (ip shr 16) and 0xff, (ip shr 24) and 0xff)
            }
        } catch (e: Exception) {
            Log.e("WebShareServer", "Error getting local IP via WifiManager: ${e.message}")
        }

        // 2. Network Interfaces (fallback)
        try {
            // Scans interfaces that are up for non-loopback IPv4 addresses; names containing wlan
            // (but not p2p) are preferred, names with p2p or ap are the second choice, a later
            // match overwrites an earlier one, and null means neither kind was found.
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            var wlanIp: String? = null
            var p2pIp: String? = null
            
            for (intf in interfaces) {
                if (!intf.isUp) continue
                val addrs = Collections.list(intf.inetAddresses)
                for (addr in addrs) {
                    if (!addr.isLoopbackAddress && addr is Inet4Address) {
                        val ip = addr.hostAddress
                        val name = intf.name.lowercase()
                        if (name.contains("wlan") && !name.contains("p2p")) {
                            wlanIp = ip
                        } else if (name.contains("p2p") || name.contains("ap")) {
                            p2pIp = ip
                        }
                    }
                }
            }
            if (wlanIp != null) return wlanIp
            if (p2pIp != null) return p2pIp
        } catch (e: Exception) {
            Log.e("WebShareServer", "Error getting local IP via network interfaces: ${e.message}")
        }
        return null
    }

    /**
     * Suspends on the IO dispatcher for the whole life of the server; because the watchdog is a
     * child of this block, the call returns only after that child also ends, which can take up to
     * one 10-second delay after stop.
     */
    suspend fun start(context: Context): Unit = withContext(Dispatchers.IO) {
        // Saved before the running check, so a second call while running refreshes serverContext
        // and then returns at once.
        serverContext = context.applicationContext
        if (isRunning) return@withContext
        isRunning = true
        lastActiveTime = System.currentTimeMillis()
        try {
            // A bind failure, such as the port already in use, goes to the outer catch and then to
            // stop in finally.
            serverSocket = ServerSocket(PORT)
            Log.d("WebShareServer", "Server started on port $PORT")
            
            // mDNS: Register hostname
            try {
                val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                multicastLock = wifiManager.createMulticastLock("WiFiFileMDNS")
                multicastLock?.setReferenceCounted(true)
                multicastLock?.acquire()
                
                val ipAddrStr = getLocalIpAddress(context)
                if (ipAddrStr != null) {
                    val ipAddr = InetAddress.getByName(ipAddrStr)
                    // Binds mDNS to the chosen address with host name wifi and advertises an HTTP
                    // service on PORT; with no address mDNS is skipped and the server still
                    // serves.
                    jmdns = JmDNS.create(ipAddr, "wifi")
                    val serviceInfo = ServiceInfo.create("_http._tcp.local.", "WiFiFile", PORT, "Web Share")
                    jmdns?.registerService(serviceInfo)
                    Log.d("WebShareServer", "JmDNS registered: wifi.local")
                }
            } catch (e: Exception) {
                // mDNS problems are only logged; the server keeps running without it.
                Log.e("WebShareServer", "Error starting JmDNS: ${e.message}")
            }

            // Idle timeout watchdog
            launch {
                while (isRunning) {
                    if (System.currentTimeMillis() - lastActiveTime > 5 * 60 * 1000L) {
                        Log.d("WebShareServer", "Idle timeout")
                        onIdleTimeout?.invoke()
                        break
                    }
                    delay(10_000)
                }
            }
            
            // accept blocks; stop closes the socket, which makes accept throw and breaks out of
            // this loop.
            while (isRunning) {
                val clientSocket = try { 
                    serverSocket?.accept()
                } catch (e: Exception) { 
                    break
                }
                clientSocket?.let { launchHandler(context, it) }
            }
        } catch (e: Exception) {
            Log.e("WebShareServer", "Error starting server: ${e.message}")
        } finally {
            // Runs on a normal loop exit as well as on failure, so cleanup happens once for each
            // start that got this far.
            stop()
        }
    }

    /**
     * Each step is guarded and nulls its field, so a repeated call finds nothing left to close;
     * isRunning is cleared first so the loops stop before resources go away.
     */
    fun stop() {
        isRunning = false
        try { serverSocket?.close() } catch (_: Exception) {}
        serverSocket = null

        // Cleanup mDNS
        try {
            jmdns?.unregisterAllServices()
            jmdns?.close()
        } catch (_: Exception) {}
        jmdns = null
        
        try { multicastLock?.release() } catch (_: Exception) {}
        multicastLock = null

        Log.d("WebShareServer", "Server stopped")
    }

    /**
     * One new thread per connection, and the socket is closed in finally whatever the handler does
     * or throws.
     */
    private fun launchHandler(context: Context, client: Socket) {
        Thread {
            try { handleClient(context, client) } 
            catch (e: Exception) { Log.e("WebShareServer", "Handler error: ${e.message}") } 
            finally { try { client.close() } catch (_: Exception) {} }
        }.start()
    }

    private fun handleClient(context: Context, client: Socket) {
        val inputStream = client.getInputStream()
        val output = BufferedOutputStream(client.getOutputStream())

        // Read the request head byte by byte until the blank line (CRLFCRLF)
        val headerBuilder = ByteArrayOutputStream()
        var b: Int
        // Holds the last four bytes read, shifting older ones out, so it equals 0x0D0A0D0A only
        // right after CR LF CR LF.
        var lastFour = 0
        // Reading single bytes from the raw stream consumes nothing past the head, so the upload
        // and chat handlers can read the body from the same stream.
        while (inputStream.read().also { b = it } != -1) {
            headerBuilder.write(b)
            lastFour = (lastFour shl 8) or b
            if (lastFour == 0x0D0A0D0A) break
        }
        val headerText = headerBuilder.toString("UTF-8")
        // If the stream ended at once the text is empty, split yields one empty line, the request
        // line has fewer than 2 parts and the method returns with no response.
        val headerLines = headerText.split("\r\n")
        if (headerLines.isEmpty()) return
        val requestLine = headerLines[0].split(" ")
        if (requestLine.size < 2) return
        val method = requestLine[0]
        val path = requestLine[1]

        // Activity is recorded only once a request line has been parsed.
        lastActiveTime = System.currentTimeMillis()

        // The last Content-Length header wins, and an unparsable value leaves -1.
        var contentLength = -1L
        for (line in headerLines.drop(1)) {
            if (line.startsWith("Content-Length:", ignoreCase = true)) {
                contentLength = line.substringAfter(":").trim().toLongOrNull() ?: -1L
            }
        }

        val uri = Uri.parse(path)
        val reqPath = uri.path ?: "/"
        var clientId = client.inetAddress?.hostAddress ?: "Unknown"
        val parsedClientId = uri.getQueryParameter("clientId")
        if (!parsedClientId.isNullOrBlank()) {
            clientId = "$clientId-$parsedClientId"
        }

        val paramName = uri.getQueryParameter("name")
        val paramAvatar = uri.getQueryParameter("avatar")
        if (!paramName.isNullOrBlank() && !paramAvatar.isNullOrBlank()) {
            clientProfiles[clientId] = Pair(paramName, paramAvatar)
        }

        when {
            method == "GET" && reqPath == "/" -> sendHtmlResponse(output)
            method == "GET" && reqPath == "/api/files" -> sendJsonResponse(output)
            method == "GET" && reqPath == "/api/messages" -> sendMessagesResponse(output, clientId)
            method == "GET" && reqPath == "/screen_stream" -> {
                sendMjpegStream(output)
            }
            method == "GET" && reqPath == "/download" -> {
                val filename = uri.getQueryParameter("name") ?: ""
                sendDownloadResponse(context, output, filename)
            }
            method == "GET" && reqPath == "/markerjs2.js" -> {
                sendAssetResponse(context, output, "markerjs2.js", "application/javascript")
            }
            method == "POST" && reqPath == "/upload" -> {
                val filename = uri.getQueryParameter("filename") ?: "upload_file"
                handleUpload(context, inputStream, output, filename, contentLength, clientId)
            }
            method == "POST" && reqPath == "/chat" -> handleChat(inputStream, output, contentLength, clientId)
            else -> send404(output)
        }
    }

    /**
     * Sends one header and then boundary-separated JPEG parts while the server runs and
     * ScreenShareService.isSharing() holds; a write failure ends the loop. Each pass sleeps 100
     * ms, or 200 ms without a frame, capping output near 10 frames per second, and marks activity
     * so the watchdog does not fire while someone watches.
     */
    private fun sendMjpegStream(output: BufferedOutputStream) {
        val BOUNDARY = "--ScreenShareBoundary"
        val headerStr = "HTTP/1.1 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=ScreenShareBoundary\r\nConnection: close\r\n\r\n"
        output.write(headerStr.toByteArray(Charsets.UTF_8))
        output.flush()

        while (isRunning && ScreenShareService.isSharing()) {
            val frame = latestScreenFrame
            if (frame != null) {
                // Each part begins with two dashes plus the boundary token named in the response
                // header.
                val partHeader = "$BOUNDARY\r\nContent-Type: image/jpeg\r\nContent-Length: ${frame.size}\r\n\r\n"
                try {
                    output.write(partHeader.toByteArray(Charsets.UTF_8))
                    output.write(frame)
                    output.write("\r\n\r\n".toByteArray(Charsets.UTF_8))
                    output.flush()
                } catch (e: Exception) { 
                    break
                }
            } else {
                // If no frame, just wait and avoid busy loop waiting flooding.
                try { Thread.sleep(100) } catch (e: Exception){}
            }
            // A watched stream counts as activity for the idle watchdog.
            lastActiveTime = System.currentTimeMillis()
            try { Thread.sleep(100) } catch (e: Exception){}
        }
    }

    /**
     * The no-cache headers make the browser fetch the page again on each visit.
     */
    private fun sendHtmlResponse(output: BufferedOutputStream) {
        val html = getHtmlContent()
val bytes = html.toByteArray(Charsets.UTF_8)
        val header = "HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nCache-Control: no-cache, no-store, must-revalidate\r\nPragma: no-cache\r\nExpires: 0\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\n\r\n"
        output.write(header.toByteArray(Charsets.UTF_8))
        output.write(bytes)
        output.flush()
    }

    private fun sendMessagesResponse(output: BufferedOutputStream, clientId: String) {
        // An empty JSON array is sent when no chat callback is set.
        val json = getMessagesJsonForClient?.invoke(clientId) ?: "[]"
        val bytes = json.toByteArray(Charsets.UTF_8)
        val header = "HTTP/1.1 200 OK\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\n\r\n"
        output.write(header.toByteArray(Charsets.UTF_8))
        output.write(bytes)
        output.flush()
    }

    private fun sendJsonResponse(output: BufferedOutputStream) {
        // The url field carries the URL-encoded name, so my file.txt becomes
        // /download?name=my+file.txt.
        val json = sharedFiles.joinToString(prefix = "[", postfix = "]") { f ->
            """{"name":"${f.name}","size":${f.size},"url":"/download?name=${URLEncoder.encode(f.name, "UTF-8")}"}"""
        }
val bytes = json.toByteArray(Charsets.UTF_8)
        val header = "HTTP/1.1 200 OK\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\n\r\n"
        output.write(header.toByteArray(Charsets.UTF_8))
        output.write(bytes)
        output.flush()
    }

    private fun sendAssetResponse(context: Context, output: BufferedOutputStream, assetName: String, contentType: String) {
        try {
            val inputStream = context.assets.open(assetName)
            // The whole asset is read into memory so Content-Length is known before writing.
            val bytes = inputStream.use { it.readBytes() }
            val header = "HTTP/1.1 200 OK\r\nContent-Type: $contentType\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\n\r\n"
            output.write(header.toByteArray(Charsets.UTF_8))
            output.write(bytes)
            output.flush()
        } catch (_: Exception) {
            send404(output)
        }
    }

    /**
     * A missing name or a null stream gives a 404. Content-Length comes from the recorded file
     * size, not the stream, and once the header is flushed a failed copy is only logged, since no
     * second response can follow.
     */
    private fun sendDownloadResponse(context: Context, output: BufferedOutputStream, filename: String) {
        val file = sharedFiles.find { it.name == filename } ?: run { send404(output); return }
        try {
            val inputStream = context.contentResolver.openInputStream(file.uri) ?: run { send404(output); return }
            val header = "HTTP/1.1 200 OK\r\nContent-Disposition: attachment; filename=\"$filename\"\r\nContent-Type: application/octet-stream\r\nContent-Length: ${file.size}\r\nConnection: close\r\n\r\n"
            inputStream.use {
                output.write(header.toByteArray(Charsets.UTF_8))
                output.flush()
                it.copyTo(output)
            }
            output.flush()
        } catch (e: Exception) {
            Log.e("WebShareServer", "Download error: ${e.message}")
        }
    }

    private fun handleChat(inputStream: InputStream, output: BufferedOutputStream, contentLength: Long, clientId: String) {
        // The body is read only for 1 to 9999 bytes, looping because read may return fewer than
        // asked; the callback fires only when the whole body arrived, and OK is sent either way.
        if (contentLength > 0 && contentLength < 10_000) {
            val buf = ByteArray(contentLength.toInt())
            var read = 0
            while (read < contentLength) {
                val n = inputStream.read(buf, read, (contentLength - read).toInt())
                if (n == -1) break
                read += n
            }
            val msg = String(buf, 0, read, Charsets.UTF_8)
            if (read.toLong() == contentLength) onTextReceived?.invoke(clientId, msg)
        }
        val resp = "HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nOK"
        output.write(resp.toByteArray(Charsets.UTF_8))
        output.flush()
    }

    /**
     * Streams the body into the cache directory without reading past contentLength; a missing
     * length of -1 skips the loop and throws below, and any failure is answered with 500. An
     * earlier upload with the same name is overwritten.
     */
    private fun handleUpload(context: Context, rawInput: InputStream, output: BufferedOutputStream, filename: String, contentLength: Long, clientId: String) {
        try {
            val tempDir = File(context.cacheDir, "received_temp")
            if (!tempDir.exists()) tempDir.mkdirs()
            // Keep only the last path segment so the upload stays inside tempDir
            val tempFile = File(tempDir, File(filename).name)

            tempFile.outputStream().use { out ->
                val buf = ByteArray(8192)
                var total = 0L
                while (total < contentLength) {
                    // With contentLength 20000 the reads ask for 8192, 8192 and then 3616 bytes.
                    val toRead = minOf(buf.size.toLong(), contentLength - total).toInt()
                    val n = rawInput.read(buf, 0, toRead)
                    if (n == -1) break
                    out.write(buf, 0, n)
                    total += n
                }
                // A body cut short, or one of unknown length, is no completed upload.
                if (contentLength < 0 || total < contentLength) throw EOFException("Upload ended at $total of $contentLength bytes")
            }
            // The callback gets the name as sent in the query together with the file actually
            // written.
            onUploadReceived?.invoke(clientId, filename, tempFile)
            val resp = "HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 2\r\nConnection: close\r\n\r\nOK"
            output.write(resp.toByteArray(Charsets.UTF_8))
            output.flush()
        } catch (e: Exception) {
            Log.e("WebShareServer", "Upload error: ${e.message}")
            val resp = "HTTP/1.1 500 Internal Server Error\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
            output.write(resp.toByteArray(Charsets.UTF_8))
            output.flush()
        }
    }

    private fun send404(output: BufferedOutputStream) {
        val resp = "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
        output.write(resp.toByteArray(Charsets.UTF_8))
        output.flush()
    }

    /**
     * Fills the {{DEVICE_NAME}} placeholder in the asset template with Build.MODEL; a read failure
     * becomes an error page that sendHtmlResponse still sends with status 200.
     */
    private fun getHtmlContent(): String {
        val deviceName = Build.MODEL
        val context = serverContext ?: return "Internal Server Error: Context is null"
        try {
            val inputStream = context.assets.open("web_ui.html")
            val htmlTemplate = inputStream.bufferedReader().use { it.readText() }
            
            return htmlTemplate
                .replace("{{DEVICE_NAME}}", deviceName)
        } catch (e: Exception) {
            return "<html><body><h1>Internal Server Error</h1><p>${e.message}</p></body></html>"
        }
    }

}
