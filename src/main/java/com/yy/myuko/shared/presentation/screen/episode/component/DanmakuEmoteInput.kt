/*
 * Checks whether an emote token "[code]" fits a Compose text field and inserts it over the
 * selection. insert clamps the expected selection, rechecks it with fits, then replaces that range
 * and moves the caret. fits limits both the UTF-16 length and the code point count, using
 * codePointCount.
 */
package com.yy.myuko.shared.presentation.screen.episode.component

import androidx.compose.foundation.text.input.TextFieldBuffer
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.ui.text.TextRange

/** 弹幕输入框插入表情 token 的边界计算。 */
object DanmakuEmoteInput {
    fun token(code: String): String = "[$code]"

    /**
     * 先把选区 clamp 到文本范围内；替换后长度不得超过 maxLength，
     * 且按 code point 计数不得超过 100。
     */
    fun fits(
        text: CharSequence,
        selection: TextRange,
        code: String,
        maxLength: Int,
    ): Boolean {
        val range = selection.clampTo(text.length)
        val insertedToken = token(code)
        // Replaced characters are subtracted: 10 chars, selection 2..5 and code "ok" give 10 - 3 +
        // 4 = 11.
        val nextLength = text.length - range.length + insertedToken.length
        if (nextLength > maxLength) return false

        // Only the text kept outside the selection plus the token counts toward the limit of 100.
        return codePointCount(text, 0, range.min) +
            codePointCount(text, range.max, text.length) +
            codePointCount(insertedToken, 0, insertedToken.length) <= 100
    }

    fun insert(
        state: TextFieldState,
        code: String,
        maxLength: Int,
        expectedSelection: TextRange,
    ): Boolean {
        val range = expectedSelection.clampTo(state.text.length)
        // A false result leaves the field untouched.
        if (!fits(state.text, range, code, maxLength)) return false
        val insertedToken = token(code)

        // One edit session: the replacement and the new caret are committed together.
        state.edit {
            replace(range.min, range.max, insertedToken)
            // The caret lands right after the token, so the next emote goes after it.
            selection = TextRange(range.min + insertedToken.length)
        }
        return true
    }

    private fun TextRange.clampTo(length: Int): TextRange =
        TextRange(min.coerceIn(0, length), max.coerceIn(0, length))

    /** 字符级计数会把 surrogate pair 当成两个字；这里按 code point 计数。 */
    fun codePointCount(text: CharSequence, start: Int, end: Int): Int {
        var count = 0
        var index = start
        while (index < end) {
            val firstChar = text[index]
            // A high surrogate followed by a low surrogate before end counts once; a lone
            // surrogate counts as one on its own.
            index += if (Character.isHighSurrogate(firstChar) &&
                index + 1 < end &&
                Character.isLowSurrogate(text[index + 1])
            ) {
                2
            } else {
                1
            }
            count++
        }
        return count
    }
}
