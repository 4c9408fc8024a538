/*
 * Turns a failed session-creation result into a `LoadFailed` event carrying the placement id. It
 * logs that event with the correlation id and sends it to the tracker and `onSdkEvent`. A Success
 * result is ignored.
 */
package com.yy.myuko.shared.presentation.ad

import com.yy.myuko.feature.ad.facade.AdEvent
import com.yy.myuko.feature.ad.facade.AdResult
import com.yy.myuko.feature.ad.facade.FullscreenAdSession
import com.yy.myuko.shared.domain.ad.AdConfig
import com.yy.myuko.shared.domain.ad.AdRequest

/** Reports a facade-session creation failure, if any. */
internal fun reportSessionCreateFailure(
    sessionResult: AdResult<FullscreenAdSession>,
    config: AdConfig,
    tracker: AdEventTracker,
    onSdkEvent: (AdEvent) -> Unit,
    request: AdRequest,
) {
    // Creation failures reuse `LoadFailed`, so listeners see them as load failures.
    if (sessionResult is AdResult.Failure) {
        val failed = AdEvent.LoadFailed(sessionResult.error, config.placementId)
        adFacadeBridgeLogger.d { "facade reward create failed, correlationId=${request.correlationId}, error=${sessionResult.error.description}" }
        tracker.trackSdkEvent(failed)
        onSdkEvent(failed)
    }
}
