/*
 * Holds recent search keywords, newest first, in a StateFlow seeded from the repository at
 * construction; each change updates the flow first, then writes back to the repository.
 */
package com.yy.myuko.shared.domain.search.usecase

import com.yy.myuko.shared.domain.search.repository.SearchHistoryRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * 検索履歴を管理する UseCase。
 *
 * 履歴上限は 20 件。追加・削除・クリアのたびに [SearchHistoryRepository] へ反映する。
 */
class SearchHistoryUseCase(
    private val historyRepository: SearchHistoryRepository,
) {

    companion object {
        private const val MAX_HISTORY = 20
    }

    private val _history = MutableStateFlow(historyRepository.readHistory())
    val history: StateFlow<List<String>> = _history.asStateFlow()

    fun addHistory(keyword: String) {
        val trimmed = keyword.trim()
        if (trimmed.isBlank()) return
        _history.update { current ->
            val deduped = (listOf(trimmed) + current.filterNot { it == trimmed }).take(MAX_HISTORY)
            deduped
        }
        persist()
    }

    fun removeHistory(keyword: String) {
        // Matches the stored text exactly, without trimming keyword.
        _history.update { current -> current.filterNot { it == keyword } }
        persist()
    }

    fun clearAll() {
        _history.update { emptyList() }
        historyRepository.clearHistory()
    }

    private fun persist() {
        historyRepository.saveHistory(_history.value)
    }
}
