package com.yy.myuko.shared.presentation.screen.welfare

/**
 * 金币余额卡的候选数字文本，以及渲染该文本所用的字号 [fontSizeSp]。
 * [abbreviated] 标记该文本是否为缩写形式。
 */
data class CoinBalanceCandidate(
    val text: String,
    val fontSizeSp: Int,
    val abbreviated: Boolean,
)
