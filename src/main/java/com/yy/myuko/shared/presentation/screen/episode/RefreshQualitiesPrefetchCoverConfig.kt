/*
 * Refreshes the qualities-prefetch cover config and logs its catalogCover flag as 1 or 0; it
 * applies no setting itself.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.domain.playback.QualitiesPrefetchCoverConfigRepository

/// 刷新 [QualitiesPrefetchCoverConfigRepository] 并记录当前值。
internal suspend fun refreshQualitiesPrefetchCoverConfig(
    repo: QualitiesPrefetchCoverConfigRepository,
    model: EpisodeViewModel,
) {
    repo.refresh()
    model.logger.i { "qualities prefetch catalog cover: ${if (repo.current().catalogCover) 1 else 0}" }
}
