/*
 * Builds the open target for a favorite item from play history and the item itself; the result is
 * always Right.
 */
package com.yy.myuko.shared.domain.favorite.usecase

import arrow.core.Either
import arrow.core.right
import com.yy.myuko.shared.domain.favorite.error.FavoriteError
import com.yy.myuko.shared.domain.favorite.model.FavoriteItem
import com.yy.myuko.shared.domain.playhistory.PlayHistoryRepository

/**
 * 点开收藏项时的目标：优先本机播放历史的集号与线路，其次收藏记录里的观看进度。
 */
class ResolveFavoriteEntryUseCase(
    private val playHistoryRepository: PlayHistoryRepository,
) {
    suspend operator fun invoke(item: FavoriteItem): Either<FavoriteError, FavoriteEntryTarget> {
        // Local history is tried first, and a failed lookup is treated like a miss; the cached
        // cloud history comes next.
        val local = playHistoryRepository.getHistoryByVideo(item.targetId).getOrNull()
            ?: playHistoryRepository.peekCachedCloudHistory(item.targetId)
        // Episode number and player code each fall back separately to the item's watch fields, and
        // an empty title or cover becomes null.
        return FavoriteEntryTarget(
            videoId = item.targetId,
            initialEpisodeNum = local?.episodeNum ?: item.watchEpisodeNum,
            initialPlayerCode = local?.playerCode ?: item.watchPlayerCode,
            title = item.videoName.ifEmpty { null },
            coverUrl = item.coverUrl.ifEmpty { null },
        ).right()
    }
}
