package com.yy.myuko.shared.presentation.screen.episode.model

import com.yy.myuko.shared.presentation.screen.episode.PlaybackParseMode

/**
 * 播出源信息（展示用）。
 *
 * @param parseModeName 解析模式的展示名称
 * @param parseMode 结构化解析模式（UI 层，业务映射请在 presentation 映射层完成）
 */
data class PlayerUiItem(
    val id: Int,
    val playerName: String,
    val playerCode: String,
    val sortOrder: Int,
    val parseModeName: String,
    val parseMode: PlaybackParseMode,
    val parseScript: String,
    val isLoaded: Boolean = true,
    val isLocalOnly: Boolean = false,
)
