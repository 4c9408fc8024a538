// Stands in for the ad service's prepared-reward ticket API (prepare/confirm/release; not rebuilt): answers no fill.
package com.yy.myuko.shared.domain.ad

import arrow.core.Either
import arrow.core.left
import com.yy.myuko.shared.domain.ad.usecase.PreparedReleaseOutcome
import com.yy.myuko.shared.domain.ad.usecase.PreparedRewardError

object PreparedRewardService {
    fun prepare(orientation: AdOrientation): Either<PreparedRewardError, PreparedRewardSession> =
        PreparedRewardError.Unsupported.left()

    fun confirm(session: PreparedRewardSession, token: String): Either<PreparedRewardError, PreparedRewardConfirmation> =
        PreparedRewardError.Unsupported.left()

    fun release(session: PreparedRewardSession): PreparedReleaseOutcome = PreparedReleaseOutcome.Released
}
