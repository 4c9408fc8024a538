/*
 * Works out a debug-controlled hold between an ad reporting loaded and the gate being released,
 * then performs that hold. preRollLoadedDelayMsOf gets a property key for the request's slot from
 * loadedDelayPropertyOf. It reads that key and parses the value into a non-negative millisecond
 * count with PreRollGateLoadedDelay.resolve. handOffLoadedToGate takes a count and either releases
 * at once or suspends for that long first, logging the hold and the release.
 */
package com.yy.myuko.shared.presentation.ad

import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.domain.ad.AdRequest
import com.yy.myuko.shared.domain.ad.FullScreenAdSlot
import com.yy.myuko.shared.domain.ad.AdSlot.HomeInterstitial
import com.yy.myuko.shared.domain.ad.AdSlot.PlayerInterstitial
import com.yy.myuko.shared.domain.ad.AdSlot.PlayerPreRoll
import com.yy.myuko.shared.domain.ad.AdSlot.PlayerSwitchEpisode
import com.yy.myuko.shared.presentation.navigation.readNavReentryDebugProperty

import kotlinx.coroutines.delay

private val preRollGateLoadedDelayLogger = logger("PreRollGateLoadedDelay")

/**
 * 把「广告已 loaded」交接给 gate：[delayMs]<=0 时立即调用 [release]；否则先扣住 [delayMs] 再放。
 * 取消语义：`delay` 抛出 CancellationException 时 [release] 不触发。
 */
suspend fun handOffLoadedToGate(delayMs: Long, correlationId: String, release: () -> Unit) {
    // Zero or a negative count releases synchronously, without suspending or logging.
    if (delayMs <= 0L) {
        release()
        return
    }
    preRollGateLoadedDelayLogger.i { "pre_roll_loaded_delay hold delayMs=$delayMs correlationId=$correlationId" }
    // If the coroutine is cancelled here, the release log line and release() are both skipped.
    delay(delayMs)
    preRollGateLoadedDelayLogger.i { "pre_roll_loaded_delay release delayMs=$delayMs correlationId=$correlationId" }
    release()
}

/**
 * loaded 展示延迟的调试开关键：仅 pre-roll、切集、播放页插屏与首页插屏槽位有，其它槽位返回 null（不延迟）。
 */
fun loadedDelayPropertyOf(slot: FullScreenAdSlot): String? = when (slot) {
    // Only these four slots get a key. Every other slot yields null and therefore no delay.
    PlayerPreRoll,
    PlayerSwitchEpisode,
    PlayerInterstitial,
    HomeInterstitial,
    -> ""
    else -> null
}

/**
 * 按槽位的调试开关经 [PreRollGateLoadedDelay.resolve] 解析 loaded 展示延迟（ms）；
 * 槽位无开关时返回 0，延迟为正时记日志。
 */
fun preRollLoadedDelayMsOf(
    event: AdRequest,
    readProperty: (String) -> String = { readNavReentryDebugProperty(it) },
): Long {
    // A null key returns 0 before readProperty is ever called.
    val property = loadedDelayPropertyOf(event.slot) ?: return 0L
    val delayMs = PreRollGateLoadedDelay.resolve { readProperty(property) }
    if (delayMs > 0) {
        preRollGateLoadedDelayLogger.i {
            "pre_roll_loaded_delay armed delayMs=$delayMs slot=${event.slot.code} property=$property correlationId=${event.correlationId}"
        }
    }
    return delayMs
}

/** DEBUG 用：loaded 展示延迟（ms）的解析；读不到、非数或非正时为 0（不延迟）。 */
object PreRollGateLoadedDelay {
    /**
     * Exceptions from read, blank text, non-integer text and non-positive values all give 0. For
     * example, " 1500 " trims to 1500 ms, while "1.5" fails toLongOrNull and gives 0.
     */
    fun resolve(read: () -> String?): Long =
        runCatching { read() }.getOrNull()?.trim()?.toLongOrNull()?.takeIf { it > 0L } ?: 0L
}
