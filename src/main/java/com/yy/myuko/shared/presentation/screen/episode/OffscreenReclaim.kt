package com.yy.myuko.shared.presentation.screen.episode

/**
 * 收起回收记录：哪一档、离开时的位置与原因。
 */
internal data class OffscreenReclaim(
    val tag: String,
    val positionMs: Long,
    val reason: String,
)
