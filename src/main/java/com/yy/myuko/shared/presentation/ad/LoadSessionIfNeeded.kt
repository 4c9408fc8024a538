/*
 * Acts once on the session's current state. Ready sets `readyToShow`; Created, Closed and Failed
 * start `load()`; Loading, Showing and Destroyed are left alone. A rejected load is reported as a
 * `LoadFailed` event to both the tracker and `onSdkEvent`.
 */
package com.yy.myuko.shared.presentation.ad

import androidx.compose.runtime.MutableState
import com.yy.myuko.feature.ad.facade.AdEvent
import com.yy.myuko.feature.ad.facade.AdResult
import com.yy.myuko.feature.ad.facade.AdSessionState
import com.yy.myuko.feature.ad.facade.FullscreenAdSession
import com.yy.myuko.shared.domain.ad.AdConfig
import com.yy.myuko.shared.domain.ad.AdRequest

/** Marks the session ready to show, or loads it when its state allows a load. */
internal fun loadSessionIfNeeded(
    session: FullscreenAdSession?,
    config: AdConfig,
    tracker: AdEventTracker,
    onSdkEvent: (AdEvent) -> Unit,
    readyToShow: MutableState<Boolean>,
    request: AdRequest,
) {
    // A null session makes the whole call a no-op.
    val current = session ?: return
    when (current.state.value) {
        // This function only ever sets `readyToShow` to true and never resets it.
        AdSessionState.Ready -> readyToShow.value = true
        AdSessionState.Loading -> Unit
        AdSessionState.Created,
        AdSessionState.Closed,
        is AdSessionState.Failed,
        -> {
            // A successful load changes nothing here; `readyToShow` is set only when a later call
            // finds the Ready state.
            when (val result = current.load()) {
                is AdResult.Success -> Unit
                is AdResult.Failure -> {
                    val failed = AdEvent.LoadFailed(
                        error = result.error,
                        placementId = config.placementId,
                    )
                    adFacadeBridgeLogger.d { "facade reward load rejected, correlationId=${request.correlationId}, error=${result.error.description}" }
                    tracker.trackSdkEvent(failed)
                    onSdkEvent(failed)
                }
            }
        }
        // In these states no load is attempted and nothing is reported.
        AdSessionState.Showing,
        AdSessionState.Destroyed,
        -> Unit
    }
}
