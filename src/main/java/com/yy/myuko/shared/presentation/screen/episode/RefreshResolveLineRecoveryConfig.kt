/*
 * Refreshes the resolve-line-recovery config, then logs its enabled flag as 1 or 0, read from
 * current() after the refresh completes.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.domain.playback.ResolveLineRecoveryConfigRepository

/// 刷新 [ResolveLineRecoveryConfigRepository] 并记录当前值。
internal suspend fun refreshResolveLineRecoveryConfig(
    repo: ResolveLineRecoveryConfigRepository,
    model: EpisodeViewModel,
) {
    repo.refresh()
    model.logger.i { "resolve line recovery: enabled=${if (repo.current().enabled) 1 else 0}" }
}
