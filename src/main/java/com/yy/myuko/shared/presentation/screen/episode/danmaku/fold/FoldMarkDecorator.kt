/*
 * Reads the fold count afresh on every call, so which danmaku get a badge always follows the
 * current countOf result rather than a cached one.
 */
package com.yy.myuko.shared.presentation.screen.episode.danmaku.fold

import com.yy.myuko.feature.danmaku.api.DanmakuInfo
import com.yy.myuko.feature.danmaku.ui.DanmakuCountBadge
import com.yy.myuko.feature.danmaku.ui.DanmakuDecoration
import com.yy.myuko.feature.danmaku.ui.DanmakuDecorator

/**
 * 折叠弹幕的合并计数标记：次数≥2 的弹幕画作计数徽标，其余交给 [next]。
 * 徽标的按下态与显示次数按帧读取 [FoldPlusOneBook]。
 */
class FoldMarkDecorator(
    private val next: DanmakuDecorator?,
    private val countOf: (String) -> Int? = EpisodeFoldCounts::countOf,
) : DanmakuDecorator {
    override fun decorationFor(danmaku: DanmakuInfo): DanmakuDecoration? {
        val floor = countOf(danmaku.id)
        // A count of 1 or null falls through; count 3 with a +1 record of 4 shows 4, while a
        // record of 2 still shows 3.
        if (floor != null && floor >= 2) {
            // id 捕获供闭包按帧读 FoldPlusOneBook 态用；显示次数取 +1 记录与折叠次数中的较大者。
            val id = danmaku.id
            return DanmakuCountBadge(
                floor,
                true,
                { FoldPlusOneBook.isPressed(id) },
                { FoldPlusOneBook.floorOf(id)?.let { maxOf(it, floor) } ?: floor },
            )
        }
        return next?.decorationFor(danmaku)
    }
}
