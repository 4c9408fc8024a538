/*
 * Turns a ChallengeRequired API error into a challenge shown through a queued overlay, then
 * decides how the failed call goes on. handle suspends on overlay.request until a ChallengeResult
 * comes back and maps it: Success retries with the token attached, Expired retries without a
 * token, and Cancelled aborts.
 */
package com.yy.myuko.shared.domain.challenge

import com.yy.myuko.api.interceptor.ApiExceptionHandler
import com.yy.myuko.api.interceptor.HandleResult
import com.yy.myuko.api.interceptor.SilentScope
import com.yy.myuko.api.response.ApiException
import com.yy.myuko.core.ui.foundation.overlay.QueueOverlay

class ChallengeExceptionHandler(
    private val overlay: QueueOverlay<ChallengeEvent, ChallengeResult>
) : ApiExceptionHandler {
    override val scope: SilentScope = SilentScope.Challenge

    override suspend fun handle(e: ApiException): HandleResult {
        // Any other exception gets Skip and never reaches the overlay.
        if (e !is ApiException.ChallengeRequired) return HandleResult.Skip

        val event = ChallengeEvent(
            challengeId = e.challengeId,
            challengeType = e.challengeType
        )

        return when (val result = overlay.request(event)) {
            is ChallengeResult.Success -> HandleResult.Retry {
                // The retry block sets X-Challenge-Token on the object passed to it, so the
                // repeated call carries the solved token.
                it.headers.set("X-Challenge-Token", result.token)
            }
            is ChallengeResult.Expired -> HandleResult.Retry()
            is ChallengeResult.Cancelled -> HandleResult.Abort
        }
    }

}
