/*
 * A list stage that removes danmaku whose kind is blocked in the state's typeBlock.
 */
package com.yy.myuko.shared.presentation.screen.episode.danmaku.filter

import com.yy.myuko.feature.danmaku.api.DanmakuLocation
import com.yy.myuko.shared.domain.danmaku.model.DanmakuTypeBlock
import com.yy.myuko.shared.presentation.screen.episode.danmaku.pipeline.DanmakuListStage
import com.yy.myuko.shared.presentation.screen.episode.model.DanmakuUiModel
import com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku.DanmakuState

/** 类型屏蔽：去掉 [DanmakuTypeBlock] 中被屏蔽类型（滚动 / 顶部 / 底部 / 彩色 / 高级）的弹幕。 */
object TypeBlockStage : DanmakuListStage {
    override fun apply(state: DanmakuState, list: List<DanmakuUiModel>): List<DanmakuUiModel> {
        val block = state.typeBlock
        // When no kind is blocked, the same list instance is returned without being copied.
        if (!block.any) return list
        // A danmaku is dropped if any of these hold: its location's flag is set; colourful is
        // blocked and its colour counts as colourful; or advanced is blocked and it has a
        // positioned value.
        return list.filterNot { model ->
            when (model.location) {
                DanmakuLocation.NORMAL -> block.scroll
                DanmakuLocation.TOP -> block.top
                DanmakuLocation.BOTTOM -> block.bottom
            } ||
                (block.colorful && DanmakuTypeBlock.isColorful(model.color)) ||
                (block.advanced && model.positioned != null)
        }
    }
}
