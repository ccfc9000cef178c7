/*
 * Zero-argument callback that opens a preview of one file.
 */
package com.selsavel.wififile

import android.net.Uri

internal class PreviewFileAction(
    private val onPreviewFile: (Uri, String, String) -> Unit,
    private val uri: Uri,
    private val mime: String,
    private val name: String
) : () -> Unit {
    override fun invoke() {
        // Same call as PreviewFileOnTap, but without a tap offset.
        onPreviewFile(uri, mime, name)
    }
}
