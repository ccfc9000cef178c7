// Stand-in for androidx.activity.compose.setContent (Jetpack Compose for Android and androidx.activity
// are not served here). The activity keeps its content; a host composes it with Compose for the
// desktop: the Compose UI test in the tests, a desktop window at the start.
package androidx.activity.compose

import android.app.Activity
import android.widget.FrameLayout
import androidx.compose.runtime.Composable
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.android.AndroidUriFetcher
import java.util.WeakHashMap

object ComposeHost {
    private val contents = WeakHashMap<Activity, @Composable () -> Unit>()

    /** The content that the activity set, for a host to compose. */
    fun content(activity: Activity): @Composable () -> Unit =
        contents[activity] ?: error("setContent was not called on $activity")

    internal fun attach(activity: Activity, content: @Composable () -> Unit) {
        contents[activity] = content
        // As on Android, coil's image loader reads android.net.Uri models with the app's context.
        val context = activity.applicationContext
        SingletonImageLoader.setSafe { ImageLoader.Builder(it).components { add(AndroidUriFetcher.Factory(context)) }.build() }
    }
}

fun Activity.setContent(content: @Composable () -> Unit) {
    ComposeHost.attach(this, content)
    // An empty view hierarchy, so the window behaves as for a normal activity.
    setContentView(FrameLayout(this))
}
