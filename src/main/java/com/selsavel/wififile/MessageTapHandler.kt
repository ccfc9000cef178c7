/*
 * Pointer input handler for messages that react only to long press.
 */
package com.selsavel.wififile

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler

internal fun messageTapHandler(
    message: ChatMessage,
    selectedMenuAction: MutableState<SelectedMenuAction?>
): PointerInputEventHandler = PointerInputEventHandler {
    // No onTap is given, so a plain tap does nothing here.
    detectTapGestures(
        onLongPress = LongPressSelector(message, selectedMenuAction)
    )
}
