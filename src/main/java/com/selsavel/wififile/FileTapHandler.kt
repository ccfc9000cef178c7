/*
 * Builds the pointer input handler for a file message. A long press records the message and its
 * uri, mime and name as the selected menu action. A tap passes the same file details to the
 * preview callback.
 */
package com.selsavel.wififile

import android.net.Uri
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler

internal fun fileTapHandler(
    message: ChatMessage,
    uri: Uri,
    mime: String,
    name: String,
    selectedMenuAction: MutableState<SelectedMenuAction?>,
    onPreviewFile: (Uri, String, String) -> Unit
): PointerInputEventHandler = PointerInputEventHandler {
    // Both gestures share one detectTapGestures call, so a single pointerInput covers both tap and
    // long press.
    detectTapGestures(
        onLongPress = SelectFileOnLongPress(
            message = message,
            uri = uri,
            mime = mime,
            name = name,
            selectedMenuAction = selectedMenuAction
        ),
        onTap = PreviewFileOnTap(
            onPreviewFile = onPreviewFile,
            uri = uri,
            mime = mime,
            name = name
        )
    )
}
