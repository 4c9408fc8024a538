package com.yy.myuko.feature.videoplayer.player

import com.yy.myuko.feature.videoplayer.data.PlaybackNetworkSnapshot

/**
 * Before the first frame, a first-frame or buffering timeout on a slow network is the network's
 * fault, not the engine's: the watch vetoes that engine fallback. A veto while bytes still flow
 * ([isBytesFlowingVeto]) only waits; a veto on a slow or silent network also leaves a net-slow
 * signal. An upstream silent for [SILENT_GIVE_UP_MS] with no media byte is given up once per
 * request.
 */
internal class FirstFrameNetSlowWatch(
    private val clock: () -> Long,
    private val snapshot: () -> PlaybackNetworkSnapshot,
    private val rendered: () -> Boolean,
) {
    /** What the network looked like when the watch vetoed. */
    data class Signal(
        val host: String,
        val segment: String,
        val atMs: Long,
        val kbps: Long,
    )

    /** Whether the last veto was the first of this request (a repeat only renews it). */
    @Volatile
    var lastVetoFresh: Boolean = false
        private set

    /** The host given up on as silent; null until a give-up. */
    @Volatile
    var upstreamSilentHost: String? = null
        private set

    private var vetoed = false
    private var signal: Signal? = null
    private var hintTaken = false
    private var silentGivenUp = false

    @Synchronized
    fun onNewRequest() {
        lastVetoFresh = false
        upstreamSilentHost = null
        vetoed = false
        signal = null
        hintTaken = false
        silentGivenUp = false
    }

    /** The veto on a fallback for [reason] from [fromEngine]; null lets it run. */
    @Synchronized
    fun vetoReason(reason: String, fromEngine: String, rendered: Boolean): String? {
        if (rendered || this.rendered()) return null
        if (reason != "FIRST_FRAME_TIMEOUT" && reason != "BUFFERING_TIMEOUT") return null
        val net = snapshot()
        val noDataMs = net.noDataDurationMs
        val throughput = net.throughputBps
        val veto = when {
            noDataMs != null && noDataMs >= SILENT_MS -> "net_slow:silent"
            throughput != null && throughput in 1 until SLOW_BPS -> "net_slow:throughput"
            throughput != null && throughput >= SLOW_BPS && (noDataMs == null || noDataMs < SILENT_MS) ->
                "$BYTES_FLOWING:${fromEngine.lowercase()}"
            else -> null
        } ?: return null
        lastVetoFresh = !vetoed
        vetoed = true
        if (!isBytesFlowingVeto(veto)) {
            signal = Signal("-", reason.lowercase(), clock(), (throughput ?: 0L) / 1000L)
        }
        return veto
    }

    fun lastSignal(): Signal? = signal

    /** True once per request, so one net-slow stall is reported per request. */
    @Synchronized
    fun takeHint(): Boolean {
        if (hintTaken) return false
        hintTaken = true
        return true
    }

    /** How long until a silent upstream is given up; null when it is not silent. */
    fun silentGiveUpDelayMs(): Long? {
        if (silentGivenUp || rendered()) return null
        val noDataMs = snapshot().noDataDurationMs ?: return null
        return (SILENT_GIVE_UP_MS - noDataMs).coerceAtLeast(0L)
    }

    /** Gives up on a silent upstream once: before the first frame, with no media byte read. */
    @Synchronized
    fun takeSilentGiveUp(reason: String, engine: String, rendered: Boolean, mediaBytes: Long?): Boolean {
        if (silentGivenUp || rendered || mediaBytes == null || mediaBytes > 0L) return false
        val noDataMs = snapshot().noDataDurationMs ?: return false
        if (noDataMs < SILENT_GIVE_UP_MS) return false
        silentGivenUp = true
        upstreamSilentHost = signal?.host ?: "-"
        return true
    }

    companion object {
        const val SILENT_MS = 4_000L
        const val SILENT_GIVE_UP_MS = 10_000L
        const val SLOW_BPS = 400_000L
        private const val BYTES_FLOWING = "bytes_flowing"

        fun isBytesFlowingVeto(veto: String?): Boolean = veto?.startsWith(BYTES_FLOWING) == true
    }
}
