/*
 * Pointer-input handler for one media item that routes gestures by kind. A long press stores the
 * item in the shared menu-selection state through LongPressMenuAction. A tap hands its Uri, MIME
 * type and name to the preview callback through TapPreviewAction.
 */
package com.selsavel.wififile

import android.net.Uri
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class MediaPressHandler(
    private val msg: ChatMessage,
    private val uri: Uri,
    private val mime: String,
    private val name: String,
    private val selectedMenuAction: MutableState<SelectedMenuAction?>,
    private val onPreviewFile: (Uri, String, String) -> Unit
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Both callbacks are built once, when detectTapGestures is called, and reused for every
        // press while it keeps listening.
        detectTapGestures(
            onLongPress = LongPressMenuAction(
                msg,
                uri,
                mime,
                name,
                selectedMenuAction
            ),
            onTap = TapPreviewAction(
                onPreviewFile,
                uri,
                mime,
                name
            )
        )
    }
}
