package com.selsavel.wififile

import android.net.Uri

/**
 * Zero-argument callback that forwards the stored uri, mime and name to onPreviewFile.
 */
private class PreviewFileAction(
    private val onPreviewFile: (Uri, String, String) -> Unit,
    private val uri: Uri,
    private val mime: String,
    private val name: String
) : () -> Unit {
    override fun invoke() {
        onPreviewFile(uri, mime, name)
    }
}
