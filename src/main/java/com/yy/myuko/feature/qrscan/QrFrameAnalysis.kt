package com.yy.myuko.feature.qrscan

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.ReaderException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer

/** The use cases bound for one scanner, unbound again on dispose. */
internal class BoundCamera(
    val provider: ProcessCameraProvider,
    val preview: Preview,
    val analysis: ImageAnalysis,
)

/** The guard rails of the scanner: camera failures turn into "unavailable", a bad frame is dropped. */
internal object QrFrameAnalysis {
    /** Runs [obtain]; any failure calls [onUnavailable] and yields null. */
    fun <T> obtainOrReportUnavailable(obtain: () -> T, onUnavailable: () -> Unit): T? =
        try {
            obtain()
        } catch (e: Throwable) {
            onUnavailable()
            null
        }

    fun bindOrReportUnavailable(bind: () -> Unit, onUnavailable: () -> Unit) {
        obtainOrReportUnavailable(bind, onUnavailable)
    }

    /** Analyses one frame; an error goes to [onError], and the frame is always closed. */
    fun analyzeFrame(close: () -> Unit, onError: (Throwable) -> Unit, analyze: () -> Unit) {
        try {
            analyze()
        } catch (e: Exception) {
            onError(e)
        } finally {
            close()
        }
    }
}

/** Decodes a QR code from the luminance (Y) plane of a camera frame; used on one analyzer thread. */
internal class QrFrameReader {
    private val reader = MultiFormatReader().apply {
        setHints(
            mapOf(
                DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
                DecodeHintType.TRY_HARDER to true,
            ),
        )
    }

    fun read(image: ImageProxy): String? {
        val plane = image.planes.firstOrNull() ?: return null
        val buffer = plane.buffer.duplicate().apply { rewind() }
        val bytes = ByteArray(buffer.remaining()).also { buffer.get(it) }
        val width = minOf(image.width, plane.rowStride)
        if (width <= 0 || image.height <= 0 || bytes.size < plane.rowStride * (image.height - 1) + width) return null
        val source = PlanarYUVLuminanceSource(bytes, plane.rowStride, image.height, 0, 0, width, image.height, false)
        return try {
            reader.decodeWithState(BinaryBitmap(HybridBinarizer(source))).text
        } catch (e: ReaderException) {
            null
        } finally {
            reader.reset()
        }
    }
}
