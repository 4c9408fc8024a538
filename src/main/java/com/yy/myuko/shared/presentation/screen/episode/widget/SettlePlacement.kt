/*
 * Suspends until the placement has an owner and is not moving, then waits a further 1.5 seconds.
 */
package com.yy.myuko.shared.presentation.screen.episode.widget

import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

internal suspend fun settlePlacement(placement: EpisodeVideoPlacement) {
    snapshotFlow { placement.owner != null && !placement.isMoving }
        .first { settled -> settled }
    delay(1500L)
}
