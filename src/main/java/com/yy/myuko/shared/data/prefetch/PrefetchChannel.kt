/*
 * Gates batch prefetch runs. The constructor starts a collector in appScope that tries a run
 * whenever "visible and not starting playback" turns true. runIfAllowed checks in order:
 * start-play yield, offline state, minimum interval and hit tier. Only after all pass does it
 * stamp the time, run the batch and record it as done. markUsed feeds the hit counts that decide
 * the tier.
 */
package com.yy.myuko.shared.data.prefetch

import co.touchlab.kermit.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** 预读通道：按门控条件跑一批预读，并记下预读被用上的次数（命中率分档的来源）。 */
interface PrefetchChannel {
    /** 门控放行时跑一批预读并返回 true；不放行返回 false。 */
    suspend fun runIfAllowed(): Boolean

    /** 一次预读的内容被用上了。 */
    fun markUsed()
}

/**
 * [PrefetchChannel] 默认实现。门控：应用在前台、不在起播让行中、网络不确定离线、距上一批不少于
 * [minIntervalMs]，且按命中率分档——[PrefetchHitTier.Off] 不预读，[PrefetchHitTier.WifiOnly] 只在
 * [meteredProvider] 为 true（wifi/ethernet）时预读。每当应用回到前台且不在起播中，在 [appScope] 里试一批。
 */
class DefaultPrefetchChannel(
    private val appScope: CoroutineScope,
    appVisible: Flow<Boolean>,
    private val startPlayActive: StateFlow<Boolean>,
    private val onlineProvider: () -> Boolean?,
    private val batchLoad: suspend () -> Unit,
    private val clock: () -> Long,
    private val hitStore: PrefetchHitStore,
    private val meteredProvider: () -> Boolean?,
    private val minIntervalMs: Long = MIN_INTERVAL_MS,
) : PrefetchChannel {
    /**
     * Held for the whole batch. A concurrent caller waits, then sees the new lastRunAtMs and
     * returns false.
     */
    private val runLock = Mutex()
    /**
     * Kept in memory only, so the first call after construction skips the interval check.
     */
    private var lastRunAtMs: Long? = null
    private val log = Logger.withTag("Prefetch")

    init {
        appScope.launch {
            // distinctUntilChanged with the filter fires only on transitions to true. Staying
            // visible does not trigger repeat runs.
            combine(appVisible, startPlayActive) { visible, starting -> visible && !starting }
                .distinctUntilChanged()
                .filter { it }
                .collect { runIfAllowed() }
        }
    }

    override suspend fun runIfAllowed(): Boolean = runLock.withLock {
        if (startPlayActive.value) return false
        // A null connectivity value is allowed. Only an explicit false blocks the run.
        if (onlineProvider() == false) return false
        val now = clock()
        val last = lastRunAtMs
        // For example, with a 600_000 ms interval, last 1_000_000 and now 1_500_000 differ by
        // 500_000, so the run is refused.
        if (last != null && now - last < minIntervalMs) return false
        val tier = hitStore.counts().tier()
        when (tier) {
            PrefetchHitTier.Off -> return false
            // A null reading blocks the run too. Only an explicit true passes.
            PrefetchHitTier.WifiOnly -> if (meteredProvider() != true) return false
            PrefetchHitTier.Full -> Unit
        }
        // Stamped before batchLoad, so the interval counts from the start of the batch.
        lastRunAtMs = now
        batchLoad()
        hitStore.recordDone()
        log.i { "prefetch_batch tier=$tier" }
        true
    }

    override fun markUsed() = hitStore.recordUsed()

    private companion object {
        // Ten minutes, i.e. 600_000 ms.
        const val MIN_INTERVAL_MS = 10 * 60 * 1000L
    }
}
