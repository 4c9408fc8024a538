/*
 * Turns a tap on a folded danmaku's badge into a single +1 request. begin claims the id, and a
 * decoration refresh shows the pressed badge at once. The request's callback then reports back to
 * FoldPlusOneBook and refreshes again only on failure, when the record has been removed.
 */
package com.yy.myuko.shared.presentation.screen.episode.danmaku.fold

import com.yy.myuko.feature.danmaku.interaction.DanmakuTap
import com.yy.myuko.feature.danmaku.interaction.DanmakuTapResult
import com.yy.myuko.feature.danmaku.interaction.DanmakuTapRouter
import com.yy.myuko.shared.presentation.screen.episode.EpisodeAction

/**
 * 折叠弹幕点击路由：次数≥2 且点中徽标区域时做 +1（经 [FoldPlusOneBook] 去重），并消费点击；
 * 否则交给菜单。
 */
class FoldPlusOneTapRouter(
    private val countOf: (String) -> Int? = EpisodeFoldCounts::countOf,
    private val onAction: (EpisodeAction) -> Unit,
) : DanmakuTapRouter {
    override fun route(tap: DanmakuTap): DanmakuTapResult {
        val id = tap.danmaku.id
        val n = countOf(id)
        if (n == null || n < MIN_COUNT || !isPlaneHit(tap)) return DanmakuTapResult.ShowMenu
        val content = tap.danmaku.content.text
        // 仅首次 begin 成功者发起 +1。
        if (FoldPlusOneBook.begin(id, n)) {
            onAction(EpisodeAction.RefreshDanmakuDecoration(id)) // 标记立即切换
            onAction(
                EpisodeAction.PlusOneFoldDanmaku(
                    content,
                    {
                        FoldPlusOneBook.onResult(id, it)
                        // 失败时记录已撤销，需刷新标记。
                        if (!it) onAction(EpisodeAction.RefreshDanmakuDecoration(id))
                    },
                ),
            )
        }
        // A repeated tap on an id that is already recorded is still consumed, so it neither opens
        // the menu nor sends another request.
        return DanmakuTapResult.Consumed
    }

    /**
     * 点击是否落在弹幕右端、宽为 1.9 倍弹幕高度的区域内。
     */
    private fun isPlaneHit(tap: DanmakuTap): Boolean {
        val z = tap.danmakuLeftPx // 弹幕左界
        val x = tap.danmakuWidthPx // 弹幕宽度
        if (z.isNaN() || x.isNaN()) return false
        val right = z + x
        val clickX = tap.clickOffset.x
        // Example: left 100, width 300 and height 40 give a hit span of 324 to 400 px; a NaN bound
        // counts as a miss.
        return clickX <= right && clickX >= right - tap.danmakuHeightPx * 1.9f
    }

    companion object {
        /** 可点击⇔次数≥2。 */
        private const val MIN_COUNT = 2
    }
}
