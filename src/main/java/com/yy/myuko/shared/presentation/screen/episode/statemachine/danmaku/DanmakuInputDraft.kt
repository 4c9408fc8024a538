package com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku

/**
 * Defaults describe an empty idle draft; changing resetVersion alone yields an unequal draft.
 */
data class DanmakuInputDraft(
    val text: String = "",
    val resetVersion: Long = 0L,
    val isSending: Boolean = false,
)
