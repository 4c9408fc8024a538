/*
 * Copies the pixels currently shown on a surface into an ARGB_8888 bitmap through PixelCopy.
 * capture blocks on a latch for up to two seconds and returns the bitmap or null, and
 * captureToFile builds on it to write a JPEG. copySurfaceAsync instead reports through a callback
 * on the given handler, racing a timeout against the copy, and an AtomicBoolean lets only the
 * first outcome through.
 */
package com.garlenex.player.capture

import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.Surface
import android.view.SurfaceView
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object FrameCapture {
    enum class CopyResult(val tag: String) {
        OK("ok"),
        TIMEOUT("timeout"),
        ERR("err")
    }

    fun interface SurfaceCopier {
        fun copy(src: Surface, dst: Bitmap, done: (Int) -> Unit, handler: Handler)
    }

    /**
     * Volatile so a replacement set on one thread is seen wherever copySurfaceAsync runs. Only
     * copySurfaceAsync goes through this hook.
     */
    @Volatile
    internal var surfaceCopier: SurfaceCopier =
        SurfaceCopier { src, dst, done, handler ->
            PixelCopy.request(src, dst, { result -> done(result) }, handler)
        }

    fun capture(surfaceView: SurfaceView): Bitmap? {
        // A view that has not been laid out has zero size, which createBitmap rejects, so return
        // null first.
        if (surfaceView.width <= 0 || surfaceView.height <= 0) {
            return null
        }
        val bitmap = Bitmap.createBitmap(surfaceView.width, surfaceView.height, Bitmap.Config.ARGB_8888)
        val latch = CountDownLatch(1)
        var ok = false

        PixelCopy.request(surfaceView, bitmap, { result ->
            ok = result == PixelCopy.SUCCESS
            latch.countDown()
        }, Handler(Looper.getMainLooper()))

        // The wait ends on the callback or after two seconds. On timeout ok is still false, so the
        // bitmap is recycled and null is returned.
        latch.await(2, TimeUnit.SECONDS)
        return if (ok) bitmap else {
            bitmap.recycle()
            null
        }
    }

    fun captureToFile(surfaceView: SurfaceView, outputFile: File, quality: Int = 90): Boolean {
        // The bitmap is recycled in finally, whether writing succeeded or threw.
        val bitmap = capture(surfaceView) ?: return false
        return try {
            FileOutputStream(outputFile).use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
            }
            true
        } catch (e: Exception) {
            false
        } finally {
            bitmap.recycle()
        }
    }

    const val COPY_TIMEOUT_MS: Long = 1000

    fun copySurfaceAsync(
        src: Surface,
        width: Int,
        height: Int,
        handler: Handler,
        timeoutMs: Long = COPY_TIMEOUT_MS,
        sdkInt: Int = Build.VERSION.SDK_INT,
        cb: (CopyResult, Bitmap?) -> Unit,
    ) {
        // Guards cb so it fires only once across success, failure and timeout.
        val ab = AtomicBoolean(false)
        // PixelCopy needs API 24 (N). A bad size or a released surface fails through the same
        // path, which still delivers ERR later via the handler.
        if (sdkInt < Build.VERSION_CODES.N || width <= 0 || height <= 0 || !src.isValid) {
            copySurfaceAsyncFail(ab, handler, cb)
            return
        }

        val bitmap = try {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        } catch (tabletOom: Throwable) {
            copySurfaceAsyncFail(ab, handler, cb)
            return
        }

        val timer = Runnable {
            if (ab.compareAndSet(false, true)) {
                cb(CopyResult.TIMEOUT, null)
            }
        }
        // The timer is posted before the copy starts, so a copy that never calls back still ends
        // in TIMEOUT.
        handler.postDelayed(timer, timeoutMs)
        try {
            surfaceCopier.copy(src, bitmap, { result ->
                if (ab.compareAndSet(false, true)) {
                    handler.removeCallbacks(timer)
                    if (result == PixelCopy.SUCCESS) {
                        cb(CopyResult.OK, bitmap)
                    } else {
                        bitmap.recycle()
                        cb(CopyResult.ERR, null)
                    }
                }
            }, handler)
        } catch (pixelCopyUnsupported: Throwable) {
            handler.removeCallbacks(timer)
            bitmap.recycle()
            copySurfaceAsyncFail(ab, handler, cb)
        }
    }

    private fun copySurfaceAsyncFail(
        ab: AtomicBoolean,
        handler: Handler,
        cb: (CopyResult, Bitmap?) -> Unit,
    ) {
        if (ab.compareAndSet(false, true)) {
            // Posting keeps cb off the caller's stack, so it always arrives later on the handler's
            // thread.
            handler.post { cb(CopyResult.ERR, null) }
        }
    }
}
