package com.yy.myuko.shared.domain.danmaku.model

/**
 * Stored snapshot of the coin check. canSend and exempt are passed in rather than derived from
 * coinThreshold and userCoin, so whoever builds one must keep them consistent.
 *
 * Three booleans and two numbers are positional. Swapping coinCheckEnabled, canSend and exempt
 * compiles silently.
 */
data class DanmakuCoinCheck(
    val coinCheckEnabled: Boolean,
    val coinThreshold: Int,
    // userCoin takes part in equality and hashing even though no getter exposes it.
    private val userCoin: Long,
    val canSend: Boolean,
    val exempt: Boolean,
)

/** 阈值非正时回落为 100。 */
fun DanmakuCoinCheck.toDecision(): DanmakuCoinCheckDecision =
    if (coinCheckEnabled && !canSend && !exempt) {
        DanmakuCoinCheckDecision.Insufficient(coinThreshold.takeIf { it > 0 } ?: 100)
    } else {
        DanmakuCoinCheckDecision.Allow
    }
