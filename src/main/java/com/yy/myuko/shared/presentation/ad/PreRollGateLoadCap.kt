package com.yy.myuko.shared.presentation.ad

import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.domain.ad.AdRequest
import com.yy.myuko.shared.domain.ad.AdSlot.PlayerPreRoll
import com.yy.myuko.shared.domain.ad.AdSlot.PlayerSwitchEpisode
import com.yy.myuko.shared.domain.ad.AdSlot.TaskReward

private val preRollGateLoadCapLogger = logger("PreRollGateLoadCap")

/** 组 load cap 命中的结构化日志行（缺省字段写 "-"）。 */
fun adGateLoadCapHitLine(hit: AdLoadCapHit): String =
    "event=ad_gate_load_cap_hit slot=${hit.slotCode ?: "-"} capMs=${hit.capMs} waitedMs=${hit.waitedMs} " +
        "totalCapMs=${hit.totalCapMs ?: "-"} startupGate=${hit.startupGate} correlationId=${hit.correlationId}"

/**
 * load-phase cap 决议：取 [capMs] 与正的 [AdRequest.startupGateLoadCapMs] 中较小者；
 * 仅 pre-roll / 切集槽位、未置 holdForShowTrigger、无 preparedRewardSession，且该值在
 * (0, [preparedPrerollLoadCapMs]) 内时返回，其余返回 null。
 */
fun loadPhaseCapMsOf(
    event: AdRequest,
    preparedPrerollLoadCapMs: Long,
    capMs: Long = PreRollGateLoadCap.currentMs,
): Long? {
    // An absent or non-positive startupGateLoadCapMs falls back to capMs. For example, capMs 8000
    // with startup 5000 gives 5000, and startup 0 gives 8000.
    val fullLoadCapMs = minOf(
        capMs,
        event.startupGateLoadCapMs?.takeIf { it > 0L } ?: capMs,
    )
    val eligible = (event.slot == PlayerPreRoll || event.slot == PlayerSwitchEpisode) &&
        !event.holdForShowTrigger &&
        event.preparedRewardSession == null &&
        fullLoadCapMs > 0L &&
        fullLoadCapMs < preparedPrerollLoadCapMs
    return if (eligible) fullLoadCapMs else null
}

/**
 * 切集 gate 的总预算：仅切集槽位、未置 holdForShowTrigger、无 preparedRewardSession 且
 * [AdRequest.switchGateRemainingMs] 非空时返回其值（不小于 0），其余返回 null。
 */
fun switchGateTotalCapMsOf(event: AdRequest): Long? {
    val remainingMs = event.switchGateRemainingMs ?: return null
    val hardSkeletonSlot = event.slot == PlayerSwitchEpisode &&
        !event.holdForShowTrigger &&
        event.preparedRewardSession == null
    // A negative remaining budget becomes 0 instead of null, so a spent budget still yields a cap.
    return remainingMs.coerceAtLeast(0L).takeIf { hardSkeletonSlot }
}

/**
 * task-reward 的 live load cap：仅 task-reward 槽位、无 preparedRewardSession、未置 holdForShowTrigger，
 * 且 12s 小于 [preparedLiveLoadCapMs] 时返回 12s，其余返回 null。
 */
fun taskRewardLiveLoadCapMsOf(
    event: AdRequest,
    preparedLiveLoadCapMs: Long,
): Long? {
    val liveLoadCapMs = 12_000L
    val eligible = event.slot == TaskReward &&
        event.preparedRewardSession == null &&
        !event.holdForShowTrigger &&
        liveLoadCapMs < preparedLiveLoadCapMs
    return if (eligible) liveLoadCapMs else null
}

/**
 * DEBUG 用：前贴片门控的加载上限（毫秒）。
 *
 * 默认值：未设置 → 12s
 */
object PreRollGateLoadCap {
    /**
     * parse(null) always yields 12000, so currentMs never changes.
     */
    val currentMs: Long by lazy { parse(null) }

    /** 默认 12s；仅接受 [1,29] 秒（= ms [1000,29000]）。 */
    fun parse(value: String?): Long {
        // Fractions are allowed and truncated to whole ms: "1.5" gives 1500, and
        // "0.9995" gives 999, which is rejected. NaN casts to 0 and is rejected.
        val ms = value?.trim()?.toDoubleOrNull()?.let { (it * 1_000.0).toLong() }
        return ms?.takeIf { 1000L <= it && it < 29001L } ?: 12000L
    }
}
