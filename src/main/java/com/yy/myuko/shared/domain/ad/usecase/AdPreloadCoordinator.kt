/*
 * Chooses which full-screen placements to preload and keeps its own set of pooled ids in step with
 * an AdPreloadPort. onSdkReady and onConfigObserved record state and then call topUp. topUp does
 * nothing until the SDK is ready, slots exist and the pool is not abandoned; it then passes the
 * preloadable ids not yet pooled to refresh. refresh records load start times, calls the port
 * outside the lock, and then reconciles pooled with what the port reports. All mutable state is
 * guarded by one lock, and no synchronized block contains a suspend call.
 */
package com.yy.myuko.shared.domain.ad.usecase

import co.touchlab.kermit.Logger

import com.yy.myuko.core.platform.currentTimeMillis
import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.domain.ad.AdPreloadPort
import com.yy.myuko.shared.domain.ad.AdSlot
import com.yy.myuko.shared.domain.ad.AdSlotConfig
import com.yy.myuko.shared.domain.ad.AdSlot.TaskReward

/** 不参与预加载的实时位。 */
private val REALTIME_NO_PRELOAD: Set<AdSlot> = setOf(TaskReward)

internal val preloadLog: Logger = logger("AdPreload")

internal val adPoolLog: Logger = logger("AdPool")

/**
 * 全屏可预载 placement id 集：可展示、未被 [skipCodes] 跳过、非 splash 复用 app_id 的全屏位 placement，
 * 减去实时位与激励位使用的 placement（横竖两个 placement id，空值忽略）。
 */
fun computePreloadablePlacementIds(
    slots: Collection<AdSlotConfig>,
    skipCodes: Set<String>,
): Set<String> {
    // Empty ids are dropped, so a slot without a portrait id contributes only its landscape id.
    fun placementsOf(config: AdSlotConfig): List<String> =
        listOf(config.placementId, config.placementIdPortrait).filter { it.isNotEmpty() }

    // Reward and realtime placements are collected whatever their shouldShow or skip state. Any
    // placement shared with a full-screen slot is therefore never preloaded; for example,
    // full-screen {a, b} minus reward {b} gives {a}.
    val realtimePlacements = slots
        .filter {
            // Codes that fromCode cannot map yield null, which is neither realtime, reward nor
            // full-screen, so such slots are excluded from both sets.
            val s = AdSlot.fromCode(it.code)
            s in REALTIME_NO_PRELOAD || s?.isReward == true
        }
        .flatMap { placementsOf(it) }
        .toSet()
    val fullscreenPlacements = slots
        .filter {
            val s = AdSlot.fromCode(it.code)
            s?.isFullScreen == true &&
                s !in REALTIME_NO_PRELOAD &&
                it.shouldShow &&
                it.code !in skipCodes &&
                !it.splashPlacementIsAppId
        }
        .flatMap { placementsOf(it) }
        .toSet()
    return fullscreenPlacements - realtimePlacements
}

/**
 * 全屏广告预载协调：SDK 就绪且拿到广告位配置后，把可预载的 placement 交给 [AdPreloadPort]
 * 入池；VIP 豁免的广告位（[exemptReason] 非 null）不预载。[abandonPool] 后本进程不再预载。
 */
