/*
 * Sends the app's HTTP requests. URLs whose host matches the resolved gateway host go through
 * MmtlsTransport first, and everything else uses a direct HTTPS connection. The mmTLS path also
 * falls back to HTTPS when it throws, returns null, or returns a reply envelope that cannot be
 * decoded. request adds a JSON content type, checks whether a signed body forces HTTPS, and starts
 * a one-time background key fetch. Gateway replies are decoded either as a JSON envelope, read by
 * a small byte-level field scanner, or as a binary header format. Shared state is the gateway host
 * cache with its timestamp and the keyKicked flag, and invalidateGatewayCache resets all three.
 */
package com.garlenex.player.net

import android.os.Looper
import android.util.Log
import com.garlenex.player.config.ConfigManager
import java.net.HttpURLConnection
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 朱雀 API 请求入口：网关主机优先走 mmTLS，失败时降级 HTTPS。
 */
object GarlenexApi {

    /**
     * Set by the first caller that starts the key fetch thread, and never cleared by a failed
     * fetch. Only invalidateGatewayCache clears it, so there is at most one fetch per reset.
     */
    private val keyKicked = AtomicBoolean(false)
    /**
     * Last non-blank resolved gateway host, where empty means nothing is cached. It is read
     * together with cachedAtMs for the 60-second freshness check.
     */
    @Volatile private var cachedGateway: String = ""
    @Volatile private var cachedAtMs: Long = 0L

    /**
     * body is a ByteArray, so equals and hashCode are overridden to compare the array contents
     * rather than array identity.
     */
    data class Response(
        val status: Int,
        val body: ByteArray,
        /** mmTLS 通路使用的档位；HTTPS 降级时为 null。 */
        val tier: MmtlsTransport.Tier?,
    ) {
        /**
         * Only 2xx counts as ok, so a 304 or a redirect makes getText return null.
         */
        val ok: Boolean get() = status in 200..299
        fun text(): String = String(body, Charsets.UTF_8)

        override fun equals(other: Any?): Boolean =
            other is Response && status == other.status && tier == other.tier &&
                body.contentEquals(other.body)

        override fun hashCode(): Int =
            31 * (31 * status + body.contentHashCode()) + (tier?.hashCode() ?: 0)
    }

    /**
     * 全站唯一请求入口。网关主机的请求先走 mmTLS，失败或回包信封解不开时降级 HTTPS。
     * 带 body 签名(x-signature)且密钥通道不支持原样 body 时直接走 HTTPS。
     *
     * @return null 表示 HTTPS 也没走通
     */
    fun request(
        url: String,
        method: String = "GET",
        headers: Map<String, String> = emptyMap(),
        body: String? = null,
    ): Response? {
        // Computed once here so that both transports send exactly the same headers.
        val h = withJsonContentType(headers, body)
        // A body combined with an x-signature header in any letter case skips mmTLS entirely when
        // provisioning cannot carry the raw body, even for the gateway host.
        val httpsOnly = carriesBodySignature(h, body) && !MmtlsKeyProvisioning.supportsRawBody()
        if (isGatewayHost(url) && !httpsOnly) {
            // 密钥未就绪时在后台线程拉取, 不阻塞调用线程
            ensureKeyProvisioned()
            val raw = try {
                MmtlsTransport.httpRequest(originOf(url), method, pathOf(url), h, body)
            } catch (t: Throwable) {
                Log.w(TAG, "mmTLS 请求异常, 本次降级 HTTPS: ${t.message}")
                null
            }
            if (raw != null) {
                // 回包信封解不开也降级 HTTPS
                return decodeEnvelope(raw, MmtlsTransport.lastUsedTier) ?: run {
                    Log.w(TAG, "mmTLS 响应信封解不开(${raw.size}B), 本次降级 HTTPS")
                    httpsRequest(url, method, h, body)
                }
            }
        }
        // Reached for non-gateway hosts, for signed bodies forced onto HTTPS, and when the
        // transport threw or returned null.
        return httpsRequest(url, method, h, body)
    }

