/*
 * Forwards to PlayHistoryRepository.clearAllHistory and returns its Either unchanged; the use case
 * adds no checks of its own.
 */
package com.yy.myuko.shared.domain.playhistory.usecase

import arrow.core.Either
import com.yy.myuko.shared.domain.playhistory.PlayHistoryRepository
import com.yy.myuko.shared.domain.playhistory.error.PlayHistoryError

/** 清空全部历史（含尚未加载出的云端记录）。 */
class ClearAllHistoryUseCase(private val repository: PlayHistoryRepository) {
    suspend operator fun invoke(): Either<PlayHistoryError, Unit> = repository.clearAllHistory()
}
