/*
 * Fetches an ed25519 public key from the gateway's pubkey endpoint and installs it as the runtime
 * pin set, ahead of the build-time backup keys. refresh admits a call only if the native library
 * is loaded, the 30-minute throttle has passed and no other refresh is running. doRefresh then
 * waits for a gateway host, fetchTrusted gets the envelope body, and parseKey turns it into hex.
 * Volatile fields shared by these steps hold the last success time, the server's body_b64
 * capability and the last failure text. A successful install resets MmtlsTransport so later dials
 * use the new set.
 */
package com.garlenex.player.net

import android.util.Base64
import android.util.Log
import java.net.HttpURLConnection
import java.util.concurrent.atomic.AtomicBoolean

/**
 * mmtls 公钥"终端下发"客户端 —— 运行期公钥轮换的终端半边。
 *
 * 从网关 GET https://<网关>/api/mmtls/pubkey 取 ed25519 公钥(32B raw, base64),
 * 与构建期公钥一起装进运行期集合(nativeSetRuntimePins)。
 * 已钉公钥时先试 mmtls, 否则走带证书 pinning 的 HTTPS。
 */
object MmtlsKeyProvisioning {

    /**
     * 同一进程内刷新间隔: 30 分钟。
     */
    private const val REFRESH_INTERVAL_MS = 30 * 60 * 1000L

    /**
     * Zero means nothing has been installed yet in this process, so the first refresh always
     * passes the throttle.
     */
    @Volatile private var lastOkMs = 0L

    /** 服务端 pubkey 响应的 "caps" 里是否带 body_b64。 */
    @Volatile private var rawBodyEnvelope = false

    /**
     * Single-flight guard: a second concurrent caller gets false at once instead of blocking or
     * running a duplicate fetch.
     */
    private val inFlight = AtomicBoolean(false)

    /** 最近一次失败原因(打日志用)。成功后清空。 */
    @Volatile private var lastError = ""

    /**
     * 构建期备份公钥, 第一次真要拉时才读。
     */
    private val buildTimePins by lazy { readBuildTimeClientKeys() }

    /**
     * 尝试拉取并装载运行期公钥。
     *
     * 阻塞: 网关地址为空时最多等 15 秒, 须在后台线程调。
     * 未强制时, 距上次成功不足 30 分钟或已有刷新在进行就直接返回 false。
     *
     * @return 这次真的装进集合了才 true。
     */
    fun refresh(force: Boolean = false): Boolean {
        if (!MmtlsNative.ensureLoaded()) {
            lastError = "libzhuque_mmtls_jni 没加载"
            return false
        }
        val now = System.currentTimeMillis()
        // Example: after a success at t=0, an unforced call at t=29 min returns false, while one
        // at t=30 min proceeds.
        if (!force && lastOkMs != 0L && now - lastOkMs < REFRESH_INTERVAL_MS) return false
        if (!inFlight.compareAndSet(false, true)) return false
        try {
            // now is taken before the host wait, so lastOkMs records when this attempt started
            // rather than when it finished.
            return doRefresh(now)
        } finally {
            // Cleared in finally so an exception or early return from doRefresh never leaves later
            // refreshes locked out.
            inFlight.set(false)
        }
    }

    /**
     * 服务端信封能力里是否声明了 body_b64(取自上次 pubkey 响应的 "caps")。
     */
    fun supportsRawBody(): Boolean = rawBodyEnvelope

    private fun doRefresh(now: Long): Boolean {
        // 等网关地址落实, 最多 15 秒。
        var host = GarlenexApi.gatewayHost()
        var waited = 0L
        // Polls every 500 ms, so there are at most 30 host lookups before giving up.
        while (host.isBlank() && waited < 15_000L) {
            Thread.sleep(500)
            waited += 500
            host = GarlenexApi.gatewayHost()
        }
        if (host.isBlank()) {
            lastError = "没有云点播网关地址(寻址没给、也没配 mmtlsHost)"
            Log.w("[zhuque][mmtls-key]", "公钥下发放弃: $lastError")
            return false
        }

        val buildPins = buildTimePins
        val url = "https://$host/api/mmtls/pubkey"
        val envelope = fetchTrusted(url)
        if (envelope == null) {
            Log.w("[zhuque][mmtls-key]", "公钥下发失败: $lastError")
            return false
        }
        // Set from any fetched envelope before the key is validated, so it can change even when
        // this refresh returns false.
        MmtlsKeyProvisioning.rawBodyEnvelope = GarlenexApi.jsonArrayHas(envelope, "caps", "body_b64")
        Log.i("[zhuque][mmtls-key]", "服务端信封能力: body_b64=${MmtlsKeyProvisioning.rawBodyEnvelope}")
        val keyHex = parseKey(envelope) ?: run {
            Log.w("[zhuque][mmtls-key]", "公钥下发失败: $lastError")
            return false
        }
        // 集合 = 新拉的公钥在前, 构建期备份在后。
        val combined = if (buildPins.isBlank()) keyHex else "$keyHex,$buildPins"
        // n counts the keys the native side accepted from the comma-joined list. A throw or n <= 0
        // fails the refresh without updating lastOkMs, so the next call retries.
        val n = try {
            MmtlsNative.nativeSetRuntimePins(combined)
        } catch (t: Throwable) {
            lastError = "装公钥失败: " + t.message
            return false
        }
        if (n <= 0) {
            lastError = "服务端给的公钥一把都没解析出来"
            return false
        }
        MmtlsKeyProvisioning.lastOkMs = now
        lastError = ""
        MmtlsTransport.reset() // 换公钥 = 老池作废, 下次拨号用新集合
        Log.i("[zhuque][mmtls-key]", "已装运行期公钥 $n 把(新取到的 + 构建期备份, 相同则去重), 来自 $host")
        return true
    }

