/*
 * Folds repeated danmaku in merge mode. It groups equal trimmed text whose times fall within a
 * window from the group's first item. From each group that is large enough, it keeps only the
 * first displayNum items. The result is a FoldedDanmakuList that carries each group's size under
 * the group's first id. runStagesFoldPeekOnly runs just the FoldStage entries of a stage list, in
 * order.
 */
package com.yy.myuko.shared.presentation.screen.episode.danmaku.fold.local

import com.yy.myuko.shared.domain.danmaku.model.DanmakuFoldConfig
import com.yy.myuko.shared.domain.danmaku.model.DanmakuFoldMode
import com.yy.myuko.shared.presentation.screen.episode.danmaku.pipeline.DanmakuListStage
import com.yy.myuko.shared.presentation.screen.episode.model.DanmakuUiModel
import com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku.DanmakuState

/** 折叠是否会合并列表：启用且为合并模式。 */
val DanmakuFoldConfig.mergesList: Boolean
    get() = enabled && mode == DanmakuFoldMode.Merge

/** 折叠后的列表，带每条保留弹幕折叠进的总条数（弹幕 id → 条数，仅达到阈值的组）。 */
class FoldedDanmakuList(
    items: List<DanmakuUiModel>,
    val countsById: Map<String, Int>,
) : List<DanmakuUiModel> by items

/**
 * 本地折叠：同一内容（去首尾空白）在 [DanmakuFoldConfig.windowSec] 秒窗口内出现至少
 * [DanmakuFoldConfig.minCount] 次时成组；合并模式下每组只保留最早的
 * [DanmakuFoldConfig.displayNum] 条，组内首条记下全组条数。配置未合并时原样返回。
 */
class FoldStage : DanmakuListStage {
    override fun apply(state: DanmakuState, list: List<DanmakuUiModel>): List<DanmakuUiModel> {
        val config = state.foldConfig
        // When not merging, or when the list is empty, the plain input list comes back rather than
        // a FoldedDanmakuList, so no counts are attached.
        if (!config.mergesList || list.isEmpty()) return list
        val windowMs = config.windowSec * 1000L
        // Each group opens at its first item's time; a later equal text outside the window opens a new one.
        val groups = ArrayList<MutableList<DanmakuUiModel>>()
        val openByText = HashMap<String, MutableList<DanmakuUiModel>>()
        // Sorting by time makes each group's first item its earliest. The output still keeps the
        // input order, because the filter below runs over the original list.
        for (model in list.sortedBy { it.timeMs }) {
            val text = model.content.trim()
            val open = openByText[text]
            // The window is inclusive. With a 5 s window and a first item at 10000, an item at
            // 15000 joins the group, while one at 15001 opens a new group that becomes the open
            // group for that text.
            if (open != null && model.timeMs - open.first().timeMs <= windowMs) {
                open += model
            } else {
                val group = mutableListOf(model)
                groups += group
                openByText[text] = group
            }
        }
        val dropped = HashSet<String>()
        val counts = HashMap<String, Int>()
        for (group in groups) {
            // Groups below minCount keep all their items and get no count.
            if (group.size < config.minCount) continue
            counts[group.first().id] = group.size
            // Example: a group of 5 with displayNum 2 keeps its two earliest items and drops the
            // other 3, and its first id records 5.
            group.drop(config.displayNum).forEach { dropped += it.id }
        }
        return FoldedDanmakuList(list.filterNot { it.id in dropped }, counts)
    }
}

/** 只跑 [stages] 中的折叠阶段（不做屏蔽过滤），用于折叠预览。 */
fun runStagesFoldPeekOnly(
    stages: List<DanmakuListStage>,
    state: DanmakuState,
    list: List<DanmakuUiModel>,
): List<DanmakuUiModel> =
    stages.filterIsInstance<FoldStage>().fold(list) { acc, stage -> stage.apply(state, acc) }
