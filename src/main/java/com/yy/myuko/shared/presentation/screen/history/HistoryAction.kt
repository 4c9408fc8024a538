/*
 * Lists the intents the history screen can send: parameterless singleton objects, plus data
 * classes that carry a history entry to open or a selection key to toggle.
 */
package com.yy.myuko.shared.presentation.screen.history

import com.yy.myuko.shared.domain.playhistory.model.PlayHistory

sealed interface HistoryAction {
    data object Refresh : HistoryAction

    data object SilentRefresh : HistoryAction

    data object LoadMore : HistoryAction

    data class OpenHistory(
        val history: PlayHistory,
    ) : HistoryAction

    data class ToggleSelection(
        val key: String,
    ) : HistoryAction

    data object ToggleEditMode : HistoryAction

    data object ToggleSelectAll : HistoryAction

    data object ClearAll : HistoryAction

    data object ConfirmClearAll : HistoryAction
}
