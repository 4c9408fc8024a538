package com.yy.myuko.shared.presentation.screen.episode.season

/** 季 tab 的展示模型。 */
public data class SeasonTabUiModel(
    val videoId: String,
    val label: String,
    val isSelected: Boolean,
    val isUpdating: Boolean,
    /** 子标题：空 / 共NN集 / 更新中 */
    val subText: String,
)
