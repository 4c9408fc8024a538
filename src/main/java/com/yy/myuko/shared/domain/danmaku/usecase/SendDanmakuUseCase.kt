/*
 * Trims and checks a danmaku message, sends it through the repository and returns the new id as an
 * Either, turning repository failures into DanmakuError. The wallet balance cache is cleared only
 * after a successful send, because any raise or failed bind exits the either block before that
 * call.
 */
package com.yy.myuko.shared.domain.danmaku.usecase

import arrow.core.Either
import arrow.core.raise.either

import com.yy.myuko.shared.domain.danmaku.DanmakuRepository
import com.yy.myuko.shared.domain.danmaku.error.DanmakuError
import com.yy.myuko.shared.domain.danmaku.error.toDanmakuSendError
import com.yy.myuko.shared.domain.danmaku.model.SendDanmakuInput
import com.yy.myuko.shared.domain.welfare.WalletBalanceInvalidator

/**
 * 发送弹幕 UseCase
 */
class SendDanmakuUseCase(
    private val repository: DanmakuRepository,
    private val walletBalance: WalletBalanceInvalidator?,
) {
    companion object {
        private const val MAX_CONTENT_LEN = 100
    }

    suspend operator fun invoke(input: SendDanmakuInput): Either<DanmakuError, String> = either {
        val content = input.content.trim()
        if (content.isEmpty()) raise(DanmakuError.EmptyContent)
        // Length is measured after trimming. For example, "  abc  " counts as 3 characters, and
        // 101 characters raises ContentTooLong(100).
        if (content.length > MAX_CONTENT_LEN) raise(DanmakuError.ContentTooLong(MAX_CONTENT_LEN))
        val id = repository.sendDanmaku(input.copy(content = content))
            .mapLeft { it.toDanmakuSendError() }
            .bind()
        // 发送成功后使钱包余额缓存失效
        walletBalance?.invalidateWalletBalance()
        id
    }
}
