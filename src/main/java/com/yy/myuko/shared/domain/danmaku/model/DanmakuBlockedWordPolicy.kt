/*
 * Keeps a user's blocked-word list to at most 100 words of at most 20 code points each, and hides
 * items whose text contains any of those words. Each public method first runs the given list
 * through normalize, so callers may pass a raw list. add returns either the new list or the first
 * rule the input breaks.
 */
package com.yy.myuko.shared.domain.danmaku.model

import arrow.core.Either
import arrow.core.left
import arrow.core.right
import com.yy.myuko.shared.domain.danmaku.error.DanmakuBlockedWordsError

object DanmakuBlockedWordPolicy {
    const val MAX_WORD_CHARACTERS: Int = 20
    const val MAX_WORDS: Int = 100

    /**
     * Words are cut to 20 code points before distinct runs, so two long words that differ only
     * after that point merge into one. distinct is case-sensitive, so "Foo" and "foo" both stay.
     */
    fun normalize(blockedWords: List<String>): List<String> =
        blockedWords
            .asSequence()
            .map { limitInput(it.trim()) }
            .filter { it.isNotEmpty() }
            .distinct()
            .take(MAX_WORDS)
            .toList()

    fun add(
        blockedWords: List<String>,
        input: String,
    ): Either<DanmakuBlockedWordsError, List<String>> {
        val currentWords = normalize(blockedWords)
        // 不截断，以便超长输入能报 TooLong
        val trimmed = takeValidCodePoints(input.trim(), Int.MAX_VALUE)

        return when {
            trimmed.isEmpty() -> DanmakuBlockedWordsError.EmptyInput.left()
            // The checks run in this order, so a 25-code-point word reports TooLong even when the
            // list already holds 100 words.
            characterCount(trimmed) > MAX_WORD_CHARACTERS ->
                DanmakuBlockedWordsError.TooLong(MAX_WORD_CHARACTERS).left()
            currentWords.size >= MAX_WORDS ->
                DanmakuBlockedWordsError.LimitReached(MAX_WORDS).left()
            // This check ignores case, unlike the distinct step in normalize.
            currentWords.any { it.equals(trimmed, ignoreCase = true) } ->
                DanmakuBlockedWordsError.Duplicate.left()
            else -> (currentWords + trimmed).right()
        }
    }

    /**
     * A word is removed only on an exact, case-sensitive match with a normalized entry.
     */
    fun remove(
        blockedWords: List<String>,
        word: String,
    ): List<String> = normalize(blockedWords).filter { it != word }

    fun <T> filter(
        items: List<T>,
        blockedWords: List<String>,
        content: (T) -> String,
    ): List<T> {
        val normalizedWords = normalize(blockedWords)
        // An empty list returns the same items list unchanged.
        if (normalizedWords.isEmpty()) return items

        return items.filterNot { item ->
            val text = content(item)
            normalizedWords.any { word -> text.contains(word, ignoreCase = true) }
        }
    }

    fun limitInput(input: String): String = takeValidCodePoints(input, MAX_WORD_CHARACTERS)

    fun characterCount(input: String): Int = validCodePointCount(input)
}

/** 完整码点（孤立代理项不算）的个数。 */
private fun validCodePointCount(input: String): Int = validCodePoints(input).count()

/** 去掉孤立代理项后，最多保留 [max] 个码点。 */
private fun takeValidCodePoints(input: String, max: Int): String =
    buildString { validCodePoints(input).take(max).forEach { appendCodePoint(it) } }

private fun validCodePoints(input: String): Sequence<Int> = sequence {
    var i = 0
    while (i < input.length) {
        val cp = input.codePointAt(i)
        i += Character.charCount(cp)
        // codePointAt returns an unpaired surrogate as itself, and its char count is one, so it is
        // stepped over and dropped. A valid pair yields one supplementary code point.
        if (cp !in Char.MIN_SURROGATE.code..Char.MAX_SURROGATE.code) yield(cp)
    }
}
