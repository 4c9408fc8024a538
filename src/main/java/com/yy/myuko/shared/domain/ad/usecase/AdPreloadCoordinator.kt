package com.yy.myuko.shared.domain.ad.usecase

import co.touchlab.kermit.Logger

import com.yy.myuko.core.platform.logger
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
    fun placementsOf(config: AdSlotConfig): List<String> =
        listOf(config.placementId, config.placementIdPortrait).filter { it.isNotEmpty() }

    // Not filtered by shouldShow or skipCodes, so hidden or skipped reward and realtime slots
    // still withhold their placements.
    val realtimePlacements = slots
        .filter {
            val s = AdSlot.fromCode(it.code)
            // Unknown codes give null and never match here.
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
    // Shared ids are dropped. Fullscreen {A, B} minus reward {B} gives {A}.
    return fullscreenPlacements - realtimePlacements
}
