/*
 * Turns a playback metrics report into a hand-built JSON string and posts it to endpoint plus
 * reportPath. Posting runs either on a background thread or on the caller's thread. The POST
 * function and the pending store are passed in; the default POST opens its connection through
 * SecureNetworkClient. Any report that is not confirmed as uploaded goes to pendingStore. While
 * the shared stability snapshot is non-null, it is appended to every report that gets built.
 */
package com.garlenex.player.monitor

import com.garlenex.player.net.SecureNetworkClient
import java.io.OutputStreamWriter
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.Locale
import kotlinx.serialization.json.JsonPrimitive

/**
 * 播放指标上报
 *
 * 数据流：
 *   MetricsReport → JSON → POST（经 SecureNetworkClient 建立连接）
 *   失败时交给 pendingStore 本地缓存
 */
class MetricsUploader(
    private val endpoint: String,
    private val reportPath: String = "/metrics/report",
    private val httpPost: (url: String, json: String) -> Boolean = Companion::defaultHttpPost,
    private val pendingStore: (json: String) -> Unit = {},
    private val pendingReader: () -> List<String> = { emptyList() },
    private val pendingClearer: () -> Unit = {}
) {

    // With a single thread, queued reports upload one at a time in the order they were submitted,
    // and the daemon flag keeps this thread from holding the JVM open.
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "garlenex-metrics-upload").apply { isDaemon = true }
    }

    init {
        // reportPath is appended to endpoint as it stands, so the constructor rejects paths that
        // would change the query, the fragment or the directory level of the final URL.
        require(reportPath.startsWith("/")) { "reportPath must start with '/'" }
        require(!reportPath.contains("?") && !reportPath.contains("#") &&
                !reportPath.contains("..")) { "reportPath contains invalid characters" }
    }

    /**
     * 上报一条播放指标
     */
    fun report(report: MetricsReport) {
        // Returns at once and gives the work to the upload thread, where reportSync catches its
        // own failures.
        executor.submit { reportSync(report) }
    }

    fun reportSync(report: MetricsReport) {
        // An empty endpoint turns reporting off, so the report is neither sent nor stored.
        if (endpoint.isEmpty()) return
        val json = buildReportJson(report)
        var uploaded = false
        // An exception from httpPost is handled like a false return, so it also sends the JSON to
        // the pending store.
        try { uploaded = httpPost(endpoint + reportPath, json) } catch (_: Exception) {}
        // An exception from the store is swallowed, so that report is dropped.
        if (!uploaded) { try { pendingStore(json) } catch (_: Exception) {} }
    }

    /**
     * 释放线程池
     */
    fun shutdown() { executor.shutdownNow() }

    companion object {
        fun defaultHttpPost(url: String, body: String): Boolean {
            val conn = SecureNetworkClient.openConnection(url)
            // The finally block disconnects even if the write or the response read throws; that
            // exception then reaches the catch in reportSync.
            try {
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/octet-stream")
                conn.connectTimeout = 10_000
                conn.readTimeout = 15_000
                conn.doOutput = true
                OutputStreamWriter(conn.outputStream).use { it.write(body) }
                // Only exactly 200 counts as success; any other status makes reportSync cache the
                // report.
                return conn.responseCode == 200
            } finally { conn.disconnect() }
        }

        // ── 可导出的 stability 快照 ──

        @Volatile var stabilitySnapshot: Map<String, Any>? = null
            /**
             * Volatile, so a snapshot set on another thread is visible to the upload thread.
             */
            private set

        /** [value] as a JSON string literal, quoted and escaped. */
        private fun quoted(value: Any?): String = JsonPrimitive(value.toString()).toString()

        /**
         * Every string field goes through quoted, which escapes quotes and backslashes; a null
         * value turns into the quoted text "null".
         */
        fun buildReportJson(report: MetricsReport): String {
            // For example, 500 ms of buffering over 10000 ms of play gives 0.05. A play duration
            // of zero or less gives 0.0, which avoids dividing by zero.
            val stutterRatio = if (report.playDurationMs > 0)
                report.bufferingDurationMs.toDouble() / report.playDurationMs else 0.0

            // stability 块：快照存在时附加全部键值
            val stabJson = stabilitySnapshot?.let { stab ->
                val items = stab.entries
                    .joinToString(",") { (k, v) ->
                        when (v) {
                            is Number, is Boolean -> "${quoted(k)}:$v"
                            else -> "${quoted(k)}:${quoted(v)}"
                        }
                    }
                ",\"stability\":{$items}"
            } ?: ""

            // Locale.ROOT keeps the decimal point in stutterRatio, so it prints as "0.0500". The
            // timestamp is in seconds, and numeric fields are written without quotes.
            return """{"appId":${quoted(report.appId)},"videoId":${quoted(report.videoId)},"deviceFp":${quoted(report.deviceFp)},"sessionId":${quoted(report.sessionId)},"result":${quoted(report.result)},"errorCode":${report.errorCode},"errorMessage":${quoted(report.errorMessage)},"firstFrameMs":${report.firstFrameMs},"totalDurationMs":${report.totalDurationMs},"playDurationMs":${report.playDurationMs},"bufferingCount":${report.bufferingCount},"bufferingDurationMs":${report.bufferingDurationMs},"stutterRatio":${"%.4f".format(Locale.ROOT, stutterRatio)},"device":{"model":${quoted(report.deviceModel)},"manufacturer":${quoted(report.manufacturer)},"osVersion":${quoted(report.osVersion)},"apiLevel":${report.apiLevel},"cpu":${quoted(report.cpu)},"ram":${report.ramMb},"codecH264":${report.codecH264},"codecH265":${report.codecH265}},"network":{"type":${quoted(report.networkType)},"carrier":${quoted(report.carrier)},"downBandwidthKbps":${report.bandwidthKbps},"signalDbm":${report.signalDbm}},"playback":{"sourceType":${quoted(report.sourceType)},"engineType":${quoted(report.engineType)},"codecMode":${quoted(report.codecMode)},"resolution":${quoted(report.resolution)},"bitrate":${report.bitrateKbps}}$stabJson,"timestamp":${System.currentTimeMillis() / 1000}}"""
        }
    }
}
