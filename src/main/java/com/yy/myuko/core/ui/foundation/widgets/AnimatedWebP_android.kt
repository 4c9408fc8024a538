/*
 * Turns animated WebP bytes into a Coil decode result that is either a playable drawable or a
 * single static bitmap. The four-argument decodeAnimatedWebPBytes reads flags from the request
 * extras and picks the path. The static-first-frame flag decodes frame 0 once and scales it down.
 * Otherwise it builds a drawable and prepares its first frame, falling back to a static frame on
 * timeout when the playback options allow it. It then sets up Compose-driven playback and samples
 * to the target size.
 */
package com.yy.myuko.core.ui.foundation.widgets

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import coil3.ComponentRegistry
import coil3.asImage
import coil3.getExtra
import coil3.decode.DecodeResult
import coil3.request.Options
import coil3.size.Dimension
import com.github.penfeizhou.animation.webp.WebPDrawable
import com.github.penfeizhou.animation.webp.decode.WebPDecoder
import com.yy.myuko.core.platform.logger
import java.io.IOException
import java.util.concurrent.TimeUnit

private val awebpStateLog = logger("AWebP")
internal val awebpLog = logger("AnimatedWebP")

/**
 * Registers the decoder factory on a Coil component registry builder and returns the builder for
 * chaining.
 */
fun ComponentRegistry.Builder.addPlatformAnimatedWebPDecoder(): ComponentRegistry.Builder =
    add(AnimatedWebPDecoder.Factory())
internal fun <T : WebPDrawable> T.configureForComposePlayback(): T = apply {
    // 关闭 autoPlay，播放由 Compose 控制。
    setAutoPlay(false)
}

/**
 * Wires the real drawable and loader into the general overload, which takes both factories as
 * parameters.
 */
internal fun decodeAnimatedWebPBytes(
    bytes: ByteArray,
    options: Options,
): DecodeResult = decodeAnimatedWebPBytes(
    bytes = bytes,
    options = options,
    newDrawable = { AnimatedWebPDrawable(AnimatedWebPByteBufferLoader(it)) },
    freshFirstFrame = ::decodeFirstFrameWithFreshDecoder,
)

// 每次调用都用独立的 WebPDecoder 与加载器实例解码第 0 帧。
internal fun decodeFirstFrameWithFreshDecoder(bytes: ByteArray): Bitmap? =
    WebPDecoder(AnimatedWebPByteBufferLoader(bytes), null).getFrameBitmap(0)

/**
 * 按目标宽高等比缩小 bitmap，使其不超过目标；目标无效或无需缩小时原样返回。
 * 宽或高为 0 的目标维度不参与计算。
 */
internal fun scaleDownToFit(bitmap: Bitmap, targetW: Int, targetH: Int): Bitmap {
    // Example: a 400x200 bitmap with target 100x0 gives hitW 0.25 and no hitH, so the result is
    // 100x50. Target 800x0 gives 2.0 and returns the original.
    val hitW = if (targetW > 0) targetW.toFloat() / bitmap.width else null
    val hitH = if (targetH > 0) targetH.toFloat() / bitmap.height else null
    val hit = listOfNotNull(hitW, hitH).minOrNull() ?: return bitmap
    if (hit >= 1f) return bitmap
    // coerceAtLeast(1) keeps very thin images from producing a zero dimension, which
    // createScaledBitmap rejects.
    val newW = (bitmap.width * hit).toInt().coerceAtLeast(1)
    val newH = (bitmap.height * hit).toInt().coerceAtLeast(1)
    return Bitmap.createScaledBitmap(bitmap, newW, newH, true)
}

/**
 * Used only after a first-frame timeout. If the fallback fails, its error is attached as
 * suppressed and the original timeout is rethrown, so callers always see the timeout.
 */
