/*
 * Builds one episode's ads from a switch and the resolved candidates. A closed switch gives an
 * empty list. Otherwise ads are sorted by timeMs and given the switch's style, and candidates that
 * already match are kept as they are.
 */
package com.yy.myuko.shared.presentation.screen.episode.danmaku.ad

/**
 * 一话的广告品。`of` 从解析后的候选集选取此话的广告，款式统一为开关的款式。
 */
data class DanmakuAdEpisode(
    val switch: DanmakuAdSwitch,
    val ads: List<AdDanmaku>,
) {
    companion object {
        /** 开关未开时的空品；[DanmakuAdLoader] 加载完成前的初值。 */
        val Off = DanmakuAdEpisode(switch = DanmakuAdSwitch.Fallback, ads = emptyList())

        /**
         * 候选选取：开关没开则无广告；否则按时间排序，每条都改成开关的款式。
         */
        fun of(switch: DanmakuAdSwitch, candidates: List<AdDanmaku>): DanmakuAdEpisode {
            if (!switch.opened) return DanmakuAdEpisode(switch, emptyList())
            // sortedBy is stable, so ads with the same timeMs keep their candidate order.
            val list = candidates.sortedBy { it.timeMs }.map { candidate ->
                if (candidate.style == switch.style) candidate else candidate.copy(style = switch.style)
            }
            return DanmakuAdEpisode(switch, list)
        }
    }
}
