@file:OptIn(markerClass = [UnstableApi::class])

package com.yy.myuko.feature.videoplayer.player

import android.net.Uri
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener

/**
 * Virtual URI of an encrypted local file: the kernel sees `zqvirtual://<hls|file>/<encoded uri>`,
 * so it never opens the file itself; [VirtualUriMappingDataSource] maps the URI back onto the
 * decrypting source. The kind keeps an HLS playlist recognisable as one.
 */
internal object GarlenexVirtualUri {
    private const val SCHEME_PREFIX = "zqvirtual://"

    fun wrap(uri: String, isHls: Boolean): String {
        val kind = if (isHls) "hls" else "file"
        return "$SCHEME_PREFIX$kind/${java.net.URLEncoder.encode(uri, "UTF-8")}"
    }

    fun isVirtual(uri: String): Boolean =
        uri.regionMatches(0, SCHEME_PREFIX, 0, SCHEME_PREFIX.length, ignoreCase = true)

    /** The wrapped URI; null when [uri] is not virtual or does not decode. */
    fun unwrap(uri: String): String? {
        if (!isVirtual(uri)) return null
        val rest = uri.substring(SCHEME_PREFIX.length).substringAfter('/', "")
        return runCatching { java.net.URLDecoder.decode(rest, "UTF-8") }.getOrNull()?.takeIf { it.isNotBlank() }
    }
}

/** Opens a virtual URI of [GarlenexVirtualUri] on the file it wraps; other URIs pass unchanged. */
internal class VirtualUriMappingDataSource(private val upstream: DataSource) : DataSource {
    private var virtualUri: Uri? = null

    override fun addTransferListener(transferListener: TransferListener) = upstream.addTransferListener(transferListener)

    override fun open(dataSpec: DataSpec): Long {
        val real = GarlenexVirtualUri.unwrap(dataSpec.uri.toString())
        virtualUri = if (real != null) dataSpec.uri else null
        val spec = if (real != null) dataSpec.buildUpon().setUri(Uri.parse(real)).build() else dataSpec
        return upstream.open(spec)
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int = upstream.read(buffer, offset, length)

    override fun getUri(): Uri? = virtualUri ?: upstream.uri

    override fun getResponseHeaders(): Map<String, List<String>> = upstream.responseHeaders

    override fun close() {
        virtualUri = null
        upstream.close()
    }
}
