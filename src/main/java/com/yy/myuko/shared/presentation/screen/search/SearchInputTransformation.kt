/*
 * Keeps the search box to one line by turning each line break or tab into a space as text comes
 * in.
 */
package com.yy.myuko.shared.presentation.screen.search

import androidx.compose.foundation.text.input.InputTransformation
import androidx.compose.foundation.text.input.TextFieldBuffer

/** 搜索框的输入整理：换行与制表符换成空格（搜索词只有一行）。 */
object SearchInputTransformation : InputTransformation {
    private val LINE_BREAKS = Regex("[\\r\\n\\t]")

    /**
     * Each of these characters becomes one space, so "a\nb" becomes "a b" with its length
     * unchanged.
     */
    fun sanitize(text: String): String = text.replace(LINE_BREAKS, " ")

    override fun TextFieldBuffer.transformInput() {
        val current = asCharSequence().toString()
        val clean = sanitize(current)
        // The buffer is rewritten only when something changed, so ordinary typing is left as it
        // is.
        if (clean != current) replace(0, length, clean)
    }
}

/** 热搜上次加载失败（缓存可能已过期或为空），恢复联网后需要补刷。 */
internal fun isHotSearchStale(state: SearchUiState): Boolean = state.hotSearchLoadState == HotSearchLoadState.Failed
