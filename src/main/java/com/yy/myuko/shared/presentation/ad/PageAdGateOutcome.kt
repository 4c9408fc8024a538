package com.yy.myuko.shared.presentation.ad

import arrow.core.Either

import com.yy.myuko.shared.domain.ad.AdError
import com.yy.myuko.shared.domain.ad.AdSuccess

/**
 * 单次页面广告 gate 的结果封装：广告结果 [result] 与等待时长 [waitMs]（ms）。
 */
data class PageAdGateOutcome(
    val result: Either<AdError, AdSuccess>?,
    val waitMs: Long,
)
