package com.yy.myuko.core.ui.foundation.widgets

import android.graphics.Bitmap
import android.os.Build
import coil3.Image

/**
 * Samples a [columns]×[rows] grid of ARGB pixels spread across the image, or returns null if
 * the grid or the image is empty or the pixels can't be read.
 *
 * Hardware bitmaps don't support getPixel, so on Android 8+ they are first copied to a CPU
 * ARGB_8888 bitmap; the copy is always recycled afterwards.
 */
fun Image.sampleArgbGrid(columns: Int, rows: Int): IntArray? {
    if (columns <= 0 || rows <= 0 || width <= 0 || height <= 0) return null
    // Any exception while reading pixels becomes a null result.
    return runCatching {
        val source = toBitmap()
        val cpuBitmap = if (Build.VERSION.SDK_INT >= 26 && source.config == Bitmap.Config.HARDWARE) {
            // A failed copy returns null before the try, so there is nothing to recycle.
            source.copy(Bitmap.Config.ARGB_8888, /* isMutable = */ false) ?: return null
        } else {
            source
        }
        try {
            val bitmapWidth = cpuBitmap.width
            val bitmapHeight = cpuBitmap.height
            // Checked again because the bitmap's size can differ from the Image's.
            if (bitmapWidth <= 0 || bitmapHeight <= 0) return null
            // Row-major: with columns = 3, index 5 is column 2, row 1.
            IntArray(columns * rows) { index ->
                cpuBitmap.getPixel(
                    sampleGridCoordinate(index % columns, columns, bitmapWidth),
                    sampleGridCoordinate(index / columns, rows, bitmapHeight),
                )
            }
        } finally {
            // Only the copy is recycled; the source bitmap stays with the image.
            if (cpuBitmap !== source) cpuBitmap.recycle()
        }
    }.getOrNull()
}

/** Coordinate of sample [index] of [count], at the middle of its cell along [size] pixels. */
internal fun sampleGridCoordinate(index: Int, count: Int, size: Int): Int =
    ((2L * index + 1) * size / (2L * count)).toInt().coerceIn(0, size - 1)

/** The image as an Android bitmap: a drawable image is drawn into one, a Skia bitmap is copied. */
internal fun Image.toBitmap(): Bitmap {
    val drawable = (this as? coil3.DrawableImage)?.drawable
    if (drawable is android.graphics.drawable.BitmapDrawable) return drawable.bitmap
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    if (drawable != null) {
        drawable.setBounds(0, 0, width, height)
        drawable.draw(android.graphics.Canvas(bitmap))
        return bitmap
    }
    val skia = (this as coil3.BitmapImage).bitmap
    val pixels = IntArray(width * height)
    for (y in 0 until height) for (x in 0 until width) pixels[y * width + x] = skia.getColor(x, y)
    bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
    return bitmap
}
