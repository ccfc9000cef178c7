/*
 * Tap callback that opens a file preview.
 */
package com.selsavel.wififile

import android.net.Uri
import androidx.compose.ui.geometry.Offset

internal class PreviewFileOnTap(
    private val onPreviewFile: (Uri, String, String) -> Unit,
    private val uri: Uri,
    private val mime: String,
    private val name: String
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // The tap offset is ignored; the file details are fixed at construction.
        onPreviewFile(uri, mime, name)
    }
}
