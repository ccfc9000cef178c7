package com.selsavel.wififile

import android.net.Uri

/**
 * A file in a conversation: where to open it (uri), its mime type and name, and while it is being
 * sent or received, the transfer's progress in percent.
 */
data class TransferState(
    val fileName: String,
    val mimeType: String = "application/octet-stream",
    val uri: Uri? = null,
    val progress: Int = 100
)
