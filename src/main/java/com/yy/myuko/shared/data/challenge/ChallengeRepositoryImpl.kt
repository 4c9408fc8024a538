/*
 * Fetches slider captchas and checks answers through ChallengeApi, with API errors passing through
 * unchanged. Generation copies four fields into CaptchaData. Verification returns the token only
 * when the server says it passed and the token is non-empty; otherwise it returns a synthetic HTTP
 * 403 error.
 */
package com.yy.myuko.shared.data.challenge

import arrow.core.Either
import arrow.core.left
import arrow.core.right
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.data.challenge.api.ChallengeApi
import com.yy.myuko.shared.domain.auth.model.CaptchaData
import com.yy.myuko.shared.domain.challenge.ChallengeRepository

/** [ChallengeRepository] 的实现：直接走 [ChallengeApi]。 */
class ChallengeRepositoryImpl(
    private val api: ChallengeApi,
) : ChallengeRepository {
    override suspend fun generateCaptcha(width: Int, height: Int): Either<DomainError, CaptchaData> =
        api.generateCaptcha(width, height).map { CaptchaData(it.captchaId, it.backgroundImage, it.sliderImage, it.sliderY) }

    /** 没通过（或通过却没给 token）按 HTTP 403 处理。 */
    override suspend fun verifyCaptcha(challengeId: String, captchaId: String, x: Int): Either<DomainError, String> =
        api.verifyCaptcha(challengeId, captchaId, x).fold(
            ifLeft = { it.left() },
            ifRight = { if (it.passed && it.token.isNotEmpty()) it.token.right() else DomainError.Network.Http(403, "验证未通过").left() },
        )
}
