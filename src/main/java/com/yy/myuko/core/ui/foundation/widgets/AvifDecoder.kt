/*
 * Decodes AVIF and AVIS images for Coil. The Factory claims a source only when bytes 4–11 read
 * "ftypavif" or "ftypavis". The decoder reads the whole source and passes it to
 * AvifNative.nativeDecode with a target size and fill flag. The native call returns raw pixel
 * bytes and fills a five-int meta array. The bytes are checked against dstW*dstH*4 and then copied
 * into an ARGB_8888 bitmap. A LinkageError from the native library yields null and is logged only
 * once, guarded by nativeUnavailableLogged.
 */
package com.yy.myuko.core.ui.foundation.widgets

import android.graphics.Bitmap
import android.util.Log
import coil3.ImageLoader
import coil3.asImage
import coil3.decode.DecodeResult
import coil3.decode.Decoder
import coil3.fetch.SourceFetchResult
import coil3.request.Options
import coil3.size.Scale
import java.nio.ByteBuffer
import kotlinx.coroutines.runInterruptible
import okio.ByteString.Companion.encodeUtf8

/**
 * 基于 [AvifNative] 的 coil3 AVIF 解码器。
 *
 * - 按 [Options.size] 与 [Scale.FILL] 请求 native 端解码到目标尺寸；
 * - 解码尺寸小于源尺寸或 native 端已缩放时，[DecodeResult.isSampled] 为 true；
 * - native 库不可用或解码失败时返回 null。
 */
class AvifDecoder(
    private val source: SourceFetchResult,
    private val options: Options,
) : Decoder {

    override suspend fun decode(): DecodeResult? = runInterruptible {
        // peek() reads ahead without consuming the buffered source, so the full file bytes are
        // taken and the fetch result's source is left unread.
        val bytes = source.source.source().peek().readByteArray()
        val target = toTargetWH(options.size)
        val scaleFill = options.scale == Scale.FILL
        // meta: dst_w, dst_h, src_w, src_h, scaled
        val meta = IntArray(5)
        // Only LinkageError is caught here, so a missing native library gives null, while other
        // exceptions from nativeDecode propagate to Coil.
        val out = try {
            AvifNative.nativeDecode(bytes, target, scaleFill, meta)
        } catch (e: LinkageError) {
            // native 库不可用：只记一次日志，返回 null。
            if (nativeUnavailableLogged.compareAndSet(false, true)) {
                Log.w("AvifDecode", "avif_native_unavailable err=${e.javaClass.simpleName}: ${e.message}")
            }
            return@runInterruptible null
        }
        val dstW = meta[0]
        val dstH = meta[1]
        val srcW = meta[2]
        val srcH = meta[3]
        val scaled = meta[4] == 1
        Log.d(
            "AvifDecode",
            "src=${srcW}x$srcH dst=${dstW}x$dstH scaled=$scaled ok=${out != null}",
        )
        // A null array or a non-positive output dimension is treated as a failed decode.
        if (out == null || dstW <= 0 || dstH <= 0) return@runInterruptible null
        // Each pixel takes 4 bytes, so a 100x50 result must be exactly 20000 bytes. Long math
        // keeps the product from overflowing Int for very large dimensions.
        if (out.size.toLong() != dstW.toLong() * dstH * 4) return@runInterruptible null
        // Bitmap 尺寸用解码后的 dstW/dstH。
        val bitmap = Bitmap.createBitmap(dstW, dstH, Bitmap.Config.ARGB_8888)
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(out))
        // native 已缩放，或解码尺寸小于源尺寸时视为已采样。
        val isSampled = scaled || (srcW > 0 && srcH > 0 && (dstW < srcW || dstH < srcH))
        DecodeResult(image = bitmap.asImage(), isSampled = isSampled)
    }

    /** 按文件头的 ftyp 品牌判断是否接管解码。 */
    class Factory : Decoder.Factory {
        /**
         * Offset 4 is where the ISO BMFF "ftyp" box type starts, followed by its major brand.
         */
        override fun create(result: SourceFetchResult, options: Options, imageLoader: ImageLoader): Decoder? =
            if (result.source.source().rangeEquals(4, AVIF) ||
                result.source.source().rangeEquals(4, AVIS)
            ) {
                AvifDecoder(result, options)
            } else {
                null
            }

        private companion object {
            val AVIF = "ftypavif".encodeUtf8()
            val AVIS = "ftypavis".encodeUtf8()
        }
    }
}
