package com.selsavel.wififile

import android.app.Service
import android.content.Intent
import android.os.IBinder

class ScreenShareService : Service() {
    companion object {
        @Volatile private var sharing = false
        fun isSharing(): Boolean = sharing
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
