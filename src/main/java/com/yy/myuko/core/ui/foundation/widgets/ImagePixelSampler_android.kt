package com.yy.myuko.core.ui.foundation.widgets

import android.graphics.Bitmap
import android.os.Build
import coil3.Image
import coil3.toBitmap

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
