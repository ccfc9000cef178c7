/*
 * Drives the app by hand on the test thread. Swing listeners run on the AWT event thread and only
 * enqueue closures, which the main loop then applies to the Compose scene. Each pass drains that
 * queue, answers intents the activity started, starts or stops services, advances the Android main
 * looper by 30 ms, renders the scene to an AWT image and repaints. The window's close flag ends
 * the loop, after which the scene is closed and the activity is taken through pause, stop and
 * destroy.
 */
package com.selsavel.wififile

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.compose.ComposeHost
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.unit.Density
import java.awt.Graphics
import java.awt.Image
import java.awt.event.KeyAdapter
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseWheelEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue
import javax.swing.JFileChooser
import javax.swing.JFrame
import javax.swing.JPanel
import javax.swing.SwingUtilities
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start (README), not a test: MainActivity in its Robolectric host, its Compose content composed
 * on the Android main thread, as on a phone, and shown in a desktop window whose mouse and keyboard
 * reach it, the main looper and the app's services running until the window is closed. Intents for
 * other programs: a file pick is answered by a desktop file chooser, any other intent is printed.
 */
@OptIn(ExperimentalComposeUiApi::class, InternalComposeUiApi::class)
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun run() {
        // Robolectric's runner sets java.awt.headless; the window needs the display.
        System.setProperty("java.awt.headless", "false")
        val controller = AppHost.start()
        val activity = controller.get()
        // The scene is 420 by 820 pixels at density 1, so one dp is one pixel and mouse
        // coordinates pass through unscaled.
        val scene = ImageComposeScene(420, 820, Density(1f), content = ComposeHost.content(activity))
        // The queue hands work from the AWT thread to this one, so only this thread touches the
        // scene.
        val input = ConcurrentLinkedQueue<() -> Unit>()
        var image: Image? = null
        var open = true
        val panel = object : JPanel() {
            override fun paintComponent(g: Graphics) { image?.let { g.drawImage(it, 0, 0, null) } }
        }
        val mouse = object : MouseAdapter() {
            // The primary button counts as pressed for any non-release event with the left button,
            // so a drag is a move with the button down and a release always reports it up.
            fun send(type: PointerEventType, e: MouseEvent) = input.add {
                scene.sendPointerEvent(type, Offset(e.x.toFloat(), e.y.toFloat()), buttons = PointerButtons(isPrimaryPressed = type != PointerEventType.Release && SwingUtilities.isLeftMouseButton(e)))
            }
            override fun mousePressed(e: MouseEvent) { send(PointerEventType.Press, e) }
            override fun mouseReleased(e: MouseEvent) { send(PointerEventType.Release, e) }
            override fun mouseDragged(e: MouseEvent) { send(PointerEventType.Move, e) }
            override fun mouseMoved(e: MouseEvent) { send(PointerEventType.Move, e) }
            override fun mouseWheelMoved(e: MouseWheelEvent) {
                // The wheel's precise rotation becomes a vertical scroll delta, with no horizontal
                // part.
                input.add { scene.sendPointerEvent(PointerEventType.Scroll, Offset(e.x.toFloat(), e.y.toFloat()), scrollDelta = Offset(0f, e.preciseWheelRotation.toFloat())) }
            }
        }
        SwingUtilities.invokeAndWait {
            panel.addMouseListener(mouse); panel.addMouseMotionListener(mouse); panel.addMouseWheelListener(mouse)
            JFrame("WiFi File Transfer").apply {
                contentPane = panel
                setSize(420, 850)
                // The panel must be focusable and take focus, or key events never reach its
                // listener.
                panel.isFocusable = true
                panel.addKeyListener(object : KeyAdapter() {
                    fun send(type: KeyEventType, e: java.awt.event.KeyEvent) = input.add {
                        // Keys with no character, such as the arrow keys, send code 0.
                        val char = if (e.keyChar == java.awt.event.KeyEvent.CHAR_UNDEFINED) 0 else e.keyChar.code
                        scene.sendKeyEvent(KeyEvent(Key(e.keyCode, e.keyLocation), type, char, e.isControlDown, e.isMetaDown, e.isAltDown, e.isShiftDown, e))
                    }
                    override fun keyPressed(e: java.awt.event.KeyEvent) { send(KeyEventType.KeyDown, e) }
                    override fun keyReleased(e: java.awt.event.KeyEvent) { send(KeyEventType.KeyUp, e) }
                    // Text fields take their characters from KEY_TYPED events.
                    override fun keyTyped(e: java.awt.event.KeyEvent) { send(KeyEventType.KeyDown, e) }
                })
                addWindowListener(object : WindowAdapter() { override fun windowClosing(e: WindowEvent) { open = false } })
                isVisible = true
                panel.requestFocusInWindow()
            }
        }
        while (open) {
            // All queued input is applied before the frame is rendered, so a click and its effects
            // appear in the same render.
            while (true) (input.poll() ?: break)()
            answerIntents(activity)
            AppHost.runServices()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30))
            // Rendering uses the wall clock as the frame time, so animations advance in real time.
            image = scene.render(System.nanoTime()).toComposeImageBitmap().toAwtImage()
            panel.repaint()
            Thread.sleep(30)
        }
        scene.close()
        controller.pause().stop().destroy()
    }

    private fun answerIntents(activity: Activity) {
        // Each call takes at most one started activity. A screen-capture request is granted with
        // an empty result intent, and any intent other than ACTION_OPEN_DOCUMENT is only printed.
        // A file pick opens a multi-select chooser on the AWT thread and waits for it to close.
        val shadow = shadowOf(activity)
        val started = shadow.nextStartedActivity ?: return
        val pick = shadow.nextStartedActivityForResult
        // The host answers the screen-capture consent with yes; the capture is screencapture's stand-in.
        if (pick?.requestCode == MainActivity.REQUEST_SCREEN_CAPTURE) return shadow.receiveResult(pick.intent, Activity.RESULT_OK, Intent())
        if (started.action != Intent.ACTION_OPEN_DOCUMENT) return println("Intent for another program: $started")
        var files = emptyList<java.io.File>()
        SwingUtilities.invokeAndWait {
            val chooser = JFileChooser().apply { isMultiSelectionEnabled = true }
            if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) files = chooser.selectedFiles.toList()
        }
        // Dismissing the chooser, or picking nothing, returns RESULT_CANCELED with no data.
        if (files.isEmpty()) return shadow.receiveResult(pick.intent, Activity.RESULT_CANCELED, null)
        // The first file is both the data uri and the first clip item; picking three files gives
        // data for the first and a clip of three.
        val data = Intent().setData(Uri.fromFile(files[0]))
        data.clipData = ClipData.newRawUri("files", Uri.fromFile(files[0])).apply {
            files.drop(1).forEach { addItem(ClipData.Item(Uri.fromFile(it))) }
        }
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, data)
    }
}
