package com.yy.myuko.feature.videoplayer.player

import android.net.Uri
import androidx.compose.runtime.internal.StabilityInferred
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSpec
import com.yy.myuko.feature.mediacrypto.MediaCrypto
import com.yy.myuko.feature.mediacrypto.RandomAccessSource
import kotlinx.io.files.Path
import util.closeQuietly

/**
 * A media3 data source that reads an encrypted file through
 * [MediaCrypto.decryptingRandomAccess]. The URI's path is the ciphertext file's path.
 * [open]/[close] may be called again after a close.
 */
@StabilityInferred(parameters = 0)
@UnstableApi
internal class EncryptedDataSource(
    private val mediaCrypto: MediaCrypto,
) : BaseDataSource(/* isNetwork= */ false) {

    private var uri: Uri? = null
    private var source: RandomAccessSource? = null

    /** Byte offset of the next [read]; advanced by bytes successfully returned. */
    private var position: Long = 0L
    /** Bytes left in the requested range, or LENGTH_UNSET when the range runs to the end. */
    private var bytesRemaining: Long = C.LENGTH_UNSET.toLong()
    private var opened = false

    override fun getUri(): Uri? = uri

    override fun open(dataSpec: DataSpec): Long {
        val dataUri = dataSpec.uri
        // Stored before the path check, so getUri reports it even when open throws.
        uri = dataUri
        val ciphertextPath = dataUri.path?.let { Path(it) }
            ?: throw IllegalArgumentException("EncryptedDataSource: uri has no path: $dataUri")

        // If decryption setup throws, opened stays false and close skips transferEnded, keeping
        // the listener calls paired.
        transferInitializing(dataSpec)
        val opened = mediaCrypto.decryptingRandomAccess(ciphertextPath)
        source = opened
        position = dataSpec.position
        this.opened = true
        transferStarted(dataSpec)

        // A set length is returned as is. Otherwise, e.g. size 1000 at position 400 returns 600;
        // a position past the end returns LENGTH_UNSET.
        bytesRemaining = dataSpec.length
        if (dataSpec.length != C.LENGTH_UNSET.toLong()) return dataSpec.length
        val remaining = opened.size - position
        return if (remaining >= 0L) remaining else C.LENGTH_UNSET.toLong()
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        // A zero-length request returns 0 before any source check.
        if (length == 0) return 0
        val src = source ?: return C.RESULT_END_OF_INPUT
        if (bytesRemaining == 0L) return C.RESULT_END_OF_INPUT
        val toRead = if (bytesRemaining == C.LENGTH_UNSET.toLong()) length
            else minOf(length.toLong(), bytesRemaining).toInt()
        // Reads at an absolute offset, so the source holds no seek state.
        val read = src.read(position, buffer, offset, toRead)
        if (read == -1) return C.RESULT_END_OF_INPUT
        position += read
        if (bytesRemaining != C.LENGTH_UNSET.toLong()) bytesRemaining -= read
        bytesTransferred(read)
        return read
    }

    override fun close() {
        uri = null
        // Close errors are ignored; every field is reset so open can run again.
        source?.closeQuietly()
        source = null
        position = 0L
        bytesRemaining = C.LENGTH_UNSET.toLong()
        if (opened) {
            opened = false
            transferEnded()
        }
    }
}
