/*
 * Fetches one page of cloud play history by handing the page index and size straight to the
 * repository; any error comes back unchanged as a Left.
 */
package com.yy.myuko.shared.domain.playhistory.usecase

import arrow.core.Either
import com.yy.myuko.shared.domain.playhistory.PlayHistoryRepository
import com.yy.myuko.shared.domain.playhistory.error.PlayHistoryError
import com.yy.myuko.shared.domain.playhistory.model.PlayHistoryResult

/** 云端播放历史的一页。 */
class FetchCloudHistoryUseCase(private val repository: PlayHistoryRepository) {
    /**
     * GetMergedPlayHistoryPageUseCase calls this with indexes starting at 1.
     */
    suspend operator fun invoke(pageIndex: Int, pageSize: Int): Either<PlayHistoryError, PlayHistoryResult> =
        repository.fetchCloudHistory(pageIndex, pageSize)
}
