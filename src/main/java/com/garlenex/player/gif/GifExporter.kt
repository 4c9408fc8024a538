/*
 * Scales each pushed Bitmap to ringWidth×ringHeight and turns it into RGBA bytes for a FrameRing,
 * which applies the fps throttle and keeps only the newest capacity frames. exportToGallery takes
 * a snapshot of the ring and encodes it with GifEncoder, using the same size and fps the ring was
 * built with. It then inserts a MediaStore image row and writes the bytes into it. On Q and later
 * the row is flagged pending until the write finishes. The class adds no locking, so pushes and
 * exports share the ring without coordination.
 */
package com.garlenex.player.gif

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.SystemClock
import android.provider.MediaStore
import android.util.Log

/**
 * 缓冲最近若干帧并导出为 GIF 存入公共相册。
 *
 * @param ringWidth 输出 GIF 宽度
 * @param ringHeight 输出 GIF 高度
 * @param fps 输出 GIF 帧率（同时是采样节流上限）
 * @param capacity 缓冲帧数上限
 */
class GifExporter(
    context: Context,
    private val ringWidth: Int = 320,
    private val ringHeight: Int = 180,
    private val fps: Int = 10,
    capacity: Int = 25,
) {
    /**
     * Only the application context is kept, and its ContentResolver is used later by saveBytes.
     */
    private val appContext: Context = context.applicationContext
    /**
     * FrameRing checks its arguments, so the constructor throws IllegalArgumentException unless
     * capacity is in 1..120, width and height are in 1..1280 and fps is in 1..50.
     */
    private val ring: FrameRing = FrameRing(capacity, ringWidth, ringHeight, fps)

    /**
     * 采入一帧（Bitmap）。尺寸不符时先缩放到 (ringWidth, ringHeight)。
     *
     * 按 fps 节流，间隔不到的帧直接丢弃。
     *
     * @param bitmap 源 Bitmap
     * @param nowMs 当前时间（毫秒），默认 [SystemClock.uptimeMillis]
     * @return true=收入缓冲；false=被节流或失败
     */
    fun pushBitmap(bitmap: Bitmap, nowMs: Long = SystemClock.uptimeMillis()): Boolean {
        // The result is always ringWidth*ringHeight*4 bytes, which matches the ring's frame size.
        // A null here means conversion failed.
        val rgba = bitmapToRgba(bitmap, ringWidth, ringHeight) ?: return false
        return try {
            // offer returns false when the frame arrives too soon. Any exception also becomes
            // false, so callers cannot tell throttling from failure.
            ring.offer(rgba, nowMs)
        } catch (t: Throwable) {
            false
        }
    }

    /** 当前缓冲帧数 */
    fun bufferedFrames(): Int = ring.size()

    /** 清空缓冲 */
    fun clear() = ring.clear()

    /**
     * GIF 编码 + 写公共相册。返回 Uri 或 null。
     *
     * @param displayName 显示名（不含扩展名）；为 null 时用 garlenex_gif_<时间戳>
     */
    fun exportToGallery(displayName: String? = null): Uri? {
        // The snapshot is a separate list, so later pushes or a clear() do not change which frames
        // get encoded.
        val ringCopy = ring.snapshot()
        if (ringCopy.isEmpty()) {
            Log.w(TAG, "no frames buffered")
            return null
        }
        val gifBytes = try {
            // The delay is 100/fps centiseconds, so the default fps of 10 gives 10 cs per frame.
            GifEncoder.encode(ringCopy, ringWidth, ringHeight, fps)
        } catch (t: Throwable) {
            Log.w(TAG, "gif encode failed: ${t.message}")
            return null
        }
        return saveBytes(gifBytes, displayName)
    }

    private fun saveBytes(bytes: ByteArray, displayName: String?): Uri? {
        // Without a name this gives e.g. garlenex_gif_<millis>.gif under Pictures/Garlenex on Q and
        // later.
        val name = (displayName ?: "garlenex_gif_${System.currentTimeMillis()}")
        // If displayName is given, it is used exactly as passed, and ".gif" is appended below.
        val resolver: ContentResolver = appContext.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "$name.gif")
            put(MediaStore.MediaColumns.MIME_TYPE, "image/gif")
            // RELATIVE_PATH and IS_PENDING exist only from Q onward. IS_PENDING=1 keeps the
            // half-written item hidden until it is cleared below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Garlenex")
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
        }
        val collection: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        } else {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }
        var uri: Uri? = null
        return try {
            // If insert returns null, no row was created, so there is nothing to delete.
            uri = resolver.insert(collection, values) ?: return null
            // If no stream can be opened, the empty row just inserted is removed so it does not
            // linger in the gallery.
            resolver.openOutputStream(uri)?.use { it.write(bytes) } ?: run {
                resolver.delete(uri, null, null)
                return null
            }
            // Clearing IS_PENDING publishes the finished file. values is cleared first so only
            // this column is updated.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.clear()
                values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
            }
            // The frame count is read from the live ring at this moment, not from the snapshot
            // that was encoded.
            Log.i(TAG, "gif saved: $uri (${bytes.size} bytes, ${ring.size()} frames)")
            uri
        } catch (t: Throwable) {
            Log.w(TAG, "gif save failed: ${t.message}")
            // Any row left partly written is deleted. runCatching stops a failed delete from
            // escaping this handler.
            if (uri != null) runCatching { resolver.delete(uri, null, null) }
            null
        }
    }

    companion object {
        private const val TAG = "GifExporter"

        /**
         * Bitmap → RGBA8888 字节（必要时先缩放到 w×h）；失败返回 null。
         */
        internal fun bitmapToRgba(src: Bitmap, w: Int, h: Int): ByteArray? {
            return try {
                // When the size already matches, scaled is the caller's own bitmap.
                val scaled = if (src.width == w && src.height == h) src
                else Bitmap.createScaledBitmap(src, w, h, true)
                val pixels = IntArray(w * h)
                scaled.getPixels(pixels, 0, w, 0, 0, w, h)
                // Only a scaled copy made here is recycled; the caller's bitmap is left usable.
                if (scaled != src) scaled.recycle()
                val out = ByteArray(w * h * 4)
                // getPixels yields packed ARGB ints, which are reordered to R,G,B,A bytes. For
                // example, 0x80FF2010 becomes FF 20 10 80.
                for (i in pixels.indices) {
                    val p = pixels[i]
                    val j = i * 4
                    out[j]     = ((p ushr 16) and 0xFF).toByte()  // R
                    out[j + 1] = ((p ushr 8) and 0xFF).toByte()   // G
                    out[j + 2] = (p and 0xFF).toByte()            // B
                    out[j + 3] = ((p ushr 24) and 0xFF).toByte()  // A
                }
                out
            } catch (t: Throwable) {
                null
            }
        }
    }
}
