/*
 * Describes a blocked-word edit for UpdateDanmakuBlockedWordsUseCase, whose Add cap defaults to
 * the policy's MAX_WORDS.
 */
package com.yy.myuko.shared.domain.danmaku.model

/** 对屏蔽词列表的一次修改：加入一个词（列表上限为 [Add.maxWords]），或移除一个词。 */
sealed interface DanmakuBlockedWordsMutation {
    data class Add(
        val word: String,
        val maxWords: Int = DanmakuBlockedWordPolicy.MAX_WORDS,
    ) : DanmakuBlockedWordsMutation

    data class Remove(val word: String) : DanmakuBlockedWordsMutation
}
