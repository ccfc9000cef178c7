/*
 * Composable content for a media preview. Coil's AsyncImage loads the Uri at full width, with the
 * height following the image. For videos, a white play glyph in a half-transparent black circle is
 * stacked in the centre on top of the image.
 */
package com.selsavel.wififile

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage

internal class MediaPreviewContent(
    private val uri: Uri,
    private val isVideo: Boolean
) : @Composable
() -> Unit {
    @Composable
    override fun invoke() {
        // Box draws its children in order, so the badge, added second, sits above the image.
        Box(
            modifier = Modifier,
            contentAlignment = Alignment.TopStart
        ) {
            // FillWidth scales the image to the slot's width and wrapContentHeight lets the height
            // follow the aspect ratio. For example, a 400x300 image in a 1000-pixel-wide slot ends
            // up 750 pixels tall.
            AsyncImage(
                model = uri,
                contentDescription = "Image/Video preview",
                modifier = Modifier.fillMaxWidth().wrapContentHeight(),
                contentScale = ContentScale.FillWidth
            )
            if (isVideo) {
                // Play badge drawn over video thumbnails
                Box(
                    modifier = Modifier.align(Alignment.Center).background(
                        Color.Black.copy(alpha = 0.5f),
                        CircleShape
                    ).padding(12.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Text("▶", color = Color.White, fontSize = 24.sp)
                }
            }
        }
    }
}
