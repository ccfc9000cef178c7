/*
 * Long-press callback that ignores the press position and stores the pressed message, its Uri,
 * MIME type and name as the selected menu action in shared Compose state.
 */
package com.selsavel.wififile

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class LongPressMenuAction(
    private val msg: ChatMessage,
    private val uri: Uri,
    private val mime: String,
    private val name: String,
    private val selectedMenuAction: MutableState<SelectedMenuAction?>
) : (Offset) -> Unit {
    /**
     * Each long press replaces whatever selection was held before.
     */
    override fun invoke(offset: Offset) {
        // Selecting an item opens its context menu
        selectedMenuAction.value = SelectedMenuAction(
            msg,
            uri,
            mime,
            name
        )
    }
}
