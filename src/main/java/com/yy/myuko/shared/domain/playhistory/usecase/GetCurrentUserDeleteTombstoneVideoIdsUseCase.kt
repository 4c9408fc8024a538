/*
 * Reads, once, the set of video ids the repository records as deleted, and returns the
 * repository's result unchanged.
 */
package com.yy.myuko.shared.domain.playhistory.usecase

import arrow.core.Either
import com.yy.myuko.shared.domain.playhistory.PlayHistoryRepository
import com.yy.myuko.shared.domain.playhistory.error.PlayHistoryError

/** 当前用户删过的视频 id。 */
class GetCurrentUserDeleteTombstoneVideoIdsUseCase(private val repository: PlayHistoryRepository) {
    /**
     * GetMergedPlayHistoryPageUseCase reads a Left from here as an empty set.
     */
    suspend operator fun invoke(): Either<PlayHistoryError, Set<String>> = repository.getDeleteTombstoneVideoIds()
}
