/*
 * Decides whether a debug switch is armed for pre-roll and switch-episode requests, and if so,
 * holds back SDK terminal events on the UI channel. preRollForceTimeoutOf resolves the switch
 * through PreRollGateForceTimeout.resolve. forceTimeoutEventFilter uses an enabled flag to choose
 * between passing events through and holding them. forceTimeoutGateReady treats the gate as ready
 * only when the ad is loaded and no forced timeout has fired.
 */
package com.yy.myuko.shared.presentation.ad

import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.ad.facade.AdEvent
import com.yy.myuko.shared.domain.ad.AdRequest
import com.yy.myuko.shared.domain.ad.AdSlot.PlayerPreRoll
import com.yy.myuko.shared.domain.ad.AdSlot.PlayerSwitchEpisode
import com.yy.myuko.shared.presentation.navigation.readNavReentryDebugProperty

private val preRollGateForceTimeoutLogger = logger("PreRollGateForceTimeout")

/**
 * 包装发往 UI 通道的 [AdEvent]。[enabled]=false 时原样返回 [deliver]；
 * [enabled]=true 时，经 [reduceAdEvent] 判为 [RenderStep.Settle] 的 SDK 终局事件被扣住（只记日志、不送达），
 * 其余事件照常透传给 [deliver]。
 */
fun forceTimeoutEventFilter(
    enabled: Boolean,
    correlationId: String,
    deliver: (AdEvent) -> Unit,
): (AdEvent) -> Unit {
    // When disabled, the same deliver function is returned, so events get no wrapper and no
    // classification.
    if (!enabled) return deliver
    return { event ->
        val step = reduceAdEvent(event, false)
        // Settle steps are logged and dropped, and this filter never delivers them later.
        if (step is RenderStep.Settle) {
            preRollGateForceTimeoutLogger.w {
                "forcetimeout5502 hold sdk terminal ${event.debugName()} until load cap, correlationId=$correlationId"
            }
        } else {
            deliver(event)
        }
    }
}

/**
 * 仅 pre-roll / 切集槽位：经调试开关解析是否启用 force timeout，启用时记日志。
 * 其它槽位返回 false。
 */
fun preRollForceTimeoutOf(
    event: AdRequest,
    readProperty: (String) -> String = { readNavReentryDebugProperty(it) },
): Boolean {
    // Any other slot returns false before the property is read, so nothing is logged for it.
    val isPreRollSlot = event.slot == PlayerPreRoll || event.slot == PlayerSwitchEpisode
    if (!isPreRollSlot) return false
    val armed = PreRollGateForceTimeout.resolve { readProperty("") }
    if (armed) {
        preRollGateForceTimeoutLogger.w {
            "forcetimeout5502 armed: hold every SDK terminal until load cap, slot=${event.slot.code} correlationId=${event.correlationId}"
        }
    }
    return armed
}

/**
 * 仅当未触发 force timeout 且 [loaded] 为 true 时返回 true。
 */
fun forceTimeoutGateReady(
    forceTimeoutFired: Boolean,
    loaded: Boolean,
): Boolean = !forceTimeoutFired && loaded

/** DEBUG 用：force timeout 开关的解析；"1" 或 "true"（不分大小写）为开，读不到或其它值为关。 */
object PreRollGateForceTimeout {
    /**
     * A reader that throws, a null value or any other text counts as off. For example, " TRUE "
     * trims and lowercases to "true" and counts as on.
     */
    fun resolve(read: () -> String?): Boolean =
        runCatching { read() }.getOrNull()?.trim()?.lowercase().let { it == "1" || it == "true" }
}
