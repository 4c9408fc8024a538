/*
 * Wraps the search bar's TextFieldState so values coming back from outside can be written into it.
 */
package com.yy.myuko.shared.presentation.screen.search.component

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd

/** SearchBar 文本框的状态处理器：持有 [state]，外部回传值经 [writeBack] 覆写进去。 */
internal class SearchBarTextState(val state: TextFieldState) {
    /** 与当前文本相同时不写，免得光标跳动。 */
    fun writeBack(text: String) {
        // A value equal to the current text is skipped, so the cursor stays where the user put it.
        if (state.text.toString() != text) state.setTextAndPlaceCursorAtEnd(text)
    }
}
