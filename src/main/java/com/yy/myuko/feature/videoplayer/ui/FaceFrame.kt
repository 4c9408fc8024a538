/*
 * The video face (the SurfaceView a player draws into) as SwitchLastFrameCover sees it: finding it
 * in a host, its size, a full-size PixelCopy capture of its picture, and a probe that tells
 * whether its picture changed since the previous probe of the same view.
 */
package com.yy.myuko.feature.videoplayer.ui

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import java.util.WeakHashMap

/** A frozen frame of the old surface and where it sat in its host, in pixels. */
class SwitchCover(
    val bitmap: Bitmap,
    val left: Int,
    val top: Int,
    val width: Int,
    val height: Int,
)

/** Copies the picture of a surface; [onResult] gets null when the copy fails. */
fun interface FaceFrameCapture {
    fun capture(view: SurfaceView, onResult: (Bitmap?) -> Unit)
}

/** Tells whether the picture of a surface changed since it was last probed. */
fun interface FaceFrameProbe {
    fun probe(view: SurfaceView, onResult: (changed: Boolean) -> Unit)
}

/** Size of a view as laid out; [sized] when both sides are positive. */
data class FaceMetrics(val width: Int, val height: Int) {
    val sized: Boolean get() = width > 0 && height > 0
}

fun View.metrics(): FaceMetrics = FaceMetrics(width, height)

object FaceProbe {
    /** The first SurfaceView in [host], depth first, or null. */
    fun findSurfaceView(host: ViewGroup): View? {
        for (i in 0 until host.childCount) {
            val child = host.getChildAt(i)
            if (child is SurfaceView) return child
            if (child is ViewGroup) findSurfaceView(child)?.let { return it }
        }
        return null
    }
}

/** PixelCopy of the surface at [scale] of its size; results arrive on the main looper. */
class PixelCopyFaceFrameCapture(private val scale: Float) : FaceFrameCapture {
    override fun capture(view: SurfaceView, onResult: (Bitmap?) -> Unit) {
        val w = (view.width * scale).toInt()
        val h = (view.height * scale).toInt()
        if (w <= 0 || h <= 0) {
            onResult(null)
            return
        }
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val copied = runCatching {
            PixelCopy.request(view, bitmap, { result ->
                if (result == PixelCopy.SUCCESS) {
                    onResult(bitmap)
                } else {
                    bitmap.recycle()
                    onResult(null)
                }
            }, Handler(Looper.getMainLooper()))
        }
        // A surface without a valid buffer throws instead of calling back.
        if (copied.isFailure) {
            bitmap.recycle()
            onResult(null)
        }
    }

    companion object {
        val full: FaceFrameCapture = PixelCopyFaceFrameCapture(1f)
    }
}

/** Probes with a small PixelCopy sample and compares its pixels with the previous sample of the view. */
object PixelCopyFaceFrameProbe : FaceFrameProbe {
    private const val SAMPLE_SIZE = 16
    private val lastSamples = WeakHashMap<SurfaceView, Int>()

    override fun probe(view: SurfaceView, onResult: (changed: Boolean) -> Unit) {
        if (!view.metrics().sized) {
            onResult(false)
            return
        }
        val bitmap = Bitmap.createBitmap(SAMPLE_SIZE, SAMPLE_SIZE, Bitmap.Config.ARGB_8888)
        val copied = runCatching {
            PixelCopy.request(view, bitmap, { result ->
                if (result != PixelCopy.SUCCESS) {
                    bitmap.recycle()
                    onResult(false)
                    return@request
                }
                val pixels = IntArray(SAMPLE_SIZE * SAMPLE_SIZE)
                bitmap.getPixels(pixels, 0, SAMPLE_SIZE, 0, 0, SAMPLE_SIZE, SAMPLE_SIZE)
                bitmap.recycle()
                val hash = pixels.contentHashCode()
                val previous = synchronized(lastSamples) { lastSamples.put(view, hash) }
                // The first sample of a view counts as changed only once it holds a picture.
                onResult(if (previous == null) pixels.any { it and 0xFFFFFF != 0 } else previous != hash)
            }, Handler(Looper.getMainLooper()))
        }
        if (copied.isFailure) {
            bitmap.recycle()
            onResult(false)
        }
    }
}