private fun staticFirstFrameAfterTimeout(
    bytes: ByteArray,
    e: AnimatedWebPFirstFrameTimeoutException,
    freshFirstFrame: (ByteArray) -> Bitmap?,
): DecodeResult {
    val t0 = System.nanoTime()
    val bitmap = try {
        freshFirstFrame(bytes)?.takeIf { it.width > 0 && it.height > 0 }
            ?: throw IOException("AWebP 回落解码没有拿到首帧")
    } catch (fallbackError: Exception) {
        e.addSuppressed(fallbackError)
        awebpLog.w { "event=awebp_first_frame_fallback result=fail error=${fallbackError::class.java.simpleName}" }
        throw e
    }
    val costMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - t0)
    awebpLog.w { "event=awebp_first_frame_fallback result=static ms=$costMs size=${bitmap.width}x${bitmap.height}" }
    // This bitmap is not scaled, so the result reports it as not sampled.
    return DecodeResult(bitmap.asImage(false), false)
}

// 静态首帧路径：单次独立解码第 0 帧，按目标尺寸缩小。
private fun staticFirstFrameOnly(
    bytes: ByteArray,
    options: Options,
    freshFirstFrame: (ByteArray) -> Bitmap?,
): DecodeResult {
    val original = freshFirstFrame(bytes)
        ?.takeIf { it.width > 0 && it.height > 0 }
        ?: throw IOException("AWebP 静态首帧解码失败")
    val scaled = scaleDownToFit(
        bitmap = original,
        targetW = options.size.width.toAnimatedWebPTargetPx(),
        targetH = options.size.height.toAnimatedWebPTargetPx(),
    )
    // createScaledBitmap may return the same instance, so the original is recycled only when a new
    // bitmap was made.
    if (scaled !== original) original.recycle()
    return DecodeResult(scaled.asImage(true), scaled !== original)
}

/**
 * Only pixel dimensions count; any other dimension maps to 0, which scaleDownToFit ignores.
 */
private fun Dimension.toAnimatedWebPTargetPx(): Int = when (this) {
    is Dimension.Pixels -> px
    else -> 0
}

internal fun decodeAnimatedWebPBytes(
    bytes: ByteArray,
    options: Options,
    newDrawable: (ByteArray) -> AnimatedWebPDrawable,
    freshFirstFrame: (ByteArray) -> Bitmap?,
): DecodeResult {
    // The static flag is checked first and skips building a drawable at all.
    if (options.getExtra(animatedWebPStaticFirstFrameKey)) {
        return staticFirstFrameOnly(bytes, options, freshFirstFrame)
    }
    val playbackOptions = options.getExtra(animatedWebPPlaybackOptionsKey)
    val drawable = newDrawable(bytes)
    try {
        drawable.prepareFirstFrame()
    } catch (e: AnimatedWebPFirstFrameTimeoutException) {
        // If fallback is disabled, the timeout propagates and decoding fails.
        if (!playbackOptions.staticFallbackOnTimeout) {
            awebpLog.w { "event=awebp_first_frame_fallback result=skip" }
            throw e
        }
        return staticFirstFrameAfterTimeout(bytes, e, freshFirstFrame)
    }
    // Playback setup happens only after the first frame was prepared successfully.
    drawable.configureForComposePlayback()
    drawable.loopLimit = playbackOptions.loopCount
    playbackOptions.onFinished?.let { callback ->
        drawable.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
            override fun onAnimationEnd(drawable: Drawable) {
                callback()
            }
        })
    }
    // 画布尺寸无效时直接失败
    if (drawable.intrinsicWidth <= 0 || drawable.intrinsicHeight <= 0) {
        throw IllegalStateException("AWebP 无法解析有效的动画画布")
    }

    // 按目标尺寸计算采样倍率
    val size = drawable.sampleToTargetSize(
        options.size.width.toAnimatedWebPTargetPx(),
        options.size.height.toAnimatedWebPTargetPx(),
    )
    // The first frame is downsampled only when sampling applies and the extra asks for it. The
    // result still reports sampling whenever size exceeds 1.
    val shouldDownsampleFirstFrame =
        size > 1 && options.getExtra(animatedWebPDownsampleFirstFrameKey)
    if (shouldDownsampleFirstFrame) {
        drawable.downsampleFirstFrame(size)
    }

    return DecodeResult(drawable.asImage(false), size > 1)
}
