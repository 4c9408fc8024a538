/*
 * Resolves service endpoints by asking native addressing code, returning the caller's fallback
 * whenever configuration, thread, native call or result validation fails. configured() picks the
 * argument pair for every native call: runtime config values, an empty pair that defers to the
 * native embedded config, or null, which skips addressing entirely. endpoint and mmtlsL4HostPort
 * never call native code on the main thread; they start warmUp instead, which runs the lookups on
 * a daemon thread and then refreshes MMTLS keys. mmtlsEndpoint and toWebSocketUrl turn the
 * endpoint result into a ws or wss URL.
 */
package com.garlenex.player.net

import android.os.Looper
import android.util.Log
import com.garlenex.player.config.ConfigManager
import com.garlenex.player.engine.mao.MaoPlayerNative
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 动态寻址客户端（Android 侧）—— 经 JNI 调 native 寻址（MaoPlayerNative.nativeAddressing*），
 * 取服务接入点；寻址不可用或结果无效时回落到 fallback。
 *
 * 主线程上不调 native 寻址：本次直接返回 fallback，并经 [warmUp] 后台预热。
 */
object ServiceAddressing {

    /** 只认这些 scheme 的寻址结果为真值。 */
    private val ALLOWED_SCHEMES = setOf("http", "https", "ws", "wss")

    /** `.so` 是否内置寻址开局配置（只判定一次）。 */
    private val hasEmbedded: Boolean by lazy { hasEmbeddedInit() }

    /**
     * Evaluated once through the lazy delegate; if native is unavailable the embedded-init query
     * is never made, and any exception from it counts as false.
     */
    private fun hasEmbeddedInit(): Boolean =
        MaoPlayerNative.isNativeAvailable() && runCatching { MaoPlayerNative.nativeAddressingHasEmbeddedInit() }.getOrDefault(false)

    /** 未配置的 warn 只打一次，避免刷屏。 */
    private val warnedUnconfigured = AtomicBoolean(false)

    /**
     * 取当前运行期寻址配置。
     *
     * 解析顺序：
     *  1. 运行期 ConfigManager（initconfig + appid，appid 为空时用 appId）非空双字段 → 用之。
     *  2. `.so` 已内置寻址配置 → 返回 `"" to ""`，交由 native 侧使用内置配置。
     *  3. 都无 → 返回 null，并记一次 warn。
     */
    private fun configured(): Pair<String, String>? {
        val c = ConfigManager.config
        val config = c.addressingInitConfigB64
        val appId = c.addressingAppId.ifBlank { c.appId }
        // Both fields must be non-blank; a blank addressing app id falls back to the general appId
        // before this check.
        if (config.isNotBlank() && appId.isNotBlank()) return config to appId

        // Checked after the runtime config, so runtime values win whenever both are present.
        if (hasEmbedded) return "" to ""

        // compareAndSet lets exactly one caller, even among concurrent threads, log the warning
        // for the life of the process.
        if (warnedUnconfigured.compareAndSet(false, true)) {
            val nativeAvailable = runCatching { MaoPlayerNative.isNativeAvailable() }.getOrDefault(false)
            Log.w(
                "[zhuque][addressing]",
                "寻址未配置且 .so 里没有内置开局配置 — 寻址整块跳过。" +
                    "native=$nativeAvailable"
            )
        }
        return null
    }

    /**
     * 取 maoplayer 服务的当前可用接入点，见 [endpoint]。
     */
    fun apiHost(fallback: String): String = endpoint("maoplayer", fallback)

    /**
     * 取 [service] 的当前可用接入点；寻址未配置、native 未装载/调用异常、或返回不可用
     * host（空/无效 scheme/host 为空）时返回 [fallback]。主线程调用时直接返回 [fallback]
     * 并后台预热。
     */
    fun endpoint(service: String, fallback: String): String {
        val cfg = configured() ?: return fallback
        val (addressingInitConfigB64, addressingAppId) = cfg

        // 主线程上不调 native 寻址：本次用 fallback，并后台预热
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Every main-thread call starts a fresh warm-up thread, because warmUp creates a new
            // Thread on each call.
            warmUp(service)
            Log.w("[zhuque][addressing]",
                "主线程查询 $service, 本次用 fallback 并后台预热")
            return fallback
        }

