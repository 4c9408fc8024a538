/*
 * Builds the diagnostic log text for slow-IP-avoiding DNS resolution and connection reuse. One
 * note lists the resolved, slow and reordered IPs. The other reports the peer IP and whether it
 * fell back into the slow set.
 */
@file:OptIn(markerClass = [UnstableApi::class])

package com.yy.myuko.feature.videoplayer.player

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import co.touchlab.kermit.Logger
import com.yy.myuko.core.platform.logger
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response

internal val slowPeerLog: Logger = logger("SlowPeerDns")

/** 避慢IP解析的诊断日志：解析出的 IP、慢名单与排序后的首选 IP。 */
internal fun slowPeerDnsNote(host: String, resolved: List<String>, slow: Set<String>, ordered: List<String>): String {
    // With fewer than two addresses there is nothing to reorder, so only that fact is noted.
    val detail = if (resolved.size < 2) {
        "只有一个IP无可换"
    } else {
        "排序后=$ordered 首选=${ordered.firstOrNull() ?: "-"}"
    }
    // The slow set is sorted so equal sets always print identically.
    return "避慢IP解析 host=$host 解析${resolved.size}个=$resolved 慢=${slow.sorted()} $detail"
}

/**
 * 避慢IP续连的诊断日志：带 peer_ip、连接是否 reused、协议、是否落回慢名单中的 IP 以及连接池信息。
 */
internal fun slowPeerConnectionNote(host: String, peerIp: String?, reused: Boolean, protocol: String, slow: Set<String>, pool: String): String =
    "避慢IP续连 host=$host peer_ip=${peerIp ?: "-"} reused=$reused protocol=$protocol 落回慢IP=${peerIp != null && peerIp in slow} pool=$pool"

/**
 * HTTP for playback over OkHttp: every request carries [headers], slow peers of a host are
 * resolved last ([SlowPeerDns]) and get their own connection pool ([SlowPeerPool]), and a body
 * read below the minimum rate fails ([ReadRateInterceptor]). [cancel] ends the request running on
 * a thread.
 */
@OptIn(UnstableApi::class)
internal class GarlenexHttpDataSourceFactory(
    private val headers: Map<String, String>,
) : DataSource.Factory {
    private val calls = ConcurrentHashMap<Thread, Call>()

    override fun createDataSource(): HttpDataSource = Source()

    /** Cancels the request that [thread] is running, if any. */
    fun cancel(thread: Thread?) {
        thread?.let { calls[it]?.cancel() }
    }

    private inner class Source : BaseDataSource(true), HttpDataSource {
        private val requestProperties = HashMap<String, String>()
        private var dataSpec: DataSpec? = null
        private var response: Response? = null
        private var input: InputStream? = null
        private var remaining = C.LENGTH_UNSET.toLong()

        override fun setRequestProperty(name: String, value: String) {
            requestProperties[name] = value
        }

        override fun clearRequestProperty(name: String) {
            requestProperties.remove(name)
        }

        override fun clearAllRequestProperties() = requestProperties.clear()

        override fun getResponseCode(): Int = response?.code ?: -1

        override fun getResponseHeaders(): Map<String, List<String>> = response?.headers?.toMultimap().orEmpty()

        override fun getUri(): Uri? = response?.request?.url?.toString()?.let(Uri::parse) ?: dataSpec?.uri

        override fun open(dataSpec: DataSpec): Long {
            this.dataSpec = dataSpec
            transferInitializing(dataSpec)
            val url = dataSpec.uri.toString()
            val builder = Request.Builder().url(url)
            (headers + dataSpec.httpRequestHeaders + requestProperties).forEach { (k, v) -> builder.header(k, v) }
            if (dataSpec.position != 0L || dataSpec.length != C.LENGTH_UNSET.toLong()) {
                val end = if (dataSpec.length != C.LENGTH_UNSET.toLong()) (dataSpec.position + dataSpec.length - 1).toString() else ""
                builder.header("Range", "bytes=${dataSpec.position}-$end")
            }
            val host = dataSpec.uri.host.orEmpty()
            val call = pool.clientFor(host, false).newCall(builder.build())
            val thread = Thread.currentThread()
            calls[thread] = call
            val opened = try {
                call.execute()
            } catch (e: IOException) {
                calls.remove(thread, call)
                throw HttpDataSource.HttpDataSourceException(e, dataSpec, HttpDataSource.HttpDataSourceException.TYPE_OPEN)
            }
            response = opened
            if (!opened.isSuccessful) {
                val body = runCatching { opened.body?.bytes() }.getOrNull() ?: ByteArray(0)
                val headerFields = opened.headers.toMultimap()
                opened.close()
                response = null
                calls.remove(thread, call)
                throw HttpDataSource.InvalidResponseCodeException(opened.code, opened.message, null, headerFields, dataSpec, body)
            }
            val body = opened.body
            input = body?.byteStream()
            val length = body?.contentLength() ?: -1L
            // A server that ignores the range answers 200 from the start: skip up to the position.
            if (opened.code == 200 && dataSpec.position > 0L) input?.skipNBytes(dataSpec.position)
            remaining = when {
                dataSpec.length != C.LENGTH_UNSET.toLong() -> dataSpec.length
                length >= 0L -> if (opened.code == 200) length - dataSpec.position else length
                else -> C.LENGTH_UNSET.toLong()
            }
            transferStarted(dataSpec)
            return remaining
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            if (length == 0) return 0
            if (remaining == 0L) return C.RESULT_END_OF_INPUT
            val toRead = if (remaining == C.LENGTH_UNSET.toLong()) length else minOf(length.toLong(), remaining).toInt()
            val read = try {
                input?.read(buffer, offset, toRead) ?: -1
            } catch (e: IOException) {
                throw HttpDataSource.HttpDataSourceException(e, dataSpec, HttpDataSource.HttpDataSourceException.TYPE_READ)
            }
            if (read < 0) return C.RESULT_END_OF_INPUT
            if (remaining != C.LENGTH_UNSET.toLong()) remaining -= read
            bytesTransferred(read)
            return read
        }

        override fun close() {
            val wasOpen = response != null
            calls.remove(Thread.currentThread())
            runCatching { input?.close() }
            runCatching { response?.close() }
            input = null
            response = null
            if (wasOpen) transferEnded()
        }
    }

    companion object {
        private val main: OkHttpClient = OkHttpClient.Builder()
            .dns(SlowPeerDns(Dns.SYSTEM))
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .addNetworkInterceptor(ReadRateInterceptor())
            .build()
        private val pool = SlowPeerPool(main, main.newBuilder().protocols(listOf(Protocol.HTTP_1_1)).build())

        private val trickleWatched: MutableSet<Thread> = ConcurrentHashMap.newKeySet()

        /** Reads on [thread] are watched by the trickle guard, which judges their rate itself. */
        fun isTrickleWatched(thread: Thread): Boolean = thread in trickleWatched

        fun watchTrickle(thread: Thread, watched: Boolean) {
            if (watched) trickleWatched.add(thread) else trickleWatched.remove(thread)
        }
    }
}
