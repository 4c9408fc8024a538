/*
 * Exposes the repository's stream of on-device play records, whereas GetLocalVideoHistoriesUseCase
 * reads them only once.
 */
package com.yy.myuko.shared.domain.playhistory.usecase

import com.yy.myuko.shared.domain.playhistory.PlayHistoryRepository
import com.yy.myuko.shared.domain.playhistory.model.PlayHistory
import kotlinx.coroutines.flow.Flow

/** 本机播放记录（每个视频一条）的变化流。 */
class GetRecentVideoHistoryUseCase(private val repository: PlayHistoryRepository) {
    operator fun invoke(): Flow<List<PlayHistory>> = repository.getRecentVideoHistory()
}
