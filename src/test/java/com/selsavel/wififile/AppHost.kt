package com.selsavel.wififile

import android.app.Service
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Looper
import java.net.InetAddress
import java.net.Socket
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowWifiInfo

/** The app's Android host here: Robolectric creates MainActivity, Wi-Fi's address being 127.0.0.1. */
object AppHost {
    fun start(): ActivityController<MainActivity> {
        val wifi = RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE) as WifiManager
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"))
        shadowOf(wifi).setConnectionInfo(info)
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private val services = mutableMapOf<String, ServiceController<Service>>()

    /** Creates and starts the services that the app started, and destroys those that it stopped. */
    fun runServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: break
            @Suppress("UNCHECKED_CAST") val type = Class.forName(intent.component!!.className) as Class<Service>
            services.getOrPut(type.name) { Robolectric.buildService(type, intent).create() }.withIntent(intent).startCommand(0, 1)
        }
        while (true) services.remove((app.nextStoppedService ?: break).component!!.className)?.destroy()
    }

    /** Whether the Web Share server answers on 127.0.0.1. */
    fun serverUp() = try { Socket("127.0.0.1", 1234).close(); true } catch (_: Exception) { false }

    /** Runs what other threads post to the main thread, and the services, until the condition holds. */
    fun waitFor(condition: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            runServices()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }
}
