/*
 * Commits and starts the ad show, at most once for a given `showCommitted` flag. It returns early
 * unless the gate is ready, nothing is committed yet and a session exists. It may then wait for a
 * show clearance, and finally needs the bridge's consent. A rejected `show()` becomes a
 * `ShowFailed` event for both the tracker and `onSdkEvent`.
 */
package com.yy.myuko.shared.presentation.ad

import androidx.compose.runtime.MutableState
import com.yy.myuko.feature.ad.facade.AdEvent
import com.yy.myuko.feature.ad.facade.AdResult
import com.yy.myuko.feature.ad.facade.FullscreenAdSession
import com.yy.myuko.shared.domain.ad.AdConfig
import com.yy.myuko.shared.domain.ad.AdOrientation
import com.yy.myuko.shared.domain.ad.AdRequest
import com.yy.myuko.shared.domain.ad.AdSlotTrace
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

/** Commits and performs the SDK show() once the gates are open. */
@Suppress("LongParameterList")
internal suspend fun commitShowWhenReady(
    gateReady: Boolean,
    showCommitted: MutableState<Boolean>,
    session: FullscreenAdSession?,
    event: AdRequest,
    showClearances: StateFlow<Set<String>>,
    bridge: SdkRenderBridge,
    orientation: AdOrientation,
    traceController: AdSlotTrace?,
    onShowCommitted: () -> Unit,
    config: AdConfig,
    tracker: AdEventTracker,
    onSdkEvent: (AdEvent) -> Unit,
    committedOrientation: MutableState<AdOrientation>,
) {
    // If any of these fails, the call changes no state, so a repeat call after a commit is a
    // no-op.
    if (!gateReady || showCommitted.value || session == null) return

    // Hold the SDK show() until a show clearance for this request arrives.
    if (event.holdForShowTrigger) {
        // Suspends until some emitted set holds the correlation id; if the current set already
        // holds it, execution continues at once.
        showClearances.first { event.correlationId in it }
    }

    // Only proceed when the bridge lets this request commit the show.
    if (!bridge.tryCommitShow()) return

    // The flag is set before `show()` runs, so it stays true even when the show is rejected.
    showCommitted.value = true
    committedOrientation.value = orientation
    adFacadeBridgeLogger.d { "show committed, correlationId=${event.correlationId}" }
    traceController?.onShowCommitted()
    onShowCommitted()
    // Success needs nothing further here; only a Failure result is reported.
    when (val result = session.show()) {
        is AdResult.Success -> Unit
        is AdResult.Failure -> {
            val failed = AdEvent.ShowFailed(
                error = result.error,
                placementId = config.placementId,
            )
            adFacadeBridgeLogger.d { "facade reward show rejected, correlationId=${event.correlationId}, error=${result.error.description}" }
            tracker.trackSdkEvent(failed)
            onSdkEvent(failed)
        }
    }
}
