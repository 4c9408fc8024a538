/*
 * Refreshes the surface-freeze config and logs whether it is enabled as 1 or 0; no other state is
 * touched.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.domain.playback.SurfaceFreezeConfigRepository

/// 刷新 [SurfaceFreezeConfigRepository] 并记录当前值。
internal suspend fun refreshSurfaceFreezeConfig(
    repo: SurfaceFreezeConfigRepository,
    model: EpisodeViewModel,
) {
    repo.refresh()
    model.logger.i { "surface freeze: enabled=${if (repo.current().enabled) 1 else 0}" }
}
