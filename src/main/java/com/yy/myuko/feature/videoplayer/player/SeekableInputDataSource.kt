/*
 * Adapts a SeekableInput to a Media3 DataSource. open seeks the input to the requested position
 * and works out how many bytes may be returned. read then counts that number down until the input
 * ends.
 */
package com.yy.myuko.feature.videoplayer.player

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import org.openani.mediamp.source.SeekableInput
import org.openani.mediamp.source.SeekableInputMediaData

/** Reads [data] from its opened [input], seeking to each request's position. */
@androidx.annotation.OptIn(androidx.media3.common.util.UnstableApi::class)
internal class SeekableInputDataSource(
    private val data: SeekableInputMediaData,
    private val input: SeekableInput,
) : DataSource {
    private var uri: Uri? = null
    private var remaining = C.LENGTH_UNSET.toLong()

    override fun addTransferListener(transferListener: TransferListener) {}

    override fun open(dataSpec: DataSpec): Long {
        // A spec without a URI falls back to the media data's own URI.
        uri = dataSpec.uri ?: Uri.parse(data.uri)
        input.seekTo(dataSpec.position)
        val size = input.size
        // The spec's explicit length wins; otherwise the count is the size minus the position, so
        // a size of 1000 opened at 400 gives 600. An unknown size leaves the count unset, and
        // reads run until the input ends.
        remaining = when {
            dataSpec.length != C.LENGTH_UNSET.toLong() -> dataSpec.length
            size >= 0L -> size - dataSpec.position
            else -> C.LENGTH_UNSET.toLong()
        }
        return remaining
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (remaining == 0L) return C.RESULT_END_OF_INPUT
        // With a known count, a read never asks for more than remains, so a bounded spec stops at
        // its length.
        val toRead = if (remaining == C.LENGTH_UNSET.toLong()) length else minOf(length.toLong(), remaining).toInt()
        val read = input.read(buffer, offset, toRead)
        if (read < 0) return C.RESULT_END_OF_INPUT
        if (remaining != C.LENGTH_UNSET.toLong()) remaining -= read
        return read
    }

    override fun getUri(): Uri? = uri

    /**
     * Only the URI is cleared; the input is not closed here.
     */
    override fun close() {
        uri = null
    }
}
