/*
 * Declares the history screen's one-off events as a sealed type; the episode event carries the
 * whole play history entry.
 */
package com.yy.myuko.shared.presentation.screen.history

import com.yy.myuko.shared.domain.playhistory.model.PlayHistory

/** 历史页一次性事件：提示文案、清空确认弹窗、打开剧集。 */
sealed interface HistoryEffect {
    data class ShowMessage(val message: String) : HistoryEffect

    data object ShowClearConfirmDialog : HistoryEffect

    data class NavigateToEpisode(val history: PlayHistory) : HistoryEffect
}
