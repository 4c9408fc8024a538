/*
 * An embedded HTTP server that lets a renderer on the LAN pull media through the phone.
 * proxyRemote and proxyLocal store an entry under a fresh random id in a concurrent map and return
 * a URL pointing at this server. The first registration starts the server on an OS-chosen port.
 * Requests under /r/ are forwarded upstream with the stored headers, and the body is streamed
 * back; requests under /l/ are read from a LocalMediaSource. stop shuts the server down, so the
 * next registration starts a new one on a new port. Helpers pick URL extensions, sniff media types
 * from headers or leading bytes, and parse Range values.
 */
package com.yy.myuko.feature.cast.proxy

import com.yy.myuko.feature.cast.castHttpEngine

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.cookies.AcceptAllCookiesStorage
import io.ktor.client.plugins.cookies.HttpCookies
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytesWriter
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ktor.utils.io.copyTo
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking

private val RECOGNIZED_MEDIA_SUFFIXES =
    listOf(".mp4", ".m4v", ".mkv", ".m3u8", ".m3u", ".mp3", ".ts")

/**
 * Returned by serveRemote, before contacting upstream, when the renderer's header names and values
 * together exceed MAX_REQUEST_HEADER_CHARS characters.
 */
internal val requestHeaderFieldsTooLargeStatus = HttpStatusCode(431, "Request Header Fields Too Large")

internal val proxyControlledRequestHeaders = setOf(
    "accept-encoding",
    "connection",
    "content-length",
    "host",
    "keep-alive",
    "proxy-authenticate",
    "proxy-authorization",
    "proxy-connection",
    "range",
    "te",
    "trailer",
    "transfer-encoding",
    "upgrade",
)

internal val crossOriginRequestHeaders = setOf(
    "accept",
    "accept-language",
    "referer",
    "user-agent",
)

internal fun castProxyFailureLog(clientGone: Boolean, reason: String): String {
    val prefix = if (clientGone) "下游已断开" else "上游拉流失败"
    return "$prefix: reason=$reason"
}

/**
 * configure runs last, so callers can override the timeouts, redirect or cookie settings set here.
 */
fun castUpstreamHttpClient(configure: HttpClientConfig<*>.() -> Unit = {}): HttpClient =
    HttpClient(castHttpEngine) {
        // Redirect responses are not followed and reach serveRemote as they are, which relays
        // their status unchanged.
        followRedirects = false
        install(HttpTimeout) {
            connectTimeoutMillis = 10_000
            socketTimeoutMillis = 15_000
        }
        // Cookies set by upstream are kept for the client's lifetime and sent on later requests
        // made through the same client.
        install(HttpCookies) {
            storage = AcceptAllCookiesStorage()
        }
        configure()
    }

fun hasRecognizedMediaSuffix(url: String): Boolean {
    // The query and fragment are dropped before matching, so "a/b.MKV?x=1" is recognized.
    val path = url.substringBefore('?').substringBefore('#')
    return RECOGNIZED_MEDIA_SUFFIXES.any { ext -> path.endsWith(ext, ignoreCase = true) }
}

/** mime → 代理 URL 后缀；未知类型返回 null。 */
fun proxyExtensionFor(mimeType: String): String? =
    when (mimeType.lowercase()) {
        "video/mp4" -> "mp4"
        "video/mp2t" -> "ts"
        "application/vnd.apple.mpegurl", "application/x-mpegurl" -> "m3u8"
        else -> null
    }

/** m3u8 可由 HTTP content-type 或 playlist 正文识别。 */
fun sniffMediaType(contentType: String?, prefix: ByteArray): String? {
    if (contentType?.contains("mpegurl", ignoreCase = true) == true) {
        return "application/vnd.apple.mpegurl"
    }
    // Only the first 64 bytes are decoded, and a leading BOM or whitespace is stripped before
    // looking for the playlist tag.
    val textPrefix = prefix.copyOf(minOf(prefix.size, 64)).decodeToString()
        .trimStart('\uFEFF', ' ', '\t', '\r', '\n')
    if (textPrefix.startsWith("#EXTM3U")) return "application/vnd.apple.mpegurl"
    // The MP4 check needs at least 8 bytes, with "ftyp" as the box type at bytes 4–7.
    if (prefix.size >= 8 && prefix.copyOfRange(4, 8).decodeToString() == "ftyp") return "video/mp4"
    // The first byte must be 0x47, and so must byte 188 when the prefix is long enough to contain
    // it.
    if (prefix.isNotEmpty() && prefix[0] == 0x47.toByte() && (prefix.size <= 188 || prefix[188] == 0x47.toByte())) {
        return "video/mp2t"
    }
    return null
}

