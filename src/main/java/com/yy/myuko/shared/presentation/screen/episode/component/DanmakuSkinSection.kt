package com.yy.myuko.shared.presentation.screen.episode.component

/**
 * 弹幕皮肤选择面板的分组：标题 + 该分组下的皮肤列表。
 *
 * @param showNone 是否显示「无」选项。
 */
internal data class DanmakuSkinSection(
    val title: String,
    val options: List<DanmakuSkinOption>,
    val showNone: Boolean,
)
