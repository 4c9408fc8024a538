/*
 * Forwards the video id and line code to the repository's save. LoadInitialPlayerSourcesUseCase
 * reads this code back through getPlayerCode and ranks it third in its order.
 */
package com.yy.myuko.shared.domain.playback.usecase

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.domain.playback.PlayerSelectionRepository

/** 记住用户为某视频选的线路，下次进入优先用它。 */
class RememberPlayerSelectionUseCase(
    private val repository: PlayerSelectionRepository,
) {
    suspend operator fun invoke(videoId: String, playerCode: String): Either<DomainError, Unit> =
        repository.savePlayerCode(videoId, playerCode)
}
