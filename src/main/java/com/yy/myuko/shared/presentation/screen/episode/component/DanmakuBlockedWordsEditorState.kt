/*
 * Holds the blocked-words editor's draft, search query and last handled add version as an
 * immutable value; every update returns a copy.
 */
package com.yy.myuko.shared.presentation.screen.episode.component

import com.yy.myuko.shared.domain.danmaku.model.DanmakuBlockedWordPolicy
import com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku.DanmakuBlockedWordAddConfirmation

/**
 * 屏蔽词编辑界面的输入草稿、搜索词与已处理的添加确认版本。
 */
data class DanmakuBlockedWordsEditorState(
    val input: String = "",
    val searchQuery: String = "",
    val handledAddSuccessVersion: Long = 0L,
) {
    fun updateInput(value: String): DanmakuBlockedWordsEditorState =
        copy(input = DanmakuBlockedWordPolicy.limitInput(value))

    /**
     * The query is the trimmed draft, so "  spam " searches "spam" while the draft keeps its
     * spaces.
     */
    fun search(): DanmakuBlockedWordsEditorState =
        copy(searchQuery = input.trim())

    fun updateSearchQuery(value: String): DanmakuBlockedWordsEditorState =
        copy(searchQuery = value)

    /**
     * 只消费比已处理版本更新的确认：输入与被接受的词一致时清空输入，
     * 且 clearSearch 为真时一并清空搜索词。
     */
    fun confirmAddSuccess(
        confirmation: DanmakuBlockedWordAddConfirmation?,
        clearSearch: Boolean = true,
    ): DanmakuBlockedWordsEditorState {
        val acknowledgement = confirmation ?: return this
        // Confirmations at or below the handled version are ignored, so delivering version 3 again
        // after it was handled changes nothing.
        if (acknowledgement.version <= handledAddSuccessVersion) return this
        // The trimmed draft is compared, so " spam " matches an accepted "spam" and is cleared; a
        // different draft stays, yet the handled version still advances.
        val usedSearchInput = input.trim() == acknowledgement.acceptedWord
        val clearsSearch = usedSearchInput && clearSearch
        return copy(
            input = if (usedSearchInput) "" else input,
            searchQuery = if (clearsSearch) "" else searchQuery,
            handledAddSuccessVersion = acknowledgement.version,
        )
    }
}