/**
 * 本地投屏代理：电视从手机的局域网地址拉流。在线媒体由代理带上原请求头转发上游（电视发不了这些头），
 * 本地媒体由 [LocalMediaSource] 读出；都支持 Range。服务在首次登记媒体时启动，[stop] 关闭。
 */
class CastProxyServer(private val upstreamClient: () -> HttpClient) {
    /**
     * The headers stored at registration are sent on every upstream request for this id.
     */
    private class RemoteEntry(val url: String, val headers: Map<String, String>)

    private val remote = ConcurrentHashMap<String, RemoteEntry>()
    private val local = ConcurrentHashMap<String, LocalMediaSource>()
    /**
     * Guards server and port, so that concurrent baseUrl calls create at most one server.
     */
    private val lock = Any()
    private var server: EmbeddedServer<*, *>? = null
    private var port: Int = 0
    /**
     * Built on the first remote request and shared by every remote entry afterwards.
     */
    private val client: HttpClient by lazy(upstreamClient)

    /** 登记一个在线媒体，返回电视可拉的代理地址；[mimeType] 决定地址后缀。 */
    fun proxyRemote(url: String, headers: Map<String, String>, mimeType: String?): String {
        val id = UUID.randomUUID().toString()
        remote[id] = RemoteEntry(url, headers)
        val ext = mimeType?.let(::proxyExtensionFor) ?: url.substringBefore('?').substringAfterLast('.', "").takeIf { hasRecognizedMediaSuffix(url) } ?: "mp4"
        return "${baseUrl()}/r/$id/media.$ext"
    }

    /** 登记一份本地媒体，返回其入口（[entryPath] 为媒体内的虚拟路径，如文件名或 playlist）。 */
    fun proxyLocal(source: LocalMediaSource, entryPath: String): String {
        val id = UUID.randomUUID().toString()
        local[id] = source
        // entryPath is appended as given, and the /l/ route rejoins its segments with "/", so
        // nested paths such as "seg/1.ts" reach source.open intact.
        return "${baseUrl()}/l/$id/$entryPath"
    }

    /** 清掉登记的媒体（换片或断开时）。 */
    fun clear() {
        // The server keeps running, and URLs handed out earlier now answer 404.
        remote.clear()
        local.clear()
    }

    fun stop() {
        // The server is taken out under the lock but stopped outside it, with a 500 ms grace
        // period and a 1 000 ms timeout, so registration isn't blocked while it shuts down.
        val running = synchronized(lock) { server.also { server = null } }
        running?.stop(500, 1_000)
        clear()
    }

    private fun baseUrl(): String {
        val bound = synchronized(lock) {
            if (server == null) {
                val created = embeddedServer(CIO, port = 0, host = "0.0.0.0") {
                    routing {
                        get("/r/{id}/{name}") { serveRemote(call, call.parameters["id"].orEmpty()) }
                        get("/l/{id}/{path...}") {
                            serveLocal(call, call.parameters["id"].orEmpty(), call.parameters.getAll("path").orEmpty().joinToString("/"))
                        }
                    }
                }
                created.start(wait = false)
                // The real port is only known after start; resolvedConnectors is a suspend call,
                // hence runBlocking while holding the lock.
                port = runBlocking { created.engine.resolvedConnectors().first().port }
                server = created
            }
            port
        }
        // The LAN address is looked up again on every call, while the port stays fixed until stop.
        return "http://${lanAddress()}:$bound"
    }

