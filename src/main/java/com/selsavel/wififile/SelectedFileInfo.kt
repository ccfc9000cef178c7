package com.selsavel.wififile

import android.net.Uri

/**
 * A file chosen on the phone for Web Share: listed at /api/files, downloaded at /download.
 */
data class SelectedFileInfo(
    val name: String,
    val size: Long,
    val uri: Uri
)
