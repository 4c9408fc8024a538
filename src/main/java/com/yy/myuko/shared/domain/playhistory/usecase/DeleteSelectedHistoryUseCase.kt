/*
 * Passes the given id set straight to PlayHistoryRepository.deleteHistories and returns its Either
 * as is; an empty set is passed on too.
 */
package com.yy.myuko.shared.domain.playhistory.usecase

import arrow.core.Either
import com.yy.myuko.shared.domain.playhistory.PlayHistoryRepository
import com.yy.myuko.shared.domain.playhistory.error.PlayHistoryError

/** 删除选中的历史；[keys] 是各条的 uniqueKey（即视频 id）。 */
class DeleteSelectedHistoryUseCase(private val repository: PlayHistoryRepository) {
    suspend operator fun invoke(keys: Set<String>): Either<PlayHistoryError, Unit> = repository.deleteHistories(keys)
}
