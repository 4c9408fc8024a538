/*
 * Writes a bitmap as a lossless PNG into the shared image collection and returns its content Uri,
 * or null on failure. It inserts a MediaStore row first and then streams the pixels into it. On
 * Android 10 (Q) and later the row stays pending until the write completes. Each failure after a
 * successful insert deletes the row again.
 */
package com.garlenex.player.capture

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

object ScreenshotSaver {
    fun saveToGallery(context: Context, bitmap: Bitmap, name: String? = null): Uri? {
        // Without a name, garlenex_shot_ followed by the current milliseconds is used, and .png is
        // appended in either case.
        val fileName = name ?: "garlenex_shot_${System.currentTimeMillis()}"
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "$fileName.png")
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(
                    MediaStore.Images.Media.RELATIVE_PATH,
                    "${Environment.DIRECTORY_PICTURES}/Garlenex"
                )
                // While IS_PENDING is 1, other apps do not see the entry. It is cleared to 0 after
                // the write.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
        }
        val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        } else {
            @Suppress("DEPRECATION")
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }
        // Declared outside the try so the catch block can delete a row that was inserted before
        // the failure.
        var inserted: Uri? = null
        return try {
            inserted = resolver.insert(collection, values)
            if (inserted == null) {
                android.util.Log.w("ScreenshotSaver", "MediaStore insert returned null")
                return null
            }
            // use closes the stream on every exit, including the early returns below.
            resolver.openOutputStream(inserted).use { out ->
                if (out == null) {
                    android.util.Log.w("ScreenshotSaver", "openOutputStream null for $inserted")
                    resolver.delete(inserted, null, null)
                    return null
                }
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    android.util.Log.w("ScreenshotSaver", "bitmap.compress failed")
                    resolver.delete(inserted, null, null)
                    return null
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.clear()
                values.put(MediaStore.Images.Media.IS_PENDING, 0)
                resolver.update(inserted, values, null, null)
            }
            android.util.Log.i("ScreenshotSaver", "screenshot saved: $inserted")
            inserted
        } catch (e: Throwable) {
            android.util.Log.w("ScreenshotSaver", "saveToGallery failed: ${e.message}")
            // Cleanup is best effort. An error while deleting is swallowed, so null is still
            // returned.
            try {
                inserted?.let { resolver.delete(it, null, null) }
            } catch (_: Throwable) {
            }
            null
        }
    }
}