class AdPreloadCoordinator(
    private val port: AdPreloadPort,
    private val exemptReason: (AdSlot) -> String?,
    private val nowMs: () -> Long = { currentTimeMillis() },
) {
    private val lock = Any()
    private var slots: List<AdSlotConfig> = emptyList()
    private var sdkReady = false
    private var abandoned = false
    private val pooled = mutableSetOf<String>()
    private val loadStartedAt = mutableMapOf<String, Long>()

    // Only codes that map to an AdSlot can be skipped; a slot is skipped when exemptReason returns
    // a non-null reason for it.
    private fun skipCodes(slots: List<AdSlotConfig>): Set<String> =
        slots.filter { config -> AdSlot.fromCode(config.code)?.let(exemptReason) != null }.map { it.code }.toSet()

    /** SDK 初始化成功：已有配置时开始预载。 */
    suspend fun onSdkReady() {
        synchronized(lock) { sdkReady = true }
        topUp()
    }

    /** 下发了新的广告位配置：SDK 已就绪时按新配置预载。 */
    suspend fun onConfigObserved(slots: List<AdSlotConfig>) {
        synchronized(lock) { this.slots = slots }
        topUp()
    }

    /** 放弃预载池：清空已入池的广告，本进程不再预载。 */
    suspend fun abandonPool() {
        val ids = synchronized(lock) {
            abandoned = true
            // The ids are copied and cleared inside the lock, so a concurrent refresh sees an
            // empty, abandoned pool.
            pooled.toList().also { pooled.clear() }
        }
        preloadLog.i { "AdPreload abandon pool size=${ids.size}" }
        if (ids.isNotEmpty()) port.drop(ids)
    }

    private suspend fun topUp() {
        val wanted = synchronized(lock) {
            // This return leaves topUp from inside the inline synchronized block, releasing the
            // lock.
            if (!sdkReady || abandoned || slots.isEmpty()) return
            // Already pooled ids are subtracted, so only missing placements are requested.
            computePreloadablePlacementIds(slots, skipCodes(slots)) - pooled
        }
        if (wanted.isNotEmpty()) refresh(wanted.toList())
    }

    /** 池中某广告位的视图；没有该位配置时为 null。 */
    fun poolView(slot: AdSlot): AdPoolSlotView? = synchronized(lock) {
        val config = slots.firstOrNull { it.code == slot.code } ?: return null
        AdPoolSlotView(
            config = config,
            pooledIds = pooled.toSet(),
            vipSkipped = exemptReason(slot) != null,
            poolUsable = sdkReady && !abandoned,
        )
    }

    /** Time the pooled ad of [placementId] was loaded into the pool; null when not pooled. */
    fun loadedAtMs(placementId: String): Long? = synchronized(lock) {
        // loadStartedAt is never cleared, so the pooled check stops stale times from being
        // reported for ids that were dropped or failed.
        if (placementId in pooled) loadStartedAt[placementId] else null
    }

    // Unlike loadedAtMs, this returns the time even when the load failed or the id was later
    // dropped.
    fun lastLoadStartedAtMs(placementId: String): Long? = synchronized(lock) { loadStartedAt[placementId] }

    fun isReady(placementId: String): Boolean = port.isReady(placementId)

    /** (Re)loads these ids into the pool; returns the ids pooled afterwards. */
    suspend fun refresh(placementIds: List<String>): Set<String> {
        // When the pool is abandoned or the SDK is not ready, the current pooled snapshot is
        // returned without loading anything.
        if (synchronized(lock) { abandoned || !sdkReady }) return synchronized(lock) { pooled.toSet() }
        val started = nowMs()
        // All ids share one start time, recorded before loading, so an in-progress load is already
        // visible.
        synchronized(lock) { placementIds.forEach { loadStartedAt[it] = started } }
        val nowPooled = port.preload(placementIds)
        adPoolLog.d { "AdPool refresh ids=${placementIds.size} pooled=${nowPooled.size}" }
        // A pool abandoned while this load ran takes none of it: what was loaded is dropped.
        val (pooledNow, abandonedMeanwhile) = synchronized(lock) {
            // Example: requesting [a, b] when the port returns {b, c} removes a and adds b; c is
            // ignored because it was not requested.
            pooled.removeAll(placementIds.toSet() - nowPooled)
            if (!abandoned) pooled.addAll(nowPooled.intersect(placementIds.toSet()))
            pooled.toSet() to abandoned
        }
        // Dropping happens outside the lock because port.drop is a suspend call.
        if (abandonedMeanwhile) port.drop(nowPooled.intersect(placementIds.toSet()).toList())
        return pooledNow
    }

    suspend fun drop(placementIds: List<String>) {
        // The local set is updated before the port call, so readers stop seeing these ids as
        // pooled right away.
        synchronized(lock) { pooled.removeAll(placementIds.toSet()) }
        port.drop(placementIds)
    }
}
