// Stand-in for the phone's screen-capture device (MediaProjection), which the Robolectric host does not
// have: a granted consent gives a MediaProjection whose virtual display draws frames into the surface
// that it is given, five a second, until the projection stops. Registered in robolectric.properties.
package screencapture

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.hardware.display.DisplayManager
import android.hardware.display.DisplayManagerGlobal
import android.hardware.display.IVirtualDisplayCallback
import android.hardware.display.VirtualDisplay
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.view.Display
import android.view.Surface
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(MediaProjectionManager::class)
class ScreenCaptureConsent {
    @Implementation
    protected fun getMediaProjection(resultCode: Int, resultData: Intent): MediaProjection? =
        if (resultCode != Activity.RESULT_OK) null else ReflectionHelpers.callConstructor(MediaProjection::class.java,
            ClassParameter.from(Context::class.java, RuntimeEnvironment.getApplication()),
            ClassParameter.from(IMediaProjection::class.java, null))
}

@Implements(MediaProjection::class)
class ScreenCaptureDevice {
    private val callbacks = CopyOnWriteArrayList<Pair<MediaProjection.Callback, Handler?>>()
    private var screen: Thread? = null

    @Implementation
    protected fun __constructor__(context: Context, impl: IMediaProjection?, displayManager: DisplayManager?) {}

    @Implementation
    protected fun registerCallback(callback: MediaProjection.Callback, handler: Handler?) {
        callbacks += callback to handler
    }

    @Implementation
    protected fun createVirtualDisplay(name: String, width: Int, height: Int, dpi: Int, flags: Int, surface: Surface,
                                       callback: VirtualDisplay.Callback?, handler: Handler?): VirtualDisplay {
        // Each frame fills the whole surface with one colour, blue and green in turn, ignoring
        // width, height, dpi, flags and callback; Android mirrors the real screen instead.
        screen = thread(isDaemon = true, name = name) {
            var frame = 0
            try {
                while (true) {
                    val canvas = surface.lockCanvas(null)
                    canvas.drawColor(if (frame++ % 2 == 0) Color.BLUE else Color.GREEN)
                    surface.unlockCanvasAndPost(canvas)
                    Thread.sleep(200)
                }
            } catch (_: InterruptedException) {
            } catch (_: IllegalStateException) { /* the surface was released */ }
        }
        return ReflectionHelpers.callConstructor(VirtualDisplay::class.java,
            ClassParameter.from(DisplayManagerGlobal::class.java, null), ClassParameter.from(Display::class.java, null),
            ClassParameter.from(IVirtualDisplayCallback::class.java, null), ClassParameter.from(Surface::class.java, surface))
    }

    @Implementation
    protected fun stop() {
        screen?.interrupt()
        callbacks.forEach { (callback, handler) -> handler?.post { callback.onStop() } ?: callback.onStop() }
        callbacks.clear()
    }
}
