/*
 * Serves one local file, decrypted through MediaCrypto when that is set, as a LocalMediaResponse
 * with byte-range support. All sizes and offsets are plaintext positions. The body is a buffered
 * LocalMediaRawSource bounded to the range length, and it opens its reader at the range start only
 * when first read.
 */
package com.yy.myuko.shared.data.cast

import com.yy.myuko.feature.cast.proxy.LocalMediaRange
import com.yy.myuko.feature.cast.proxy.LocalMediaResponse
import com.yy.myuko.feature.mediacrypto.MediaCrypto
import io.ktor.utils.io.ByteReadChannel
import kotlin.math.min
import kotlinx.io.buffered
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem

internal data class LocalMediaResource(
    val path: Path,
    val mediaCrypto: MediaCrypto?,
    val contentType: String,
) {
    /**
     * Null for a missing path or a non-regular file; for encrypted media the plaintext size comes
     * from a decrypting view that use closes afterwards.
     */
    private fun plaintextSizeOrNull(): Long? {
        val metadata = SystemFileSystem.metadataOrNull(path) ?: return null
        if (!metadata.isRegularFile) return null
        val crypto = mediaCrypto ?: return metadata.size
        return crypto.decryptingRandomAccess(path).use { it.size }
    }

    fun openResponse(range: LocalMediaRange?): LocalMediaResponse? {
        val totalLength = plaintextSizeOrNull() ?: return null
        // An empty file can answer only an unranged request; any range on it is unsatisfiable.
        if (totalLength == 0L) {
            if (range != null) return null
            return LocalMediaResponse(
                channel = ByteReadChannel.Empty,
                contentType = contentType,
                contentLength = 0L,
                totalLength = 0L,
            )
        }

        val start = range?.start ?: 0L
        if (start >= totalLength) return null
        // With totalLength 1000 and range 900..1999, the end clamps to 999 and 100 bytes are sent;
        // with no range it is 0..999 and responseRange stays null.
        val requestedEndInclusive = range?.endInclusive ?: (totalLength - 1L)
        val endInclusive = min(requestedEndInclusive, totalLength - 1L)
        val bytesToRead = endInclusive - start + 1L
        val responseRange = range?.let { LocalMediaRange(start, endInclusive) }

        return LocalMediaResponse(
            channel = ByteReadChannel(
                LocalMediaRawSource(
                    openReader = { openReader(start) },
                    remaining = bytesToRead,
                ).buffered(),
            ),
            contentType = contentType,
            contentLength = bytesToRead,
            totalLength = totalLength,
            range = responseRange,
        )
    }

    /**
     * Encrypted media seeks in plaintext through the decrypting view; plain files start at the
     * byte offset directly.
     */
    private fun openReader(start: Long): LocalMediaReader {
        return mediaCrypto?.let { crypto ->
            EncryptedLocalMediaReader(
                source = crypto.decryptingRandomAccess(path),
                position = start,
            )
        } ?: PlainLocalMediaReader(
            path = path,
            start = start,
        )
    }
}
