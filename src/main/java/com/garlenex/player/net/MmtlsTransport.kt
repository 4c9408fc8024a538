/*
 * Sends one HTTP request through the native mmTLS library and returns the gateway's raw reply
 * bytes. After each call it records the handshake tier that the native side reports, mapped by
 * ordinal onto Tier. hostOnly cuts a URL down to its host.
 */
package com.garlenex.player.net

/**
 * mmTLS 通路：经原生 mmTLS 库向网关发 HTTP 请求。库没加载时不发请求（返回 null，调用方降级 HTTPS）。
 */
object MmtlsTransport {
    /** 一次请求实际走的握手档位。 */
    enum class Tier { FULL_HANDSHAKE, PSK_RESUME, EARLY_DATA }

    /** 最近一次请求所用的档位；没走通时为 null。 */
    @Volatile var lastUsedTier: Tier? = null
        private set

    /**
     * 发一次请求，返回网关回包的原始字节（由 [GarlenexApi.decodeEnvelope] 解）。
     * 库没加载返回 null。
     */
    fun httpRequest(
        origin: String,
        method: String,
        path: String,
        headers: Map<String, String> = emptyMap(),
        body: String? = null,
    ): ByteArray? {
        if (!MmtlsNative.ensureLoaded()) return null
        val flat = headers.flatMap { listOf(it.key, it.value) }.toTypedArray()
        val raw = MmtlsNative.nativeHttpRequest(origin, method, path, flat, body?.toByteArray(Charsets.UTF_8))
        // An ordinal outside Tier, such as a negative one, leaves null.
        lastUsedTier = Tier.entries.getOrNull(MmtlsNative.nativeLastTier())
        return raw
    }

    /** 丢弃连接池，下次拨号重新握手。 */
    fun reset() {
        lastUsedTier = null
        if (MmtlsNative.ensureLoaded()) MmtlsNative.nativeReset()
    }

    /** URL（或裸主机）中的主机名，不含 scheme、端口和路径；取不到为空串。 */
    fun hostOnly(url: String): String {
        val s = url.trim()
        val rest = s.substringAfter("://", s)
        return rest.substringBefore('/').substringBefore('?').substringAfter('@').substringBefore(':')
    }
}

/** 构建期钉在原生库里的备份公钥（逗号分隔的 hex）。 */
internal fun readBuildTimeClientKeys(): String = MmtlsNative.nativeBuildTimePins()
