/*
 * Runs screen sharing through the settings UI. The first switch starts the web server, and the
 * second asks for capture consent, which the test grants through Robolectric's pending activity
 * result. It then reads one part of the multipart stream over HTTP and checks that it holds a
 * JPEG, since the bytes FF D8 open it. It also checks that watching refreshes lastActiveTime, and
 * that the second switch ends both sharing and the response.
 */
package com.selsavel.wififile

import android.app.Activity
import android.content.Intent
import androidx.activity.compose.ComposeHost
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import java.io.DataInputStream
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ScreenShareTest {
    @Test
    fun screenStreamCarriesTheServicesFrames() = runComposeUiTest {
        val controller = AppHost.start()
        val activity = controller.get()
        setContent { ComposeHost.content(activity)() }
        onNodeWithText("Cài đặt").performClick()
        val switches = onAllNodes(isToggleable())
        switches[0].performClick()
        // The server must be up before sharing starts, because the frames are then fetched from
        // its port.
        AppHost.waitFor { AppHost.serverUp() }
        switches[1].performClick()
        // Answers the capture-consent request that the second switch started, with RESULT_OK and
        // an empty intent.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        AppHost.waitFor { ScreenShareService.isSharing() && WebShareServer.latestScreenFrame != null }

        val stream = URL("http://127.0.0.1:1234/screen_stream").openConnection() as HttpURLConnection
        stream.readTimeout = 10_000
        assertEquals("multipart/x-mixed-replace; boundary=ScreenShareBoundary", stream.contentType)
        val input = DataInputStream(stream.inputStream)
        assertEquals("--ScreenShareBoundary", input.readLine())
        assertEquals("Content-Type: image/jpeg", input.readLine())
        // The third header line gives the byte count after ': ', so a value of 5120 sizes a
        // 5120-byte buffer; the blank line read next ends the part's headers.
        val jpeg = ByteArray(input.readLine().substringAfter(": ").toInt())
        input.readLine()
        input.readFully(jpeg)
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), jpeg.copyOf(2))
        // Frames being watched count as activity for the idle watchdog.
        val since = System.currentTimeMillis()
        // Set a minute back, so only a write made while the stream is open can pass the wait.
        WebShareServer.lastActiveTime = since - 60_000
        AppHost.waitFor { WebShareServer.lastActiveTime >= since }

        switches[1].performClick()
        AppHost.waitFor { !ScreenShareService.isSharing() }
        assertFalse(activity.isScreenSharing.value)
        // Reads to the end, which returns only once the server closes the response.
        while (input.read() != -1) Unit
        activity.setWebShare(false)
        controller.pause().stop().destroy()
    }
}
