/*
 * Filters the danmaku list through a chain of stages. Each stage reads its settings from the state
 * and returns a list. runStages feeds each stage's output into the next in list order, so an empty
 * stage list returns the input unchanged.
 */
package com.yy.myuko.shared.presentation.screen.episode.danmaku.pipeline

import com.yy.myuko.shared.presentation.screen.episode.model.DanmakuUiModel
import com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku.DanmakuState

/** 弹幕列表过滤阶段：按 [DanmakuState] 的设置把列表变换为下一阶段的输入。 */
interface DanmakuListStage {
    fun apply(state: DanmakuState, list: List<DanmakuUiModel>): List<DanmakuUiModel>
}

/** 屏蔽词：开关打开时去掉内容含任一屏蔽词的弹幕（不区分大小写）。 */
object BlockedWordsStage : DanmakuListStage {
    override fun apply(state: DanmakuState, list: List<DanmakuUiModel>): List<DanmakuUiModel> {
        if (!state.blockedWordsEnabled) return list
        // Blank words are dropped first because contains with an empty string matches every
        // content, which would hide all danmaku.
        val words = state.blockedWords.filter { it.isNotBlank() }
        if (words.isEmpty()) return list
        // With two words, a danmaku is kept only when its content contains neither of them.
        return list.filter { model -> words.none { model.content.contains(it, ignoreCase = true) } }
    }
}

/** 按顺序跑完 [stages]，得到可见弹幕列表。 */
fun runStages(
    stages: List<DanmakuListStage>,
    state: DanmakuState,
    list: List<DanmakuUiModel>,
): List<DanmakuUiModel> = stages.fold(list) { acc, stage -> stage.apply(state, acc) }
