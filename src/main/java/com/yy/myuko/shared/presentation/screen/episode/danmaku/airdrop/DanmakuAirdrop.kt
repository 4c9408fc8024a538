package com.yy.myuko.shared.presentation.screen.episode.danmaku.airdrop

import kotlin.ranges.IntRange

/**
 * One "空降" (airdrop) jump target parsed out of a danmaku comment.
 *
 * [positionMs] is the timeline position to jump to. [range] is the inclusive character span of
 * "空降" + the time within the comment text.
 */
data class DanmakuAirdrop(
    val positionMs: Long,
    private val range: IntRange,
)
