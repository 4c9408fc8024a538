package com.yy.myuko.core.ui.foundation.widgets

import coil3.size.Dimension
import coil3.size.Size
import java.util.concurrent.atomic.AtomicBoolean

/**
 * JNI entry of the native AVIF decoder. Without the library a call throws UnsatisfiedLinkError,
 * which [AvifDecoder] treats as "no AVIF support".
 */
object AvifNative {
    /** Decodes [bytes] to ARGB_8888 at [target] (w, h; 0 = free); fills [meta] with dst_w, dst_h, src_w, src_h, scaled. */
    @JvmStatic
    external fun nativeDecode(bytes: ByteArray, target: IntArray, scaleFill: Boolean, meta: IntArray): ByteArray?
}

/** Set once the missing native library has been logged. */
internal val nativeUnavailableLogged = AtomicBoolean(false)

/** Target width and height in pixels; 0 for a side without a pixel size. */
internal fun toTargetWH(size: Size): IntArray = intArrayOf(size.width.pxOrZero(), size.height.pxOrZero())

private fun Dimension.pxOrZero(): Int = if (this is Dimension.Pixels) px else 0
