/*
 * Animates the list to its first item.
 */
package com.selsavel.wififile

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToLatest(messages: List<ChatMessage>, activity: MainActivity, listState: LazyListState) {
    // Skips scrolling only when there are no messages and no transfer is in progress.
    if (messages.isEmpty() && activity.transferState.value == null) return
    listState.animateScrollToItem(0)
}
