package com.yy.myuko.shared.presentation.ad

import androidx.compose.runtime.MutableState
import com.yy.myuko.shared.domain.ad.AdRequest

/**
 * Once the session is ready and [delayedReady] is not yet set, hands the loaded
 * state off to the gate with [loadedDelayMs]; the gate then sets [delayedReady].
 */
internal suspend fun handOffDelayedReady(
    loadedDelayMs: Long,
    event: AdRequest,
    readyToShow: MutableState<Boolean>,
    delayedReady: MutableState<Boolean>,
) {
    if (!readyToShow.value) return
    // Already set means the hand-off has run, so it is not repeated.
    if (delayedReady.value) return
    handOffLoadedToGate(
        delayMs = loadedDelayMs,
        correlationId = event.correlationId,
    ) {
        // Set by the gate after loadedDelayMs, not directly on ready.
        delayedReady.value = true
    }
}
