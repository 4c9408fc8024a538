/*
 * Delegates to PlayHistoryRepository.cleanOldHistory and returns whatever that suspend call
 * returns.
 */
package com.yy.myuko.shared.domain.playhistory.usecase

import com.yy.myuko.shared.domain.playhistory.PlayHistoryRepository

/** 裁掉超出上限的旧记录。 */
class CleanOldHistoryUseCase(private val repository: PlayHistoryRepository) {
    suspend operator fun invoke() = repository.cleanOldHistory()
}
