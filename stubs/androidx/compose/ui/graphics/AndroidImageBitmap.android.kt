// Stand-in for androidx.compose.ui.graphics.asImageBitmap on android.graphics.Bitmap (compose ui on
// Android only): copies the bitmap's pixels into an ImageBitmap of the desktop compose build.
package androidx.compose.ui.graphics

import android.graphics.Bitmap
import java.awt.image.BufferedImage

fun Bitmap.asImageBitmap(): ImageBitmap {
    val pixels = IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }
    return BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        .apply { setRGB(0, 0, width, height, pixels, 0, width) }
        .toComposeImageBitmap()
}