    /**
     * 拉 pubkey 信封 body 给 [doRefresh] 用: 已钉公钥时先走 mmtls, 信封 ok 就用它的 body;
     * 否则落到 pinned HTTPS。
     */
    private fun fetchTrusted(url: String): ByteArray? {
        // mmtls is tried only once a pin set exists. An exception, null reply or non-ok envelope
        // falls through to HTTPS without setting lastError.
        if (MmtlsNative.nativeIsPinned()) {
            val mmtls = runCatching {
                MmtlsTransport.httpRequest(GarlenexApi.originOf(url), "GET", GarlenexApi.pathOf(url))
            }.getOrNull()
            if (mmtls != null) {
                val response = GarlenexApi.decodeEnvelope(mmtls, MmtlsTransport.lastUsedTier)
                if (response != null && response.ok) {
                    return response.body
                }
            }
        }
        return httpsPinned(url)
    }

    private fun httpsPinned(url: String): ByteArray? {
        var conn: HttpURLConnection? = null
        return try {
            // An IllegalStateException here is taken to mean pinning is not configured, and it is
            // caught before the generic Exception handler.
            conn = SecureNetworkClient.openConnection(url, requirePinning = true)
            conn.requestMethod = "GET"
            conn.connectTimeout = 8_000
            conn.readTimeout = 8_000
            // Any status other than 200, including redirects, counts as failure, and the body is
            // read only for 200.
            if (conn.responseCode != 200) {
                lastError = "取公钥 HTTP ${conn.responseCode}"
                return null
            }
            conn.inputStream.use { it.readBytes() }
        } catch (_: IllegalStateException) {
            // 没配证书 pinning —— 放弃下发, 继续用构建期公钥
            lastError = "未配置证书 pinning, 放弃下发, 继续用构建期钉的公钥"
            Log.w("[zhuque][mmtls-key]", lastError)
            null
        } catch (e: Exception) {
            lastError = "取公钥失败: " + e.message
            null
        } finally {
            // Runs on every path, including the early null return.
            conn?.disconnect()
        }
    }

    /**
     * 从信封 body 里取出公钥, 转成 32 字节 ed25519 raw 公钥的 64 位 hex(nativeSetRuntimePins 认的格式)。
     * 字段名先认 publicKey, 再认 public_key。
     */
    internal fun parseKey(body: ByteArray): String? {
        val alg = GarlenexApi.extractString(body, "alg")
        // A missing alg, or any alg other than ed25519 (case-insensitive), rejects the body before
        // the key fields are read.
        if (alg == null || !alg.equals("ed25519", ignoreCase = true)) {
            lastError = "服务端没有可用的签名公钥(alg=$alg)"
            Log.w("[zhuque][mmtls-key]", lastError)
            return null
        }
        val keyB64 = GarlenexApi.extractString(body, "publicKey") ?: GarlenexApi.extractString(body, "public_key")
        if (keyB64.isNullOrBlank()) {
            lastError = "响应里没有 publicKey/public_key"
            return null
        }
        val raw = try {
            Base64.decode(keyB64, Base64.DEFAULT)
        } catch (_: Exception) {
            lastError = "public_key 不是合法 base64"
            return null
        }
        if (raw.size != 32) {
            lastError = "public_key 长度 ${raw.size} != 32"
            return null
        }
        // Each byte becomes two lowercase hex digits, so 32 bytes give 64 chars. A negative byte
        // such as -1 formats as "ff".
        return raw.joinToString("") { "%02x".format(it) }
    }
}
