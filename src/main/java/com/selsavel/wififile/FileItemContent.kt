/*
 * Draws one file row: a dark rounded tile holding an emoji icon, then the file name above a short
 * type label. The MIME string drives both the icon and the label through the same "audio/" prefix
 * test. Any type starting with "audio/" gets audio styling, and every other type, including an
 * empty string, gets document styling. The class only stores the two strings, and invoking the
 * instance inside a composition emits the row.
 */
package com.selsavel.wififile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Composable hiển thị nội dung item (icon + tên + loại)
class FileItemContent(
    private val mime: String,
    private val name: String
) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .background(Color(0xFF333333), RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center
            ) {
                // An emoji stands in as the icon, so "audio/mpeg" shows a note and
                // "application/pdf" shows a page.
                Text(
                    text = if (mime.startsWith("audio/")) "🎵" else "📄",
                    fontSize = 20.sp
                )
            }
            Spacer(Modifier.width(12.dp))
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // maxLines = 1 keeps a long file name on a single line.
                Text(
                    text = name,
                    color = Color(0xFFECECEC),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1
                )
                // This uses the same case-sensitive prefix test as the icon, so the two always
                // agree, and "Audio/mp3" falls to the document label.
                Text(
                    text = if (mime.startsWith("audio/")) "Âm thanh" else "Tài liệu",
                    color = Color(0xFFB0B0B0),
                    fontSize = 12.sp
                )
            }
        }
    }
}
