/*
 * Runs a foreground service that mirrors the display into an ImageReader and encodes each frame as
 * JPEG at quality 70. onStartCommand builds the projection, a handler thread, the reader and a
 * virtual display in that order; the reader's listener and the projection's stop callback both run
 * on that thread. The companion's volatile sharing flag is read through isSharing and blocks a
 * second capture from starting. stopCapture handles teardown for both the projection's stop
 * callback and onDestroy.
 */
package com.selsavel.wififile

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import java.io.ByteArrayOutputStream

/**
 * Foreground service that captures the screen through the MediaProjection that the user consented
 * to, and keeps each frame as JPEG in WebShareServer.latestScreenFrame for /screen_stream.
 */
class ScreenShareService : Service() {
    companion object {
        const val EXTRA_RESULT_CODE = "resultCode"
        const val EXTRA_DATA = "data"
        private const val CHANNEL_ID = "screen_share"
        @Volatile private var sharing = false
        fun isSharing(): Boolean = sharing
    }

    private var projection: MediaProjection? = null
    private var reader: ImageReader? = null
    private var display: VirtualDisplay? = null
    private var thread: HandlerThread? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Creating a channel whose id already exists leaves it unchanged, so this can run on every
        // start.
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Chia sẻ màn hình", NotificationManager.IMPORTANCE_LOW))
        val notification = Notification.Builder(this, CHANNEL_ID).setContentTitle("Đang chia sẻ màn hình")
            .setSmallIcon(R.mipmap.ic_launcher).build()
        // The service becomes foreground with the media-projection type before getMediaProjection
        // is called, as the platform requires for screen capture.
        startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        val data = intent?.getParcelableExtra(EXTRA_DATA, Intent::class.java)
        val projection = data?.let {
            getSystemService(MediaProjectionManager::class.java)!!.getMediaProjection(intent.getIntExtra(EXTRA_RESULT_CODE, 0), it)
        }
        // With no consent data, or with a capture already running, nothing more is set up and an
        // earlier capture keeps its objects.
        if (projection == null || sharing) return START_NOT_STICKY
        this.projection = projection
        // The thread is kept in a field so stopCapture can quit it.
        val handler = Handler(HandlerThread("ScreenShare").apply { start(); thread = this }.looper)
        projection.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() = stopCapture()
        }, handler)
        val metrics = resources.displayMetrics
        val width = metrics.widthPixels
        val height = metrics.heightPixels
        // Up to two images can be held at once. Each is closed by use right after encoding, so the
        // reader can keep delivering frames.
        reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2).apply {
            setOnImageAvailableListener({ r ->
                r.acquireNextImage()?.use { image ->
                    val plane = image.planes[0]
                    // Rows may be padded. With rowStride 4352 and pixelStride 4 the bitmap is 1088
                    // pixels wide, and the crop below trims it to the real width, for example
                    // 1080.
                    val bitmap = Bitmap.createBitmap(plane.rowStride / plane.pixelStride, height, Bitmap.Config.ARGB_8888)
                    bitmap.copyPixelsFromBuffer(plane.buffer)
                    val out = ByteArrayOutputStream()
                    Bitmap.createBitmap(bitmap, 0, 0, width, height).compress(Bitmap.CompressFormat.JPEG, 70, out)
                    // Each new frame replaces the last one; frames are not queued.
                    WebShareServer.latestScreenFrame = out.toByteArray()
                }
            }, handler)
        }
        display = projection.createVirtualDisplay("ScreenShare", width, height, metrics.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader!!.surface, null, handler)
        sharing = true
        return START_NOT_STICKY
    }

    private fun stopCapture() {
        // The flag is cleared first, so isSharing reports false and onDestroy skips a second
        // teardown.
        sharing = false
        // The display is released before the reader that owns its surface is closed.
        display?.release()
        reader?.close()
        projection?.stop()
        thread?.quitSafely()
        display = null; reader = null; projection = null; thread = null
        // Clearing the frame keeps a stopped session from serving its last image.
        WebShareServer.latestScreenFrame = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        if (sharing) stopCapture()
        super.onDestroy()
    }
}