    /**
     * GET 并返回 2xx 响应的文本，否则 null。
     */
    fun getText(url: String, headers: Map<String, String> = emptyMap()): String? =
        request(url, headers = headers)?.takeIf { it.ok }?.text()

    /** 带 body 且调用方已写 `x-signature` 头的请求。 */
    internal fun carriesBodySignature(headers: Map<String, String>, body: String?): Boolean =
        body != null && headers.keys.any { it.equals("x-signature", ignoreCase = true) }

    /** 密钥非运行期 pin 时, 后台线程拉取一次业务通道密钥; [keyKicked] 只屏蔽重复拉取。 */
    private fun ensureKeyProvisioned() {
        if (MmtlsNative.pinsAreRuntime()) return
        // compareAndSet guarantees that only one caller starts the thread.
        if (!keyKicked.compareAndSet(false, true)) return
        // Runs as a daemon thread, and runCatching swallows any failure. The flag stays set
        // afterwards, so no retry happens until invalidateGatewayCache.
        Thread {
            runCatching { MmtlsKeyProvisioning.refresh() }
        }.apply { isDaemon = true; name = "zq-mmtls-key-lazy"; start() }
    }

    /** 网关主机: 非主线程时优先取 ServiceAddressing 的 maoplayer 端点, 否则用配置里的 mmtlsHost。
     *  结果缓存 60 s。*/
    internal fun gatewayHost(): String {
        val now = System.currentTimeMillis()
        // Example: a host cached at 1000 ms is still served at 60999 ms and re-resolved at 61000
        // ms.
        cachedGateway.takeIf { it.isNotBlank() && now - cachedAtMs < 60_000 }?.let { return it }
        // On the main thread ServiceAddressing is never consulted, and only the configured host is
        // used.
        val resolved = if (Looper.myLooper() == Looper.getMainLooper()) ""
            else MmtlsTransport.hostOnly(ServiceAddressing.endpoint("maoplayer", ""))
        val host = resolved.ifBlank { MmtlsTransport.hostOnly(ConfigManager.config.mmtlsHost) }
        // Blank results are never cached, so an earlier good host and its timestamp survive.
        if (host.isNotBlank()) {
            cachedGateway = host; cachedAtMs = now
        }
        // When both sources are blank, the old cached host is returned even if it has expired.
        return host.ifBlank { cachedGateway }
    }

    /** 丢弃缓存的网关主机, 并允许重新拉取密钥。*/
    fun invalidateGatewayCache() {
        // Clearing the timestamp forces the next gatewayHost call to resolve again. Clearing
        // keyKicked lets the next gateway request start another key fetch.
        cachedGateway = ""; cachedAtMs = 0L; keyKicked.set(false)
    }

    internal fun isGatewayHost(url: String): Boolean {
        val g = gatewayHost()
        // With no gateway host resolved, nothing is routed through mmTLS.
        if (g.isBlank()) return false
        val host = MmtlsTransport.hostOnly(url)
        return host.isNotBlank() && host.equals(g, ignoreCase = true)
    }

    /** 有 body 且未设 Content-Type 时补 application/json。 */
    internal fun withJsonContentType(headers: Map<String, String>, body: String?): Map<String, String> {
        if (body == null) return headers
        if (headers.keys.any { it.equals("Content-Type", ignoreCase = true) }) return headers
        return headers + ("Content-Type" to "application/json")
    }

    /**
     * 解网关回包。JSON 信封 {"status":N,"data":<原样片段>}，或二进制
     * [status u32be][len u32be][len 字节前段][data]。
     * 解不出有效 status 返回 null。
     */
    internal fun decodeEnvelope(raw: ByteArray, tier: MmtlsTransport.Tier?): Response? {
        if (raw.isEmpty()) return null
        // Only a first byte of '{' selects the JSON form, so a reply with leading whitespace is
        // treated as binary.
        if (raw[0].toInt() == '{'.code) {
            // data 片段原样作为 body 交给上层; 缺失或为 "null" 时视为空 body
            val status = extractInt(raw, "status") ?: return null
            val data = extractRawValue(raw, "data")
            val body = when {
                data == null -> ByteArray(0)
                data.contentEquals("null".toByteArray()) -> ByteArray(0)
                else -> data
            }
            return Response(status, body, tier)
        }
        // 二进制格式: status 不在 100..599 或长度对不上 → null
        if (raw.size < 8) return null
        val status = be32(raw, 0)
        val skipLen = be32(raw, 4)
        // be32 returns a signed Int, so a length with its top bit set shows up here as negative
        // and is rejected.
        if (status !in 100..599 || skipLen < 0 || 8 + skipLen > raw.size) return null
        return Response(status, raw.copyOfRange(8 + skipLen, raw.size), tier)
    }

