/*
 * Counts responses per path and API for the current UTC epoch day and turns each finished day into
 * one summary event passed to submit. Decompression failures become immediate events, limited to
 * one per path and API per day by DailyOnceGate. State is a CompressReportLog cached in memory,
 * read lazily through readLog and written as JSON through writeLog, with saves batched. State
 * changes happen under lock, while submit and logging run outside it, and failures in either entry
 * point are caught and logged rather than thrown.
 */
package com.yy.myuko.shared.data.network.report

import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity
import com.yy.myuko.api.secure.encryption.CompressDecompressFailure
import com.yy.myuko.api.secure.encryption.CompressReportSink
import com.yy.myuko.api.secure.encryption.CompressionDeclaration
import com.yy.myuko.core.platform.logger
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate
import kotlinx.serialization.json.Json

class CompressReporter(
    private val submit: (ChannelAnomalyEvent) -> Unit,
    private val readLog: () -> String?,
    private val writeLog: (String) -> Unit,
    private val tenant: String,
    private val networkFields: () -> Map<String, String> = { emptyMap() },
    private val soVersion: () -> String = { "" },
    private val nowMs: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) : CompressReportSink {
    private val log = logger("CompressReporter")
    // Guards state, unsaved, savedAtMs and sequence; both entry points touch them only inside
    // synchronized(lock).
    private val lock = Any()

    // Null until the first load; after that the cached value is used and readLog is not called
    // again.
    private var state: CompressReportLog? = null
    private var unsaved = 0
    // Starts at 0, so the first update always saves: nowMs minus 0 is far beyond SAVE_INTERVAL_MS.
    private var savedAtMs = 0L
    // Per-instance counter that restarts at 0 with each new reporter and makes event ids distinct
    // within one millisecond.
    private var sequence = 0

    override fun onResponse(path: String, api: String, enc: String, inBytes: Long, outBytes: Long) {
        runCatching {
            val nowMs = nowMs()
            val rolled = synchronized(lock) {
                // completed carries the previous day's stats when a day boundary was crossed and
                // there is something to report.
                val (afterRoll, completed) = roll(load(), nowMs)
                var key = "$path|$api"
                // Once 64 distinct keys exist, new keys fold into "$path|other"; keys already
                // present keep counting, so the map can still grow by one "other" key per path.
                if (key !in afterRoll.stats && afterRoll.stats.size >= MAX_STATS_KEYS) key = "$path|other"
                // "none" counts as u, "gzip" or "zstd" as c, anything else as k with inBytes left
                // at 0.
                val delta = when (enc) {
                    "none" -> CompressApiStat(u = 1, inBytes = inBytes, outBytes = outBytes)
                    "gzip", "zstd" -> CompressApiStat(c = 1, inBytes = inBytes, outBytes = outBytes)
                    else -> CompressApiStat(k = 1, outBytes = outBytes)
                }
                val previous = afterRoll.stats[key] ?: CompressApiStat()
                val next = afterRoll.copy(stats = afterRoll.stats + (key to previous.plus(delta)))
                unsaved++
                // Persist on day rollover, every N updates, or when the last save is stale
                if (completed != null || unsaved >= SAVE_EVERY_N || nowMs - savedAtMs !in 0..<SAVE_INTERVAL_MS) {
                    save(next, nowMs)
                } else {
                    state = next
                }
                // sequence advances only when a day is reported; null here ends the call without
                // submitting.
                completed?.let { it to ++sequence }
            } ?: return@runCatching
            val (day, stats) = rolled.first
            val event = dailyEvent(day, stats, nowMs, rolled.second)
            submit(event)
            log.i { "compress_daily queued day=${event.extra["day"]} apis=${event.extra["api_n"]}" }
        }.onFailure { log.w(it) { "compress_daily record failed" } }
    }

    override fun onDecompressFailure(failure: CompressDecompressFailure) {
        runCatching {
            val nowMs = nowMs()
            val seq = synchronized(lock) {
                val current = load()
                val key = "${failure.path}|${failure.api}"
                // A key already admitted within the last day is refused, and no save or event
                // follows.
                val (admitted, seen) = DailyOnceGate.admit(key, nowMs, current.seen)
                if (!admitted) return@synchronized null
                save(current.copy(seen = seen), nowMs)
                ++sequence
            } ?: return@runCatching
            submit(failureEvent(failure, nowMs, seq))
            log.i { "compress_fail queued path=${failure.path} op=${failure.api} reason=${failure.reason}" }
        }.onFailure { log.w(it) { "compress_fail offer failed path=${failure.path}" } }
    }

    private fun roll(log: CompressReportLog, nowMs: Long): Pair<CompressReportLog, Pair<Long, Map<String, CompressApiStat>>?> {
        // UTC epoch day index; for example, nowMs 172,800,000 gives day 2.
        val day = nowMs.floorDiv(86_400_000L)
        if (log.day == day) return log to null
        // The old day's stats are reported only if its day is non-negative and the map is
        // non-empty; otherwise they are dropped.
        val previousCompletelyLoses = log.day >= 0L && log.stats.isNotEmpty()
        val previous = log.day.takeIf { previousCompletelyLoses }?.let { it to log.stats }
        // Only day and stats reset; the failure gate's seen map carries over.
        return log.copy(day = day, stats = emptyMap()) to previous
    }

    private fun load(): CompressReportLog {
        state?.let { return it }
        // Missing or undecodable JSON falls back to an empty CompressReportLog.
        val loaded = readLog()?.let { raw ->
            runCatching { json.decodeFromString(CompressReportLog.serializer(), raw) }.getOrNull()
        } ?: CompressReportLog()
        state = loaded
        return loaded
    }

    private fun save(value: CompressReportLog, nowMs: Long) {
        state = value
        unsaved = 0
        savedAtMs = nowMs
        writeLog(json.encodeToString(CompressReportLog.serializer(), value))
    }

    private fun dailyEvent(
        day: Long,
        stats: Map<String, CompressApiStat>,
        nowMs: Long,
        sequence: Int,
    ): ChannelAnomalyEvent {
        val total = stats.values.fold(CompressApiStat()) { sum, value -> sum.plus(value) }
        // Top 20 keys by c+u+k, ties broken by key, each written as key:c/u/k/inBytes/outBytes.
        val topApis = stats.entries
            .sortedWith(compareByDescending<Map.Entry<String, CompressApiStat>> { it.value.c + it.value.u + it.value.k }
                .thenBy { it.key })
            .take(20)
            .joinToString(";") { (key, value) ->
                "$key:${value.c}/${value.u}/${value.k}/${value.inBytes}/${value.outBytes}"
            }
        return ChannelAnomalyEvent(
            id = eventId(nowMs, "_s", sequence),
            status = ChannelAnomalyKind.COMPRESS_DAILY,
            reason = "daily",
            module = "net.compress",
            firstAtMs = day * 86_400_000L,
            lastAtMs = nowMs,
            network = runCatching { networkFields() }.getOrDefault(emptyMap()),
            extra = buildMap {
                put("day", LocalDate.fromEpochDays(day.toInt()).toString())
                put("c_n", total.c.toString())
                put("u_n", total.u.toString())
                put("k_n", total.k.toString())
                put("in_bytes", total.inBytes.toString())
                put("out_bytes", total.outBytes.toString())
                put("api_n", stats.size.toString())
                put("apis", topApis)
                putSoVersion(this)
                put("tenant", tenant)
            },
        )
    }

    private fun failureEvent(
        failure: CompressDecompressFailure,
        nowMs: Long,
        sequence: Int,
    ) = ChannelAnomalyEvent(
        id = eventId(nowMs, "_z", sequence),
        status = ChannelAnomalyKind.COMPRESS_DECOMPRESS_FAIL,
        module = failure.path,
        reason = failure.api,
        firstAtMs = nowMs,
        lastAtMs = nowMs,
        network = runCatching { networkFields() }.getOrDefault(emptyMap()),
        extra = buildMap {
            put("alg", algorithmsOf(failure.declared))
            // Dictionary ids are written in hex, left-padded with zeros to eight digits.
            failure.declared?.zstdDictIds?.takeIf { it.isNotEmpty() }?.let { ids ->
                put("dict_ids", ids.joinToString(",") { it.toString(16).padStart(8, '0') })
            }
            // Added only when the reason adds something beyond the API name.
            if (failure.reason != failure.api) put("fail_reason", failure.reason)
            putSoVersion(this)
            put("tenant", tenant)
        },
    )

    private fun putSoVersion(output: MutableMap<String, String>) {
        val version = runCatching { soVersion() }.getOrNull()
        if (!version.isNullOrEmpty()) output["so_ver"] = version
    }

    companion object {
        private const val MAX_STATS_KEYS = 64
        private const val SAVE_EVERY_N = 50
        private const val SAVE_INTERVAL_MS = 300_000L

        private val json = Json { ignoreUnknownKeys = true }
        /**
         * Gzip support is reported as "deflate"; both give "zstd+deflate", and null or neither
         * gives "none".
         */
        fun algorithmsOf(declaration: CompressionDeclaration?): String = buildList {
            if (declaration?.supportsZstd == true) add("zstd")
            if (declaration?.supportsGzip == true) add("deflate")
        }.joinToString("+").ifEmpty { "none" }

        /**
         * For example, nowMs 42, "_s" and sequence 7 give "0000000000042_s00007"; a negative nowMs
         * is written as thirteen zeros.
         */
        private fun eventId(nowMs: Long, suffix: String, sequence: Int): String =
            "${nowMs.coerceAtLeast(0L).toString().padStart(13, '0')}${suffix}${sequence.toString().padStart(5, '0')}"
    }
}
