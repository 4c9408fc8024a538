/*
 * Runs the daily sign-in double ad task and feeds each outcome to a SignInDoubleCollector bound to
 * this owner and date.
 */
package com.yy.myuko.shared.presentation.screen.welfare

import com.yy.myuko.shared.domain.welfare.model.AdTaskCode
import kotlinx.datetime.LocalDate

internal suspend fun WelfareViewModel.runSignInDoubleAd(
    requestOwnerKey: String,
    requestDate: LocalDate,
) {
    adTaskRewardRunner
        .run(AdTaskCode.DailySignDouble)
        .collect(SignInDoubleCollector(this, requestOwnerKey, requestDate))
}
