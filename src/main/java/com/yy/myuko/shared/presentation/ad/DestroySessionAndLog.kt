/*
 * Suspends until the session's `destroy()` returns, then logs a debug line carrying the request's
 * correlation id.
 */
package com.yy.myuko.shared.presentation.ad

import com.yy.myuko.feature.ad.facade.FullscreenAdSession
import com.yy.myuko.shared.domain.ad.AdRequest

/** Destroys the session and logs it. */
internal suspend fun destroySessionAndLog(
    session: FullscreenAdSession,
    request: AdRequest,
) {
    session.destroy()
    adFacadeBridgeLogger.d { "facade reward destroyed, correlationId=${request.correlationId}" }
}