    /**
     * Reads four bytes big-endian, masking each with 0xFF to stop sign extension. The caller must
     * ensure that i+3 is in range.
     */
    private fun be32(buf: ByteArray, i: Int): Int =
        ((buf[i].toInt() and 0xFF) shl 24) or
            ((buf[i + 1].toInt() and 0xFF) shl 16) or
            ((buf[i + 2].toInt() and 0xFF) shl 8) or
            (buf[i + 3].toInt() and 0xFF)

    /** 直接走 HTTPS 的请求; 失败返回 null。 */
    private fun httpsRequest(
        url: String,
        method: String,
        headers: Map<String, String>,
        body: String?,
    ): Response? {
        var conn: HttpURLConnection? = null
        return try {
            conn = SecureNetworkClient.openConnection(url).apply {
                requestMethod = method
                // Connect timeout is 10 s and read timeout is 15 s.
                connectTimeout = 10_000
                readTimeout = 15_000
                headers.forEach { (k, v) -> setRequestProperty(k, v) }
                if (body != null) {
                    doOutput = true
                    outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
            }
            // Reading responseCode is what actually sends the request.
            val code = conn.responseCode
            // Non-2xx replies still produce a Response, and a null error stream becomes an empty
            // body. null is returned only when an exception occurs.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val bytes = stream?.use { it.readBytes() } ?: ByteArray(0)
            Response(status = code, body = bytes, tier = null)
        } catch (t: Exception) {
            Log.w(TAG, "HTTPS 也没走通 $url: ${t.message}")
            null
        } finally {
            // Runs on both success and failure.
            conn?.disconnect()
        }
    }

    internal fun originOf(url: String): String {
        val sep = url.indexOf("://")
        // Without a scheme, everything before the first slash is taken, so "host/p" gives "host".
        if (sep < 0) return url.substringBefore('/')
        return url.substring(0, sep + 3) + url.substring(sep + 3).substringBefore('/')
    }

    internal fun pathOf(url: String): String {
        val afterScheme = url.substringAfter("://", url)
        val slash = afterScheme.indexOf('/')
        return if (slash < 0) "/" else afterScheme.substring(slash)
    }

    // ────── 解析回包用的最小 JSON 字段拾取 ──────

    internal fun extractInt(json: ByteArray, key: String): Int? =
        extractRawValue(json, key)?.toString(Charsets.UTF_8)
            ?.trim()?.toIntOrNull()

    /** 顶层 {"key": value} 的 value 原始字节(顶层界定) */
    internal fun extractRawValue(json: ByteArray, key: String): ByteArray? {
        // Walks the bytes while tracking bracket depth. Strings are skipped whole, so braces
        // inside them are not counted. A key matches only at depth 1, which means a member of the
        // outermost object.
        val keyBytes = key.toByteArray(Charsets.UTF_8)
        var i = 0
        var depth = 0
        while (i < json.size) {
            val c = json[i].toInt().toChar()
            when {
                c == '"' -> {
                    // An unterminated string aborts the search with null.
                    val end = skipString(json, i) ?: return null
                    if (depth == 1) {
                        var j = skipWs(json, end)
                        // end-i-2 = key 内容长度: 先比长度筛掉非命中,
                        // 再由 regionEquals 确认同长字符串是不是真目标。
                        if (j < json.size && json[j].toInt() == ':'.code &&
                            end - i - 2 == keyBytes.size &&
                            regionEquals(json, i + 1, keyBytes)
                        ) {
                            j = skipWs(json, j + 1)
                            val vEnd = valueEnd(json, j) ?: return null
                            // For scalars the slice can keep trailing whitespace, so for
                            // {"status": 200 } it is "200 ", which extractInt trims.
                            return json.copyOfRange(j, vEnd)
                        }
                    }
                    // continue skips the i++ below because end already points past the closing
                    // quote.
                    i = end
                    continue
                }
                c == '{' || c == '[' -> depth++
                c == '}' || c == ']' -> depth--
            }
            i++
        }
        return null
    }

    /** 顶层 "key" 的字符串值(去引号并还原 \/ \" \\ 转义); 非字符串返回 null */
    internal fun extractString(json: ByteArray, key: String): String? {
        val raw = extractRawValue(json, key) ?: return null
        // Returns null when the value is not a string, for example a number or an object.
        if (raw.size < 2 || raw[0].toInt() != 0x22) return null
        // Drops the surrounding quotes before the escapes are replaced.
        return String(raw, 1, raw.size - 2, Charsets.UTF_8)
            .replace("\\/", "/")
            .replace("\\\"", "\"")
            .replace("\\\\", "\\")
    }

    private fun regionEquals(buf: ByteArray, from: Int, key: ByteArray): Boolean {
        for (k in key.indices) if (buf[from + k] != key[k]) return false
        return true
    }

    /** 跳过以 `"` 开头的字符串，返回结束引号之后的下标 */
    private fun skipString(json: ByteArray, i: Int): Int? {
        // Returns the index just after the closing quote, or null if the input ends first.
        var j = i + 1
        while (j < json.size) {
            when (json[j].toInt()) {
                0x5C -> j += 2  // 反斜杠 + 被转义字节：整体跳过，\" 不会被当作串结束
                0x22 -> return j + 1
                else -> j++
            }
        }
        return null
    }

    private fun skipWs(json: ByteArray, i: Int): Int {
        var j = i
        while (j < json.size) {
            when (json[j].toInt()) {
                ' '.code, '\n'.code, '\r'.code, '\t'.code -> j++
                else -> return j
            }
        }
        // Returns json.size when only whitespace remains.
        return j
    }

    /** 返回下标 start 处的值原始字节的结束下标(结束引号之后 / 容器结束之后 / 标量结束处) */
    private fun valueEnd(json: ByteArray, start: Int): Int? {
        if (start >= json.size) return null
        return when (json[start].toInt()) {
            0x22 -> skipString(json, start)
            '{'.code, '['.code -> {
                // depth starts at 0 and the first byte raises it to 1. The method returns the
                // index after the bracket that brings it back to 0, or null if the input is cut
                // short.
                var depth = 0
                var j = start
                while (j < json.size) {
                    val c = json[j].toInt()
                    when {
                        c == 0x22 -> {
                            j = skipString(json, j) ?: return null
                            continue
                        }
                        c == '{'.code || c == '['.code -> depth++
                        c == '}'.code || c == ']'.code -> {
                            depth--
                            if (depth == 0) return j + 1
                        }
                    }
                    j++
                }
                null
            }
            else -> {
                // A scalar ends at the first ',', '}' or ']', or at the end of the input when none
                // follows.
                var j = start
                while (j < json.size) {
                    when (json[j].toInt()) {
                        ','.code, '}'.code, ']'.code -> return j
                        else -> j++
                    }
                }
                j
            }
        }
    }

    /** 顶层 {"key":["a","b",...]} 的字符串数组是否含 value */
    internal fun jsonArrayHas(json: ByteArray, key: String, value: String): Boolean {
        val raw = extractRawValue(json, key)?.toString(Charsets.UTF_8)?.trim() ?: return false
        if (!raw.startsWith("[")) return false
        // Each comma-separated piece is stripped of brackets and spaces and then compared with the
        // quoted value. Example: ["a", "b"] with value b yields the piece "\"b\"", which matches.
        return raw.split(',').any { it.trim().trim('[', ']').trim() == "\"$value\"" }
    }

    private const val TAG = "[zhuque][api]"
}
