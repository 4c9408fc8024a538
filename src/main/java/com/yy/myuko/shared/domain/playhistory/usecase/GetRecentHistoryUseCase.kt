/*
 * Reads the single continue-watching item from the repository; a Right holding null means there is
 * nothing to continue.
 */
package com.yy.myuko.shared.domain.playhistory.usecase

import arrow.core.Either
import com.yy.myuko.shared.domain.playhistory.PlayHistoryRepository
import com.yy.myuko.shared.domain.playhistory.error.PlayHistoryError
import com.yy.myuko.shared.domain.playhistory.model.ContinueWatchingItem

/** 最近一次观看（继续观看）。 */
class GetRecentHistoryUseCase(private val repository: PlayHistoryRepository) {
    /**
     * Returns the repository's result unchanged, errors included.
     */
    suspend operator fun invoke(): Either<PlayHistoryError, ContinueWatchingItem?> = repository.getContinueWatchingItem()
}
