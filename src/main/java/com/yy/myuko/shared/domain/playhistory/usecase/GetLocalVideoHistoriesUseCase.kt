/*
 * Reads the on-device play records once, as a list, straight from the repository, with no
 * filtering of its own.
 */
package com.yy.myuko.shared.domain.playhistory.usecase

import arrow.core.Either
import com.yy.myuko.shared.domain.playhistory.PlayHistoryRepository
import com.yy.myuko.shared.domain.playhistory.error.PlayHistoryError
import com.yy.myuko.shared.domain.playhistory.model.PlayHistory

/** 本机播放记录，每个视频一条，最近的在前。 */
class GetLocalVideoHistoriesUseCase(private val repository: PlayHistoryRepository) {
    /**
     * GetMergedPlayHistoryPageUseCase removes tombstoned video ids from this list itself.
     */
    suspend operator fun invoke(): Either<PlayHistoryError, List<PlayHistory>> = repository.getLocalVideoHistories()
}
