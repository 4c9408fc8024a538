package com.garlenex.player.p2p

import android.util.Log
import com.garlenex.player.config.SdkConfig
import com.garlenex.player.config.ConfigManager
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

/**
 * P2P 总模块入口。
 *
 * 本模块只加速，任何情况下可降级回源。
 * [channelFor] 返回 null 表示"P2P 本次不介入"——调用方回源即可。
 */
object P2pManager {

    /** 是否允许 P2P。默认 false。 */
    @Volatile var enabled: Boolean = false

    /** 当前引擎；null 表示尚未创建。 */
    @Volatile private var engine: P2pEngineHandle? = null

    /**
     * 原生引擎工厂。[shutdown] 只清引擎状态，不清这个工厂。
     * 为 null 时 [channelFor] 回退 [StubP2pEngine]。
     */
    @Volatile var engineFactory: (() -> P2pEngineHandle)? = null

    /** 引擎是否已创建。 */
    internal val engineReady: Boolean
        get() = engine != null

    /**
     * DataSource 域名白名单。默认 [P2pHostGate.Unrestricted]（放行）。
     * [setResourceDomains] 配置后，只有白名单内的远端 host 才允许 P2P；其余走源站。
     */
    @Volatile var hostGate: P2pHostGate = P2pHostGate.Unrestricted
        private set

    private val channels = ConcurrentHashMap<String, P2pChannelHandle>()
    private val lock = Any()

    /** 按配置的 `p2p_enabled` 特性开关启停 P2P；关闭时一并 [shutdown]。 */
    fun applyConfig(config: SdkConfig) {
        enabled = config.featureFlags["p2p_enabled"] == true
        if (!enabled) shutdown()
    }

    /** 配置资源域名白名单。后续所有 [channelFor] 调用按此门控(不在白名单 → 回源)。 */
    fun setResourceDomains(list: List<String>?) {
        hostGate = P2pHostGate.of(list)
    }

    /**
     * 获取该流的频道句柄；未启用 / 被 [hostGate] 拒绝时返回 null（表示走源站）。
     *
     * 频道按资源身份（[seedOf] = 规范化 URL + mode + 区间）共享。传入非空白的 [seed] 时，
     * 以它代替 [url] 计算频道身份，使同一内容的多个来源落到同一频道。
     * 打开频道失败时回落 [StubP2pEngine.StubChannel]。
     */
    fun channelFor(
        url: String, mode: P2pMode, rangeBytes: Long = 1048576L, seed: String? = null,
    ): P2pChannelHandle? {
        if (!enabled) return null
        val bypass = ConfigManager.config.p2pFilterBypassPrefix
        if (!hostGate.allows(url) && !(bypass.isNotEmpty() && url.startsWith(bypass))) {
            Log.i("garlenex-p2p", "host 不在 P2P 白名单, 走源站: ${P2pHostGate.hostOf(url) ?: url}")
            return null
        }
        // A blank seed is ignored and the url decides the channel identity.
        val effectiveUrl = seed?.takeIf { it.isNotBlank() } ?: url
        val channelId = channelId(effectiveUrl, mode, rangeBytes)
        // Lock-free lookup first, then a second lookup under the lock, so concurrent callers for
        // one id open the channel only once.
        return channels[channelId] ?: synchronized(lock) {
            channels[channelId] ?: run {
                // With no factory, StubP2pEngine is stored as the engine, so isOnline() stays
                // false until shutdown() clears it.
                val handle = engine ?: (runCatching { engineFactory?.invoke() }.getOrNull() ?: StubP2pEngine).also { engine = it }
                try {
                    handle.openChannel(channelId)
                } catch (e: Exception) {
                    // A failed open caches StubChannel under this id, so later calls for the same
                    // id get the stub until shutdown().
                    StubP2pEngine.StubChannel
                }.also { channels[channelId] = it }
            }
        }
    }

    /**
     * 预热守护线程执行的体：必要时用 [engineFactory] 建出 [engine]。
     * 出错回落 [StubP2pEngine]；与 [channelFor] / [shutdown] 持锁互斥。
     */
    private fun runPrewarmBody() {
        // prewarmAsync checks engine outside the lock, so the check is repeated here against a
        // racing channelFor or shutdown.
        synchronized(lock) {
            // 已有引擎或已停用则不再创建
            if (engine == null && enabled) {
                val t0 = System.currentTimeMillis()
                // 出错 → 回落 [StubP2pEngine]
                val handle = try {
                    engineFactory?.invoke()
                } catch (e: Throwable) {
                    Log.w("ZqP2pManager", "P2P 预热失败, 本进程回落源站(不在主线程重试): ${e.message}")
                    // The stub is kept as the engine, so neither prewarm nor channelFor retries
                    // the factory before shutdown().
                    engine = StubP2pEngine
                    return
                }
                engine = handle ?: StubP2pEngine
                Log.i("ZqP2pManager", "P2P 预热完成 online=${isOnline()} ${System.currentTimeMillis() - t0}ms")
            }
        }
    }

