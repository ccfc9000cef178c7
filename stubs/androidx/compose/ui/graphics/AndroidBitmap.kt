// Stand-in for Compose for Android's android.graphics.Bitmap.asImageBitmap(): copies the bitmap's
// pixels into a Skia bitmap that Compose for the desktop draws.
package androidx.compose.ui.graphics

import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ImageInfo

fun android.graphics.Bitmap.asImageBitmap(): ImageBitmap {
    val argb = IntArray(width * height)
    getPixels(argb, 0, width, 0, 0, width, height)
    val bytes = ByteArray(argb.size * 4)
    argb.forEachIndexed { i, p ->
        // Skia's N32 order on this machine: B, G, R, A
        bytes[i * 4] = p.toByte(); bytes[i * 4 + 1] = (p shr 8).toByte()
        bytes[i * 4 + 2] = (p shr 16).toByte(); bytes[i * 4 + 3] = (p ushr 24).toByte()
    }
    val skia = org.jetbrains.skia.Bitmap()
    skia.allocPixels(ImageInfo.makeN32(width, height, ColorAlphaType.UNPREMUL))
    skia.installPixels(bytes)
    return skia.asComposeImageBitmap()
}
