package com.selsavel.wififile

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.compose.ComposeHost
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import java.time.Duration
import javax.swing.JFileChooser
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start (README), not a test: MainActivity in its Robolectric host, its Compose content in a
 * desktop window, the main looper kept running until the window is closed. Intents for other
 * programs: a file pick is answered by a desktop file chooser, any other intent is printed.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun run() {
        val controller = AppHost.start()
        val activity = controller.get()
        val open = java.util.concurrent.atomic.AtomicBoolean(true)
        thread {
            application(exitProcessOnExit = false) {
                Window(onCloseRequest = { open.set(false); exitApplication() }, title = "WiFi File Transfer",
                    state = rememberWindowState(width = 420.dp, height = 820.dp)) { ComposeHost.content(activity)() }
            }
        }
        while (open.get()) {
            answerIntents(activity)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        controller.pause().stop().destroy()
    }

    private fun answerIntents(activity: Activity) {
        val shadow = shadowOf(activity)
        val forResult = shadow.nextStartedActivityForResult
        if (forResult != null) {
            val intent = forResult.intent
            if (intent.action == Intent.ACTION_OPEN_DOCUMENT) {
                var files = emptyList<java.io.File>()
                SwingUtilities.invokeAndWait {
                    val chooser = JFileChooser().apply { isMultiSelectionEnabled = true }
                    if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) files = chooser.selectedFiles.toList()
                }
                if (files.isEmpty()) shadow.receiveResult(intent, Activity.RESULT_CANCELED, null)
                else {
                    val data = Intent().setData(Uri.fromFile(files[0]))
                    data.clipData = ClipData.newRawUri("files", Uri.fromFile(files[0])).apply {
                        files.drop(1).forEach { addItem(ClipData.Item(Uri.fromFile(it))) }
                    }
                    shadow.receiveResult(intent, Activity.RESULT_OK, data)
                }
            } else println("Intent for another program: $intent")
        }
        shadow.nextStartedActivity?.let { if (it.action != Intent.ACTION_OPEN_DOCUMENT) println("Intent for another program: $it") }
    }
}