    private suspend fun serveRemote(call: RoutingCall, id: String) {
        val entry = remote[id] ?: return call.respond(HttpStatusCode.NotFound)
        val requestHeaders = call.request.headers
        // Example: a single 20 000-character Cookie value alone exceeds 16 384 and yields 431.
        if (requestHeaders.entries().sumOf { (k, v) -> k.length + v.sumOf { it.length } } > MAX_REQUEST_HEADER_CHARS) {
            return call.respond(requestHeaderFieldsTooLargeStatus)
        }
        var clientGone = false
        // Any failure, upstream or while streaming, is only logged; nothing is rethrown to the
        // routing layer.
        runCatching {
            client.prepareGet(entry.url) {
                entry.headers.forEach { (k, v) -> header(k, v) }
                // Only the cross-origin headers the renderer sent are passed on, unless the media's
                // own headers already set them; the proxy sets the range itself.
                crossOriginRequestHeaders.forEach { name ->
                    if (entry.headers.keys.none { it.equals(name, ignoreCase = true) }) {
                        requestHeaders[name]?.let { header(name, it) }
                    }
                }
                // The renderer's Range is forwarded verbatim, so upstream decides whether to send
                // a partial response.
                requestHeaders[HttpHeaders.Range]?.let { header(HttpHeaders.Range, it) }
            }.execute { response ->
                response.headers[HttpHeaders.ContentRange]?.let { call.response.header(HttpHeaders.ContentRange, it) }
                // Accept-Ranges falls back to "bytes" when upstream omits it, so the renderer
                // still tries to seek.
                call.response.header(HttpHeaders.AcceptRanges, response.headers[HttpHeaders.AcceptRanges] ?: "bytes")
                // An unparseable Content-Type becomes null instead of failing the response.
                val type = response.headers[HttpHeaders.ContentType]?.let { runCatching { ContentType.parse(it) }.getOrNull() }
                val length = response.headers[HttpHeaders.ContentLength]?.toLongOrNull()
                val body = response.bodyAsChannel()
                call.respondBytesWriter(type, response.status, length) {
                    try {
                        body.copyTo(this)
                    } catch (e: Throwable) {
                        // An exception while copying the body is logged with the
                        // downstream-disconnected prefix rather than the upstream-failure one.
                        clientGone = true
                        throw e
                    }
                }
            }
        }.onFailure { e -> castProxyLogger.w { castProxyFailureLog(clientGone, e::class.simpleName ?: "unknown") } }
    }

    private suspend fun serveLocal(call: RoutingCall, id: String, path: String) {
        val source = local[id] ?: return call.respond(HttpStatusCode.NotFound)
        // An unsupported Range form parses to null, so the source is asked for the whole file.
        val range = call.request.headers[HttpHeaders.Range]?.let(::parseRange)
        val response = source.open(path, range) ?: return call.respond(HttpStatusCode.NotFound)
        call.response.header(HttpHeaders.AcceptRanges, "bytes")
        // The status follows the range the source actually served, not the one requested. For
        // example, start 100 with no end and totalLength 1000 gives "bytes 100-999/1000" and 206.
        val status = response.range?.let { r ->
            val end = r.endInclusive ?: (response.totalLength - 1)
            call.response.header(HttpHeaders.ContentRange, "bytes ${r.start}-$end/${response.totalLength}")
            HttpStatusCode.PartialContent
        } ?: HttpStatusCode.OK
        call.respondBytesWriter(ContentType.parse(response.contentType), status, response.contentLength) {
            response.channel.copyTo(this)
        }
    }

    private companion object {
        const val MAX_REQUEST_HEADER_CHARS = 16 * 1024
    }
}

private val castProxyLogger = com.yy.myuko.core.platform.logger("CastProxy")

/** "bytes=START-[END]"；其它形式（多段、后缀段）不支持，返回 null。 */
internal fun parseRange(value: String): LocalMediaRange? {
    // takeIf confirms that the "bytes=" prefix was present, so "items=0-1" returns null.
    val spec = value.trim().removePrefix("bytes=").takeIf { it != value.trim() } ?: return null
    if (',' in spec) return null
    // A suffix range such as "bytes=-500" has an empty start and returns null.
    val start = spec.substringBefore('-').trim().toLongOrNull() ?: return null
    // "bytes=100-" gives end null, meaning to the end of the file; a non-numeric end such as
    // "100-x" also becomes null.
    val end = spec.substringAfter('-').trim().takeIf { it.isNotEmpty() }?.toLongOrNull()
    return LocalMediaRange(start, end)
}

/** 手机在局域网里的 IPv4 地址（优先非回环的站内地址），找不到时为回环地址。 */
internal fun lanAddress(): String =
    runCatching {
        // Site-local addresses sort first because true sorts above false in descending order. Only
        // IPv4 addresses on interfaces that are up and not loopback are considered, and any
        // exception falls back to loopback.
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .filterIsInstance<Inet4Address>()
            .sortedByDescending { it.isSiteLocalAddress }
            .firstOrNull()?.hostAddress
    }.getOrNull() ?: "127.0.0.1"
