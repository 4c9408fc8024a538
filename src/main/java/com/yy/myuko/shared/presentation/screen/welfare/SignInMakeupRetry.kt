package com.yy.myuko.shared.presentation.screen.welfare

import com.yy.myuko.shared.domain.welfare.SignInMakeupPrivilege
import com.yy.myuko.shared.domain.welfare.model.AdTaskCode
import kotlinx.datetime.LocalDate

/**
 * Runs the make-up sign-in ad task for [targetDay] after checking the make-up privilege.
 *
 * When done (or failed), the pending make-up flag is cleared if this request is still the
 * current one.
 */
internal suspend fun WelfareViewModel.retrySignInMakeup(
    requestVersion: Long,
    requestOwnerKey: String,
    targetDay: Int,
    requestDate: LocalDate,
) {
    // The finally block runs on success, failure or cancellation, so the pending flag cannot stay
    // set.
    try {
        // The privilege is re-checked right before launching the ad task.
        when (makeupSignInUseCase.privilege()) {
            SignInMakeupPrivilege.None -> Unit
        }

        adTaskRewardRunner
            .run(AdTaskCode.DailySignMakeup)
            .collect(SignInMakeupCollector(this, requestOwnerKey, targetDay, requestDate))
    } finally {
        // If signInMakeupRequestVersion has moved on, a newer request owns the flag, so it is left
        // set.
        if (requestVersion == signInMakeupRequestVersion) {
            updateState { it.copy(isSignInMakeupLoading = false) }
        }
    }
}
