/*
 * Lets Coil load blobcrypt images. The factory claims a source only when its first eight bytes
 * form a blobcrypt header. decode reads the whole envelope and uses a cached plaintext when one
 * exists, or else decrypts with BlobCryptKeyring. Animated WebP bytes then go to
 * decodeAnimatedWebPBytes and anything else to BitmapFactory. Plaintext is written to
 * BlobPlaintextCache only after it has decoded.
 */
package com.yy.myuko.core.ui.foundation.widgets

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import coil3.ImageLoader
import coil3.asImage
import coil3.decode.DecodeResult
import coil3.decode.Decoder
import coil3.fetch.SourceFetchResult
import coil3.request.Options
import kotlinx.coroutines.runInterruptible

/**
 * Coil 解码器:识别 blobcrypt 信封,明文缓存命中或解密后,动画 WebP 交给帧解码,
 * 其余按静态位图(必要时降采样)解码。
 */
class BlobCryptDecoder(
    private val source: SourceFetchResult,
    private val options: Options,
) : Decoder {
    class Factory : Decoder.Factory {
        override fun create(
            result: SourceFetchResult,
            options: Options,
            imageLoader: ImageLoader,
        ): Decoder? {
            val source = result.source.source()
            if (!source.request(8)) return null
            // peek reads ahead without consuming bytes, so decode still sees the full envelope
            // from byte 0.
            if (!BlobCrypt.isProtected(source.peek().readByteArray(8))) return null
            return BlobCryptDecoder(result, options)
        }
    }

    class DecodedStill(val bitmap: Bitmap, val sampled: Boolean)

    private fun ByteArray.decodeBitmap(): DecodedStill? {
        /**
         * The bounds-only pass reads width and height without allocating pixels; those sizes set
         * the sample size for the real decode.
         */
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(this, 0, size, bounds)
        val sampleSize = blobCryptStillSampleSize(bounds.outWidth, bounds.outHeight, options)
        val decodeOptions = BitmapFactory.Options().apply {
            inMutable = false
            inSampleSize = sampleSize
        }
        return BitmapFactory
            .decodeByteArray(this, 0, size, decodeOptions)
            ?.let { DecodedStill(it, sampleSize > 1) }
    }

    private fun ByteArray.isAnimatedWebPPlain(): Boolean = size >= 21 && copyOf(21).isAnimatedWebPHeader()

    /**
     * runInterruptible runs the blocking read, decryption and decoding so that cancelling the
     * coroutine interrupts them.
     */
    override suspend fun decode(): DecodeResult? = runInterruptible {
        val cipher = source.source.source().readByteArray()
        if (!BlobCrypt.isProtected(cipher)) return@runInterruptible null
        val context = options.androidContext
        val cipherKey = BlobPlaintextCache.keyFor(cipher)
        BlobPlaintextCache.read(context, cipherKey)?.let { cached ->
            if (cached.isAnimatedWebPPlain()) return@runInterruptible decodeAnimatedWebPBytes(cached, options)
            cached.decodeBitmap()?.let { frame -> return@runInterruptible DecodeResult(frame.bitmap.asImage(), frame.sampled) }
            // A cached file that no longer decodes is deleted, and the image is decrypted again
            // from the envelope.
            BlobPlaintextCache.evict(context, cipherKey)
        }
        // When the keyring has no key for the envelope's keyVersion, decrypt throws out of decode
        // rather than returning null.
        val plain = BlobCrypt.decrypt(cipher) { keyVersion -> BlobCryptKeyring.get(keyVersion) }
            ?: return@runInterruptible null
        if (plain.isAnimatedWebPPlain()) {
            val decoded = decodeAnimatedWebPBytes(plain, options)
            BlobPlaintextCache.write(context, cipherKey, plain)
            return@runInterruptible decoded
        }
        val frame = plain.decodeBitmap() ?: return@runInterruptible null
        BlobPlaintextCache.write(context, cipherKey, plain)
        DecodeResult(frame.bitmap.asImage(), frame.sampled)
    }
}

/**
 * The largest power-of-two sample size that keeps a [width]x[height] still at least as large as
 * the request's pixel size; 1 when the request has no pixel size or the bounds are unknown.
 */
internal fun blobCryptStillSampleSize(width: Int, height: Int, options: Options): Int {
    val target = toTargetWH(options.size)
    if (width <= 0 || height <= 0 || (target[0] <= 0 && target[1] <= 0)) return 1
    var sample = 1
    while ((target[0] <= 0 || width / (sample * 2) >= target[0]) && (target[1] <= 0 || height / (sample * 2) >= target[1])) {
        sample *= 2
    }
    return sample
}

/** The app's Android context; coil's JVM [Options.context] is not one. */
private val Options.androidContext: android.content.Context
    get() = org.koin.mp.KoinPlatform.getKoin().get()
