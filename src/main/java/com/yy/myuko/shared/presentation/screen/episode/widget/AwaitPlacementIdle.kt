/*
 * Suspends until the host placement has an owner and is not moving; the returned Boolean is then
 * always true.
 */
package com.yy.myuko.shared.presentation.screen.episode.widget

import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

internal suspend fun awaitPlacementIdle(hostPlacement: EpisodeVideoPlacement): Boolean =
    snapshotFlow { hostPlacement.owner != null && !hostPlacement.isMoving }
        .first { ready -> ready }
