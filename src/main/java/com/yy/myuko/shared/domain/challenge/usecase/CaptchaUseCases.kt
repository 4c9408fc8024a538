package com.yy.myuko.shared.domain.challenge.usecase

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.domain.auth.model.CaptchaData
import com.yy.myuko.shared.domain.challenge.ChallengeRepository

/** Fetches a new slider captcha of the given picture size. */
class GenerateCaptchaUseCase(private val repository: ChallengeRepository) {
    suspend operator fun invoke(width: Int, height: Int): Either<DomainError, CaptchaData> =
        repository.generateCaptcha(width, height)
}

/** Checks the slider position [x]; Right holds the challenge token. */
class VerifyCaptchaUseCase(private val repository: ChallengeRepository) {
    suspend operator fun invoke(challengeId: String, captchaId: String, x: Int): Either<DomainError, String> =
        repository.verifyCaptcha(challengeId, captchaId, x)
}
