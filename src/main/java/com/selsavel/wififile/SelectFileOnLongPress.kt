/*
 * Long press callback that selects one file within a message.
 */
package com.selsavel.wififile

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class SelectFileOnLongPress(
    private val message: ChatMessage,
    private val uri: Uri,
    private val mime: String,
    private val name: String,
    private val selectedMenuAction: MutableState<SelectedMenuAction?>
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // The selection carries the file's uri, mime and name along with the message. The menu can
        // then act on this exact file rather than the message as a whole.
        selectedMenuAction.value = SelectedMenuAction(
            msg = message,
            specificUri = uri,
            mime = mime,
            name = name
        )
    }
}
