package com.selsavel.wififile

import android.net.Uri

/**
 * The message whose long-press menu is open; a file or media item also carries its uri, mime and
 * name, a text message only the message.
 */
data class SelectedMenuAction(
    val msg: ChatMessage,
    val specificUri: Uri? = null,
    val mime: String? = null,
    val name: String? = null
)
