package com.yy.myuko.shared.domain.ad

/** 某个 slot 被禁用时的备忘
 *  [recordedAtEpochMs] 为记录时间(毫秒) */
data class AdSlotDisabledMemo(
    val reason: String,
    val recordedAtEpochMs: Long
)
