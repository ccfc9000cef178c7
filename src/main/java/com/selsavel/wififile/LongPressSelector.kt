/*
 * Long press callback that marks a whole message as selected.
 */
package com.selsavel.wififile

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class LongPressSelector(
    private val message: ChatMessage,
    private val selectedMenuAction: MutableState<SelectedMenuAction?>
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // Sets only the message, not any file details.
        selectedMenuAction.value = SelectedMenuAction(message)
    }
}
