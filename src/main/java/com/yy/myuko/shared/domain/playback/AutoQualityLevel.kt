package com.yy.myuko.shared.domain.playback

/**
 * 画质梯档：标识码、排序用 rank、是否可切换。Auto 与 Manual 模式共用。
 *
 * 区别于每 tick 变化的 [AutoQualitySnapshot]。
 */
data class AutoQualityLevel(
    val code: String,
    val rank: Int,
    val switchable: Boolean,
)
