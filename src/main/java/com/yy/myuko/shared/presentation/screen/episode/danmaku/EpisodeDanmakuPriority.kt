/*
 * Builds a per-danmaku priority classifier. Own messages rank 3, airdrop texts 2, liked or heavily
 * liked messages 1, and the rest 0. The like threshold comes from the list captured by of.
 */
package com.yy.myuko.shared.presentation.screen.episode.danmaku

import com.yy.myuko.feature.danmaku.api.DanmakuInfo
import com.yy.myuko.shared.presentation.screen.episode.danmaku.airdrop.DanmakuAirdropParser
import com.yy.myuko.shared.presentation.screen.episode.danmaku.host.EpisodeDanmakuExtra
import com.yy.myuko.shared.presentation.screen.episode.model.DanmakuUiModel

object EpisodeDanmakuPriority {
    fun of(list: List<DanmakuUiModel>): (DanmakuInfo) -> Int {
        // The threshold is computed at most once per classifier, and only when some message
        // reaches the like check.
        val threshold by lazy { highLikeThreshold(list) }
        return { info ->
            when {
                info.isSelf -> PRIORITY_SELF
                info.positioned != null -> PRIORITY_TAIL
                // The substring test runs first, so only texts containing that marker are parsed.
                info.text.contains("空降") && DanmakuAirdropParser.parseAll(info.text).isNotEmpty() -> PRIORITY_AIRDROP
                else -> {
                    val extra = (info.extra as? EpisodeDanmakuExtra)?.model
                    when {
                        extra == null -> PRIORITY_TAIL
                        // A message the user liked qualifies regardless of its count.
                        extra.liked == true || extra.likes >= threshold -> PRIORITY_HIGH_LIKE
                        else -> PRIORITY_TAIL
                    }
                }
            }
        }
    }

    fun highLikeThreshold(list: List<DanmakuUiModel>): Int {
        if (list.isEmpty()) return REL_THRESHOLD
        val likes = IntArray(list.size) { list[it].likes }
        likes.sortDescending()
        // With 100 entries the index is 5, the sixth-highest count. With 10 entries it is 0, the
        // maximum.
        val index = (likes.size * REL_PERCENTILE).toInt()
            .coerceIn(0, likes.lastIndex)
        // The result is capped at 1000 and floored at 1, so zero-like messages never qualify.
        return minOf(REL_THRESHOLD, likes[index]).coerceAtLeast(1)
    }

    private const val PRIORITY_SELF = 3
    private const val PRIORITY_AIRDROP = 2
    private const val PRIORITY_HIGH_LIKE = 1
    private const val PRIORITY_TAIL = 0

    /** 术语 high_like_threshold：历史点赞前 5% 与 1000 取较小。 */
    private const val REL_PERCENTILE = 0.05

    private const val REL_THRESHOLD = 1000
}
