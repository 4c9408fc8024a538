/*
 * Computes the next blocked-word list for an add or a remove without storing it. Adds go through
 * DanmakuBlockedWordPolicy.add first, whose errors pass through unchanged, and then a size check
 * against the mutation's own maxWords. Removes always succeed with whatever list the policy's
 * remove returns.
 */
package com.yy.myuko.shared.domain.danmaku.usecase

import arrow.core.Either
import arrow.core.left
import arrow.core.right
import com.yy.myuko.shared.domain.danmaku.error.DanmakuBlockedWordsError
import com.yy.myuko.shared.domain.danmaku.model.DanmakuBlockedWordPolicy
import com.yy.myuko.shared.domain.danmaku.model.DanmakuBlockedWordsMutation

/** 修改后的屏蔽词列表；[addedWord] 为本次加入的词（移除时为 null）。 */
data class DanmakuBlockedWordsUpdate(
    val blockedWords: List<String>,
    val addedWord: String?,
)

/**
 * 按 [DanmakuBlockedWordPolicy] 计算屏蔽词列表的修改，不落盘（由调用方持久化）。
 * 加入时先按策略校验（空、过长、已满、重复），再按 [DanmakuBlockedWordsMutation.Add.maxWords] 限制条数。
 */
class UpdateDanmakuBlockedWordsUseCase {
    operator fun invoke(
        currentBlockedWords: List<String>,
        mutation: DanmakuBlockedWordsMutation,
    ): Either<DanmakuBlockedWordsError, DanmakuBlockedWordsUpdate> = when (mutation) {
        is DanmakuBlockedWordsMutation.Add ->
            DanmakuBlockedWordPolicy.add(currentBlockedWords, mutation.word).fold(
                ifLeft = { it.left() },
                ifRight = { words ->
                    if (words.size > mutation.maxWords) {
                        // The check runs on the policy's result, so the caller's list is
                        // untouched. With maxWords 2 and two words held, a third word ends here
                        // unless the policy rejects it first.
                        DanmakuBlockedWordsError.LimitReached(mutation.maxWords).left()
                    } else {
                        // addedWord is taken as the last element, which relies on the policy
                        // appending the new word at the end.
                        DanmakuBlockedWordsUpdate(words, words.last()).right()
                    }
                },
            )
        is DanmakuBlockedWordsMutation.Remove ->
            DanmakuBlockedWordsUpdate(
                DanmakuBlockedWordPolicy.remove(currentBlockedWords, mutation.word),
                addedWord = null,
            ).right()
    }
}
