package com.yy.myuko.shared.domain.danmaku.model

/**
 * Decision results. Allow is a stateless singleton. Insufficient carries the threshold that the
 * user fell short of; two Insufficient decisions are equal whenever their thresholds match.
 */
sealed interface DanmakuCoinCheckDecision {
    data object Allow : DanmakuCoinCheckDecision

    data class Insufficient(val threshold: Int) : DanmakuCoinCheckDecision
}
