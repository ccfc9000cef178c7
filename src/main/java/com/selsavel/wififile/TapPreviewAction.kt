/*
 * Tap callback that ignores the tap position and passes the stored Uri, MIME type and name to
 * onPreviewFile.
 */
package com.selsavel.wififile

import android.net.Uri
import androidx.compose.ui.geometry.Offset

internal class TapPreviewAction(
    private val onPreviewFile: (Uri, String, String) -> Unit,
    private val uri: Uri,
    private val mime: String,
    private val name: String
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        onPreviewFile(uri, mime, name)
    }
}
