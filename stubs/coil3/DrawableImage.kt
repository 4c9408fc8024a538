// Stand-in for coil3.DrawableImage and coil3's Android asImage() (coil-core, Android artifact; the served -jvm artifact
// lacks them): an Android Drawable as a coil Image, drawn onto coil's Skia canvas through an Android bitmap.
package coil3

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo

class DrawableImage(
    val drawable: Drawable,
    override val shareable: Boolean,
) : Image {
    override val size: Long
        get() = 4L * width.coerceAtLeast(0) * height.coerceAtLeast(0)
    override val width: Int
        get() = if (drawable is BitmapDrawable) drawable.bitmap.width else drawable.intrinsicWidth
    override val height: Int
        get() = if (drawable is BitmapDrawable) drawable.bitmap.height else drawable.intrinsicHeight

    override fun draw(canvas: Canvas) {
        val w = width
        val h = height
        if (w <= 0 || h <= 0) return
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        drawable.setBounds(0, 0, w, h)
        drawable.draw(android.graphics.Canvas(bitmap))
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val bytes = ByteArray(pixels.size * 4)
        for (i in pixels.indices) {
            // Android's ARGB ints become Skia's BGRA_8888 bytes.
            val p = pixels[i]
            bytes[4 * i] = p.toByte()
            bytes[4 * i + 1] = (p shr 8).toByte()
            bytes[4 * i + 2] = (p shr 16).toByte()
            bytes[4 * i + 3] = (p ushr 24).toByte()
        }
        val image = org.jetbrains.skia.Image.makeRaster(
            ImageInfo(w, h, ColorType.BGRA_8888, ColorAlphaType.UNPREMUL), bytes, w * 4,
        )
        canvas.drawImage(image, 0f, 0f)
    }
}

fun Drawable.asImage(): Image = DrawableImage(this, shareable = false)

fun Drawable.asImage(shareable: Boolean): Image = DrawableImage(this, shareable)

fun Bitmap.asImage(shareable: Boolean = true): Image = DrawableImage(BitmapDrawable(null, this), shareable)
