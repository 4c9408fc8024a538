package com.yy.myuko.core.ui.foundation.widgets

import android.graphics.Bitmap
import coil3.ComponentRegistry
import coil3.Extras
import coil3.ImageLoader
import coil3.decode.DecodeResult
import coil3.decode.Decoder
import coil3.fetch.SourceFetchResult
import coil3.request.Options
import com.github.penfeizhou.animation.loader.ByteBufferLoader
import com.github.penfeizhou.animation.webp.WebPDrawable
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.runInterruptible

/** Animated WebP bytes held in memory for the frame decoder. */
class AnimatedWebPByteBufferLoader(private val bytes: ByteArray) : ByteBufferLoader() {
    override fun getByteBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
}

/** The first frame of an animated WebP did not decode within its time budget. */
class AnimatedWebPFirstFrameTimeoutException(message: String) : IOException(message)

/**
 * How a decoded animated WebP plays: [loopCount] loops (-1 for the file's own), [onFinished] when
 * it ends, and whether a first-frame timeout falls back to a static first frame.
 */
data class AnimatedWebPPlaybackOptions(
    val loopCount: Int = -1,
    val onFinished: (() -> Unit)? = null,
    val staticFallbackOnTimeout: Boolean = true,
)

/** Request extra: decode only the first frame, as a still. */
val animatedWebPStaticFirstFrameKey = Extras.Key(default = false)

/** Request extra: playback options of the animated drawable. */
val animatedWebPPlaybackOptionsKey = Extras.Key(default = AnimatedWebPPlaybackOptions())

/** Request extra: downsample the first frame when the drawable is sampled down. */
val animatedWebPDownsampleFirstFrameKey = Extras.Key(default = false)

private val firstFrameExecutor = Executors.newCachedThreadPool { r -> Thread(r, "awebp-first-frame").apply { isDaemon = true } }

/**
 * An animated WebP drawable that Compose drives: the first frame is decoded up front
 * ([prepareFirstFrame]), playback pauses while its host is hidden.
 */
class AnimatedWebPDrawable(
    loader: AnimatedWebPByteBufferLoader,
    private val firstFrameTimeoutMs: Long = 3_000L,
) : WebPDrawable(loader) {
    @Volatile
    var sampleSize: Int = 1
        private set

    @Volatile
    var firstFrame: Bitmap? = null
        private set

    /** Decodes frame 0; throws [AnimatedWebPFirstFrameTimeoutException] past the budget. */
    fun prepareFirstFrame() {
        val task = firstFrameExecutor.submit<Bitmap?> { frameSeqDecoder.getFrameBitmap(0) }
        firstFrame = try {
            task.get(firstFrameTimeoutMs, TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
            task.cancel(true)
            throw AnimatedWebPFirstFrameTimeoutException("AWebP first frame not decoded in ${firstFrameTimeoutMs}ms")
        } catch (e: ExecutionException) {
            throw (e.cause as? IOException) ?: IOException(e.cause)
        }
    }

    /** The power-of-two sample size that keeps the canvas at least [targetW]x[targetH]; 0 means no limit. */
    fun sampleToTargetSize(targetW: Int, targetH: Int): Int {
        var sample = 1
        val w = intrinsicWidth
        val h = intrinsicHeight
        while ((targetW <= 0 || w / (sample * 2) >= targetW) && (targetH <= 0 || h / (sample * 2) >= targetH) &&
            (targetW > 0 || targetH > 0)
        ) {
            sample *= 2
        }
        sampleSize = sample
        return sample
    }

    fun downsampleFirstFrame(sample: Int) {
        val frame = firstFrame ?: return
        if (sample <= 1) return
        firstFrame = Bitmap.createScaledBitmap(frame, (frame.width / sample).coerceAtLeast(1), (frame.height / sample).coerceAtLeast(1), true)
    }

    /** Pauses while the host is hidden; resumes (or starts) once it shows again. */
    fun onHostVisibilityChanged(visible: Boolean) {
        if (!visible) {
            if (isRunning) pause()
        } else if (isPaused) {
            resume()
        } else if (!isRunning) {
            start()
        }
    }
}

/** RIFF....WEBPVP8X with the animation flag set (byte 20, bit 1). */
fun ByteArray.isAnimatedWebPHeader(): Boolean =
    size >= 21 &&
        this[0] == 'R'.code.toByte() && this[1] == 'I'.code.toByte() && this[2] == 'F'.code.toByte() && this[3] == 'F'.code.toByte() &&
        this[8] == 'W'.code.toByte() && this[9] == 'E'.code.toByte() && this[10] == 'B'.code.toByte() && this[11] == 'P'.code.toByte() &&
        this[12] == 'V'.code.toByte() && this[13] == 'P'.code.toByte() && this[14] == '8'.code.toByte() && this[15] == 'X'.code.toByte() &&
        (this[20].toInt() and 0x02) != 0

/** Coil decoder of animated WebP; still WebP is left to the other decoders. */
class AnimatedWebPDecoder(
    private val source: SourceFetchResult,
    private val options: Options,
) : Decoder {
    override suspend fun decode(): DecodeResult = runInterruptible {
        decodeAnimatedWebPBytes(source.source.source().readByteArray(), options)
    }

    class Factory : Decoder.Factory {
        override fun create(result: SourceFetchResult, options: Options, imageLoader: ImageLoader): Decoder? {
            val source = result.source.source()
            if (!source.request(21)) return null
            if (!source.peek().readByteArray(21).isAnimatedWebPHeader()) return null
            return AnimatedWebPDecoder(result, options)
        }
    }
}

fun ComponentRegistry.Builder.addAnimatedWebPDecoder(): ComponentRegistry.Builder = addPlatformAnimatedWebPDecoder()

/** The platform's own decoders: AVIF and blobcrypt envelopes. */
fun ComponentRegistry.Builder.addPlatformImageDecoders(): ComponentRegistry.Builder =
    add(AvifDecoder.Factory()).add(BlobCryptDecoder.Factory())
