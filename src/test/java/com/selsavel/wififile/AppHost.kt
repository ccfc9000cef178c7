package com.selsavel.wififile

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Looper
import java.net.InetAddress
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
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

    /** Runs what other threads post to the main thread until the condition holds. */
    fun waitFor(condition: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }
}
