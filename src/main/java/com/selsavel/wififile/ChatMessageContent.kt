package com.selsavel.wififile

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ChatMessageContent(message: ChatMessage, activity: MainActivity) {
    Column(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = message.text,
            color = Color(0xFFECECEC),
            fontSize = 15.sp,
            lineHeight = 22.sp
        )

        // Messages announcing a server link also show a QR code of that link
        if (message.text.contains("http://") && message.text.contains("(Quét mã QR")) {
            val urlStart = message.text.substringAfter("http://")
            val urlEnd = urlStart.substringBefore("\n")
            val fullUrl = "http://$urlEnd"

            // Keyed on the URL, so the bitmap is built again only when the link changes, not on
            // every recomposition.
            val qrBitmap = remember(fullUrl) { activity.generateQrCode(fullUrl, 400) }
            // If generateQrCode returns null, only the text is shown.
            if (qrBitmap != null) {
                Spacer(modifier = Modifier.height(8.dp))
                // Clipping comes before background and padding. The white fill therefore takes the
                // rounded corners, and the 8dp padding leaves a white margin around the code.
                Image(
                    bitmap = qrBitmap.asImageBitmap(),
                    contentDescription = "QR Code",
                    modifier = Modifier
                        .size(200.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color.White)
                        .padding(8.dp)
                )
            }
        }
    }
}
