/*
 * Measures download speed with a ranged GET for the first sampleBytes of a URL, leaving sampling
 * and timing to BlockProbe. kbps builds the request in one of two header modes, and
 * BlockProbe.kbpsBlock picks the mode through its full flag. sameLineKbps wraps kbps and runs it
 * again without the active line if the warp bypass callback fired.
 */
package com.yy.myuko.feature.videoplayer.player

import java.net.InetAddress
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request

internal object ContrastProbeHttp {

    // 可在运行中替换的 DNS，默认系统 DNS。
    @Volatile
    internal var systemDns: Dns = Dns.SYSTEM

    /**
     * The connect timeout is 3 seconds and the whole call may take at most 6 seconds, which bounds
     * each probe.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        // 每次 lookup 时重新读 systemDns，让运行中切换立即生效。
        .dns(object : Dns {
            override fun lookup(hostname: String): List<InetAddress> = systemDns.lookup(hostname)
        })
        .connectTimeout(3, TimeUnit.SECONDS)
        .callTimeout(6, TimeUnit.SECONDS)
        .build()

    suspend fun kbps(
        url: String,
        sampleBytes: Long,
        activeLineUrl: String?,
        onWarpBypassTriggered: () -> Unit = {},
        host: String? = null,
    ): Long = withContext(Dispatchers.IO) {
        // The browser-style headers are sent only when activeLineUrl is non-null, so a full
        // request without a line falls back to the no-cache headers and the optional Host
        // override.
        fun buildReq(full: Boolean) = Request.Builder().url(noCache(url)).apply {
            // full：照搬活动播放器同源栈——Android UA + www.php.net Referer；partial：缓存盲注。
            if (full && activeLineUrl != null) {
                header(
                    "User-Agent",
                    "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36"
                )
                header("Referer", "https://www.php.net/")
            } else {
                header("Cache-Control", "no-cache, no-store")
                header("Pragma", "no-cache")
                if (host != null) header("Host", host)
            }
            // Range is inclusive, so sampleBytes 65536 gives bytes=0-65535; a server that ignores
            // it answers 200, which is also accepted.
            header("Range", "bytes=0-${sampleBytes - 1}")
        }.build()
        // Any status other than 206 or 200 yields 0 instead of throwing, and use closes the
        // response in every case.
        fun stream(c: OkHttpClient, full: Boolean): Long = c.newCall(buildReq(full)).execute().use { resp ->
            if (resp.code != 206 && resp.code != 200) 0L
            else BlockProbe.sampleStream(resp, sampleBytes, "contrastKbps")
        }
        // Full requests that carry a host override go through ContrastProbeGate.fallbackClient;
        // all others use the local client.
        BlockProbe.kbpsBlock(activeLineUrl, onWarpBypassTriggered) { full ->
            if (full && host != null) stream(ContrastProbeGate.fallbackClient, full = true)
            else stream(client, full)
        }
    }

    /** 追加时间戳参数，绕过缓存。 */
    fun noCache(url: String) = url + (if (url.contains('?')) "&" else "?") + "_pb=" + System.nanoTime()

    /** 先按活动线路测速；若期间触发了 warp 绕行，则不带活动线路再测一次。
     * 返回测速结果，以及是否做了这次重测。
     */
    suspend fun sameLineKbps(url: String, sampleBytes: Long, activeLineUrl: String?): Pair<Long, Boolean> {
        if (activeLineUrl == null) return kbps(url, sampleBytes, activeLineUrl) to false
        // The first probe's callback sets this flag, and it is read only after that kbps call
        // returns.
        var warpRotated = false
        val first = kbps(url, sampleBytes, activeLineUrl, { warpRotated = true })
        if (!warpRotated) return first to false
        // The retest result replaces the first result, and true marks that the retest happened.
        return kbps(url, sampleBytes, null) to true
    }
}
