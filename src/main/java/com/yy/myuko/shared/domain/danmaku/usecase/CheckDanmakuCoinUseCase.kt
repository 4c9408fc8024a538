/*
 * Runs the repository coin check and turns both of its outcomes into danmaku coin-check types.
 */
package com.yy.myuko.shared.domain.danmaku.usecase

import arrow.core.Either
import com.yy.myuko.shared.domain.danmaku.DanmakuRepository
import com.yy.myuko.shared.domain.danmaku.error.DanmakuCoinCheckError
import com.yy.myuko.shared.domain.danmaku.error.toDanmakuCoinCheckError
import com.yy.myuko.shared.domain.danmaku.model.DanmakuCoinCheckDecision
import com.yy.myuko.shared.domain.danmaku.model.toDecision

/**
 * 发弹幕前的金币检查 UseCase：放行或金币不足；失败映射为金币检查错误。
 */
class CheckDanmakuCoinUseCase(
    private val repository: DanmakuRepository,
) {
    /**
     * Errors are mapped with toDanmakuCoinCheckError and the success value with toDecision, so a
     * failed check never reaches toDecision.
     */
    suspend operator fun invoke(): Either<DanmakuCoinCheckError, DanmakuCoinCheckDecision> =
        repository.checkCoin()
            .mapLeft { it.toDanmakuCoinCheckError() }
            .map { it.toDecision() }
}
