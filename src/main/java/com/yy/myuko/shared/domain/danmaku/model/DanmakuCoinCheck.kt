package com.yy.myuko.shared.domain.danmaku.model

/** 阈值非正时回落为 100。 */
fun DanmakuCoinCheck.toDecision(): DanmakuCoinCheckDecision =
    if (coinCheckEnabled && !canSend && !exempt) {
        DanmakuCoinCheckDecision.Insufficient(coinThreshold.takeIf { it > 0 } ?: 100)
    } else {
        DanmakuCoinCheckDecision.Allow
    }
