package com.yy.myuko.shared.domain.challenge

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.domain.auth.model.CaptchaData

/** A request the server held back until the user passes challenge [challengeId]. */
data class ChallengeEvent(
    val challengeId: String,
    val challengeType: String,
)

/** How a challenge ended: passed (with the token the retried request carries), expired, or given up. */
sealed interface ChallengeResult {
    data class Success(val token: String) : ChallengeResult {
        override fun toString(): String = "Success(token=***)"
    }

    data object Expired : ChallengeResult

    data object Cancelled : ChallengeResult
}

/** The server's slider captcha: a new picture, and the check of where the user put the slider. */
interface ChallengeRepository {
    suspend fun generateCaptcha(width: Int, height: Int): Either<DomainError, CaptchaData>

    /** The challenge token when [x] is right. */
    suspend fun verifyCaptcha(challengeId: String, captchaId: String, x: Int): Either<DomainError, String>
}