        return try {
            val raw = MaoPlayerNative.nativeAddressingEndpoint(addressingInitConfigB64, addressingAppId, service)
            when {
                // isUsable returns true only for non-null input, so the !! here cannot throw.
                isUsable(raw) -> normalize(raw!!)
                raw != null -> {
                    Log.w("[zhuque][addressing]", "寻址返回不可用的 $service 地址, 退回 fallback: $raw")
                    fallback
                }
                else -> fallback // null → 无结果
            }
        } catch (e: UnsatisfiedLinkError) {
            // Caught before Throwable so a missing native symbol gets its own log message.
            Log.w("[zhuque][addressing]", "addressing 未编入 .so — ${e.message}")
            fallback
        } catch (e: Throwable) {
            Log.w("[zhuque][addressing]", "寻址查询 $service 失败 — ${e.message}")
            fallback
        }
    }

    /** 只认 scheme ∈ {http,https,ws,wss} 且 host 非空的 URL 作真值；其它拒，走 fallback。 */
    internal fun isUsable(s: String?): Boolean {
        val trimmed = s?.trim().orEmpty()
        if (trimmed.isEmpty()) return false
        val schemeEnd = trimmed.indexOf("://")
        // Rejects both a missing separator (-1) and an empty scheme (0), as in "://host".
        if (schemeEnd <= 0) return false
        val scheme = trimmed.substring(0, schemeEnd).lowercase()
        if (scheme !in ALLOWED_SCHEMES) return false
        val rest = trimmed.substring(schemeEnd + 3)
        val host = rest.substringBefore('/').substringBefore(':')
        return host.isNotEmpty()
    }

    /**
     * 取 MMTLS 握手端点（把寻址到的 http(s) scheme 转 ws(s)，拼上 [path]）。
     * 寻址无结果 → 返回 [fallback]。
     */
    fun mmtlsEndpoint(path: String, fallback: String): String {
        // An empty fallback makes an empty result mean that no usable endpoint came back,
        // including on the main thread.
        val apiBase = endpoint("maoplayer", "")
        if (apiBase.isEmpty()) return fallback
        return toWebSocketUrl(apiBase, path)
    }

    /**
     * 取 MMTLS 握手 TCP 端点 (host, port)：先按 mmtls、再按 tcp 协议向寻址查询。
     * 返回 null 表示寻址不可用或结果无效，由调用方兜底；主线程调用时只触发 [warmUp] 并返回 null。
     */
    fun mmtlsL4HostPort(): Pair<String, Int>? {
        val cfg = configured() ?: return null
        val (addressingInitConfigB64, addressingAppId) = cfg

        if (Looper.myLooper() == Looper.getMainLooper()) {
            warmUp("maoplayer")
            return null
        }

        // 先试 mmtls，再试 tcp
        val addr = mmtlsL4HostPortTryProto(addressingInitConfigB64, addressingAppId, "mmtls")
            ?: mmtlsL4HostPortTryProto(addressingInitConfigB64, addressingAppId, "tcp")
            ?: return null
        if (addr.isBlank()) return null
        val afterScheme = addr.substringAfter("://", addr)
        val hostPort = afterScheme.substringBefore('/')
        val host = hostPort.substringBefore(':').trim()
        // A missing port gives "", which toIntOrNull turns into null, so an address without an
        // explicit port is refused.
        val port = hostPort.substringAfter(':', "").toIntOrNull() ?: return null
        if (host.isEmpty() || port !in 1..65535) return null
        return host to port
    }

    /** 按指定 [proto] 取端点。失败或无结果时返回 null。 */
    private fun mmtlsL4HostPortTryProto(
        initConfigB64: String,
        appId: String,
        proto: String,
    ): String? {
        return try {
            MaoPlayerNative.nativeAddressingEndpointProto(
                initConfigB64,
                appId,
                service = "maoplayer",
                proto = proto,
            )
        } catch (e: Throwable) {
            Log.w("[zhuque][addressing]", "寻址取 $proto 端点失败 — ${e.message}")
            null
        }
    }

    internal fun normalize(endpoint: String): String = endpoint.trim().trimEnd('/')

    internal fun toWebSocketUrl(base: String, path: String): String {
        val normalized = normalize(base)
        val wsBase = when {
            normalized.startsWith("https://", ignoreCase = true) -> "wss://${normalized.substring(8)}"
            normalized.startsWith("http://", ignoreCase = true) -> "ws://${normalized.substring(7)}"
            else -> normalized
        }
        // path is appended only if the base does not already end with it.
        return if (wsBase.endsWith(path)) wsBase else wsBase + path
    }

    /**
     * 后台预热 — 提前触发 native 寻址。
     * 非阻塞，内部新开一线程跑；之后顺手触发一次 `MmtlsKeyProvisioning.refresh()`。
     */
    fun warmUp(vararg services: String) {
        val cfg = configured() ?: return
        val (addressingInitConfigB64, addressingAppId) = cfg
        // An empty vararg warms only the maoplayer service.
        val svcs = if (services.isEmpty()) arrayOf("maoplayer") else services
        // The daemon flag keeps this thread from holding the process open.
        Thread {
            for (s in svcs) {
                // Results are discarded and failures are swallowed per service, so one failing
                // service does not stop the rest or the key refresh.
                runCatching {
                    MaoPlayerNative.nativeAddressingEndpoint(addressingInitConfigB64, addressingAppId, s)
                }
            }
            // 寻址后顺手取一次 MMTLS 密钥
            runCatching { MmtlsKeyProvisioning.refresh() }
        }.apply { isDaemon = true; name = "zq-addressing-warm" }.start()
    }
}
