package com.yy.myuko.feature.advertising

/**
 * @property strategy 关联的 [StrategyMark]，可为 null。
 */
data class OpenFirm(
    val firmId: Int,
    val firmName: String,
    val openedAtMs: Long,
    val reason: String,
    val retrip: Boolean,
    val strategy: StrategyMark?,
)