    /** 是否已有引擎，且不是回落的 [StubP2pEngine]。 */
    fun isOnline(): Boolean = engine != null && engine !== StubP2pEngine

    /** 清理所有频道并关闭引擎。幂等。 */
    fun shutdown() {
        synchronized(lock) {
            channels.clear()
            // An engine shutdown exception is swallowed so that engine and channels are still
            // reset.
            runCatching { engine?.shutdown() }
            engine = null
            // 故意不清 [engineFactory]：下次 channelFor 仍由工厂建引擎
        }
    }

    /** 安装原生引擎工厂；引擎在首次需要时（[prewarmAsync] / [channelFor]）创建。 */
    fun useNativeEngine(cacheDir: String, engineLibDir: String?) {
        engineFactory = { NativeP2pEngine.boot(null, cacheDir) ?: StubP2pEngine }
    }

    /**
     * 规范化 url：去掉 fragment，scheme/host 转小写，省略默认端口，空 path 补 "/"。
     * 使同一资源的不同写法得到相同的 channelId。
     */
    fun canonicalizeUrl(url: String): String {
        val s = url.substringBefore('#') // drop fragment
        val schemeEnd = s.indexOf("://")
        // Without "://" nothing is lowercased or normalised.
        if (schemeEnd < 0) return s // unparseable: leave untouched
        val scheme = s.substring(0, schemeEnd).lowercase()
        val afterScheme = s.substring(schemeEnd + 3)
        val pathIdx = afterScheme.indexOf('/')
        val authority = if (pathIdx >= 0) afterScheme.substring(0, pathIdx) else afterScheme
        val path = if (pathIdx >= 0) afterScheme.substring(pathIdx) else ""
        val at = authority.lastIndexOf('@')
        val userinfo = if (at >= 0) authority.substring(0, at + 1) else ""
        val hostPort = if (at >= 0) authority.substring(at + 1) else authority
        // split host from port (skip bracketed IPv6 literal)
        val colon = hostPort.lastIndexOf(':')
        // "[::1]" has its last colon inside the brackets, so it has no port; "[::1]:8080" gives
        // port "8080".
        val hasPort = colon >= 0 && !hostPort.substring(colon).contains(']')
        val host = (if (hasPort) hostPort.substring(0, colon) else hostPort).lowercase()
        val port = if (hasPort) hostPort.substring(colon + 1) else ""
        // Keep a port when it is non-empty and not scheme-default.
        val keepPort = port.isNotEmpty() && !(scheme == "http" && port == "80") && !(scheme == "https" && port == "443")
        return buildString {
            append(scheme).append("://").append(userinfo).append(host)
            if (keepPort) append(':').append(port)
            append(if (path.isEmpty()) "/" else path)
        }
    }

    /**
     * 频道身份：`zq1-` + [seedOf] 的 MD5 十六进制。
     * BYTE_RANGE 时 rangeBytes 参与身份，同一 (url, mode) 不同区间大小得到不同身份。
     */
    fun channelId(url: String, mode: P2pMode, rangeBytes: Long = 1048576L): String {
        val md = MessageDigest.getInstance("MD5")
        // 16 digest bytes give 32 hex chars, so an id is "zq1-" plus 32 chars.
        return md.digest(seedOf(url, mode, rangeBytes).toByteArray())
            .joinToString("") { "%02x".format(it) }.let { "$SEED_VERSION-$it" }
    }

    /** 频道种子：版本前缀 + 模式（BYTE_RANGE 另加区间大小）+ 规范化地址。 */
    internal fun seedOf(url: String, mode: P2pMode, rangeBytes: Long): String {
        val u = canonicalizeUrl(url)
        return when (mode) {
            P2pMode.HLS -> "$HLS_CHANNEL_SEED_PREFIX|$u"
            P2pMode.BYTE_RANGE -> "$BR_CHANNEL_SEED_PREFIX|$rangeBytes|$u"
        }
    }

    /**
     * 在守护线程中预热 P2P 引擎，避免在调用线程创建原生引擎。
     * 未启用、无工厂或引擎已存在时不做事；工厂出错回落 [StubP2pEngine]。
     */
    fun prewarmAsync() {
        if (!enabled || engineFactory == null) return
        // 快路：引擎已在则不进锁
        if (engine != null) return
        // 守护线程：不阻止进程退出
        Thread({ runPrewarmBody() }, "zq-p2p-prewarm").apply { isDaemon = true }.start()
    }

    /**
     * Changing any of these constants changes every channelId, so clients using the old and new
     * values never share a channel.
     */
    private const val HLS_CHANNEL_SEED_PREFIX = "zqp2p-v1|hls"
    private const val BR_CHANNEL_SEED_PREFIX = "zqp2p-v1|br"
    private const val SEED_VERSION = "zq1"
}
