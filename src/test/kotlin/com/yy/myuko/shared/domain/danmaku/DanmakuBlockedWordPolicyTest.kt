/*
 * Checks DanmakuBlockedWordPolicy as pure functions. add validates in the order empty, length,
 * capacity, duplicate and returns either the new list or an error. Lengths are counted in code
 * points, and filter hides every item that contains any of the words.
 */
package com.yy.myuko.shared.domain.danmaku

import arrow.core.left
import arrow.core.right
import com.yy.myuko.shared.domain.danmaku.error.DanmakuBlockedWordsError
import com.yy.myuko.shared.domain.danmaku.model.DanmakuBlockedWordPolicy
import org.junit.Assert.assertEquals
import org.junit.Test

class DanmakuBlockedWordPolicyTest {
    @Test
    fun addChecksEmptyLengthCapacityThenDuplicatesIgnoringCase() {
        assertEquals(DanmakuBlockedWordsError.EmptyInput.left(), DanmakuBlockedWordPolicy.add(emptyList(), "   "))
        // 21 characters is over the limit of 20.
        assertEquals(DanmakuBlockedWordsError.TooLong(20).left(), DanmakuBlockedWordPolicy.add(emptyList(), "x".repeat(21)))
        val full = (1..100).map { "w$it" }
        // A full list of 100 reports LimitReached even for a duplicate word, so the capacity check
        // runs before the duplicate check.
        assertEquals(DanmakuBlockedWordsError.LimitReached(100).left(), DanmakuBlockedWordPolicy.add(full, "w1"))
        assertEquals(DanmakuBlockedWordsError.Duplicate.left(), DanmakuBlockedWordPolicy.add(listOf("abc"), " ABC "))
        // Input is trimmed before it is added.
        assertEquals(listOf("abc", "spoiler").right(), DanmakuBlockedWordPolicy.add(listOf("abc"), " spoiler "))
    }

    @Test
    fun lengthCountsCodePointsAndDropsLoneSurrogates() {
        // One emoji is two UTF-16 chars but one code point; limitInput keeps 20 of the 25 emoji
        // and drops a lone high surrogate.
        val emoji = "\uD83D\uDE00"
        assertEquals(20, DanmakuBlockedWordPolicy.characterCount(emoji.repeat(20)))
        assertEquals(emoji.repeat(20), DanmakuBlockedWordPolicy.limitInput(emoji.repeat(25)))
        assertEquals("ab", DanmakuBlockedWordPolicy.limitInput("a\uD83Db"))
    }

    @Test
    fun filterHidesItemsContainingAnyWordIgnoringCase() {
        val items = listOf("bad ad here", "fine", "SPOILER alert")
        assertEquals(listOf("fine"), DanmakuBlockedWordPolicy.filter(items, listOf("ad", "spoiler")) { it })
        // A blank word is ignored instead of matching every item.
        assertEquals(items, DanmakuBlockedWordPolicy.filter(items, listOf("  ")) { it })
    }
}
