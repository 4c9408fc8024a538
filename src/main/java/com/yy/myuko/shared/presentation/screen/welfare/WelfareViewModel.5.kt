package com.yy.myuko.shared.presentation.screen.welfare

import androidx.lifecycle.viewModelScope
import com.yy.myuko.core.ui.foundation.viewmodel.AbsMviViewModel
import com.yy.myuko.shared.domain.download.DownloadNetworkMonitor
import com.yy.myuko.shared.domain.membership.MembershipRepository
import com.yy.myuko.shared.domain.welfare.SignInPromptStore
import com.yy.myuko.shared.domain.welfare.model.WelfareTask
import com.yy.myuko.shared.domain.welfare.usecase.GetWelfarePageSnapshotUseCase
import com.yy.myuko.shared.domain.welfare.usecase.MakeupSignInUseCase
import com.yy.myuko.shared.domain.welfare.usecase.ReportShareUseCase
import com.yy.myuko.shared.domain.welfare.usecase.SignInUseCase
import com.yy.myuko.shared.presentation.common.ReconnectRefreshPolicy
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class WelfareViewModel : AbsMviViewModel<WelfareState, WelfareAction, WelfareEffect>(),
    KoinComponent {
    private val signInUseCase: SignInUseCase by inject()
    internal val makeupSignInUseCase: MakeupSignInUseCase by inject()
    internal val reportShareUseCase: ReportShareUseCase by inject()
    private val signInPromptStore: SignInPromptStore by inject()
    internal val membershipRepository: MembershipRepository by inject()
    internal val skeletonHoldMillis: Long by inject()
    private val networkMonitor: DownloadNetworkMonitor by inject()
    internal val reconnectRefresh: ReconnectRefreshPolicy by inject()

    /**
     * Resolved on first use with getOrNull, so a missing Koin binding yields null instead of
     * throwing.
     */
    private val getWelfarePageSnapshotUseCase: GetWelfarePageSnapshotUseCase? by lazy {
        getKoin().getOrNull<GetWelfarePageSnapshotUseCase>()
    }

    private var crossDayTemplateKey: Pair<String, LocalDate>? = null
    internal var diskSignInKey: Pair<String, LocalDate>? = null
    internal var signInCalendarCacheDate: LocalDate? = null
    internal var signInCalendarCacheOwnerKey: String? = null
    private var signInCalendarJob: Job? = null
    private var signInCalendarRequestKey: Pair<String, LocalDate>? = null
    private var signInDoubleStatusDate: LocalDate? = null
    private var signInDoubleStatusJob: Job? = null
    private var signInDoubleStatusOwnerKey: String? = null
    private var signInDoubleStatusRequestVersion: Long = 0L
    private var signInRequestVersion: Long = 0L

    private fun invalidateSignInCalendarCacheIfNeeded() {
        val ownerKey = signInCalendarOwnerKey(authRepository.loginState.value)
        val date = currentSignInCalendarDate()
        // Clears only when neither the in-memory cache nor the disk-restored state matches the
        // current owner and date.
        if (state.value.calendar != null && !isSignInCalendarCacheValid(ownerKey, date) &&
            !isDiskSignInStateValid(ownerKey, date)
        ) {
            clearSignInState(ownerKey)
        }
        // Runs on every call, including when the calendar is kept, because the double status has
        // its own owner and date tracking.
        invalidateSignInDoubleStatusIfNeeded()
    }

    private fun invalidateSignInDoubleStatusIfNeeded() {
        val ownerKey = signInCalendarOwnerKey(authRepository.loginState.value)
        val date = currentSignInCalendarDate()
        if (state.value.signInDoubleStatus != null &&
            (signInDoubleStatusOwnerKey != ownerKey || signInDoubleStatusDate != date)
        ) {
            clearSignInDoubleStatus(ownerKey)
        }
    }

    internal fun isCurrentSignInCalendarRequest(ownerKey: String, date: LocalDate): Boolean =
        signInCalendarOwnerKey(authRepository.loginState.value) == ownerKey &&
            currentSignInCalendarDate() == date

    internal fun isCurrentSignInDoubleContext(ownerKey: String, date: LocalDate): Boolean =
        signInCalendarOwnerKey(authRepository.loginState.value) == ownerKey &&
            currentSignInCalendarDate() == date

    // A null version skips the version check and only compares the sign-in context.
    private fun isCurrentSignInDoubleStatusRequest(
        ownerKey: String,
        date: LocalDate,
        requestVersion: Long? = null,
    ): Boolean {
        if (requestVersion != null && requestVersion != signInDoubleStatusRequestVersion) {
            return false
        }
        return hasSignInDoubleContext(state.value) && isCurrentSignInDoubleContext(ownerKey, date)
    }

    /**
     * The version check rejects results from a superseded sign-in even when the owner and date
     * still match.
     */
    private fun isCurrentSignInRequest(ownerKey: String, date: LocalDate, requestVersion: Long): Boolean =
        requestVersion == signInRequestVersion &&
            signInCalendarOwnerKey(authRepository.loginState.value) == ownerKey &&
            currentSignInCalendarDate() == date

    /**
     * Disk keys count only while the displayed state came from cache; the cross-day template key
     * is accepted the same as the disk key.
     */
    private fun isDiskSignInStateValid(ownerKey: String, date: LocalDate): Boolean {
        if (state.value.isSignInFromCache) {
            val key = ownerKey to date
            if (diskSignInKey == key || crossDayTemplateKey == key) {
                return true
            }
        }
        return false
    }

    private fun isSignInCalendarCacheValid(ownerKey: String, date: LocalDate): Boolean =
        state.value.calendar != null &&
            signInCalendarCacheOwnerKey == ownerKey &&
            signInCalendarCacheDate == date

    /**
     * A null progress result counts as not progressed.
     */
    internal suspend fun isWatchAdTaskProgressed(task: WelfareTask, taskIndex: Int): Boolean =
        watchAdTaskProgress(task, taskIndex) == true

    private fun launchAutoDailyCheckPrompt(sessionKey: String, businessDate: LocalDate) {
        backgroundScope.launch {
            showAutoDailyCheckPromptIfAllowed(sessionKey, businessDate)
        }
    }

    /**
     * Tracks one calendar request at a time; starting a new one cancels the previous job so an
     * older owner or date cannot overwrite newer state.
     */
    private fun launchCalendarRequest(ownerKey: String, date: LocalDate, block: suspend () -> Unit) {
        cancelSignInCalendarRequest()
        val requestJob = backgroundScope.launch { block() }
        signInCalendarRequestKey = ownerKey to date
        signInCalendarJob = requestJob
        // The identity check matters because a cancelled job completes after its replacement is
        // stored; clearing unconditionally would drop tracking of the live request.
        requestJob.invokeOnCompletion {
            // Only clear the tracking if no newer request replaced this one.
            if (signInCalendarJob === requestJob) {
                signInCalendarJob = null
                signInCalendarRequestKey = null
            }
        }
    }

    private fun launchDailyBonusStatusRequest(
        ownerKey: String,
        date: LocalDate,
        preserveProcessing: Boolean = false,
        notifyWhenGranted: Boolean = false,
        firstObservation: CompletableDeferred<Unit>? = null,
    ) {
        // Cancels before the eligibility check, so a stale observation never outlives a context
        // change even when no new request starts.
        cancelSignInDoubleStatusRequest()
        if (state.value.isRewardedAdAvailable && hasSignInDoubleContext(state.value) &&
            isCurrentSignInDoubleContext(ownerKey, date)
        ) {
            val requestJob = backgroundScope.launch {
                try {
                    // Completing in both the callback and the finally block is harmless, because
                    // CompletableDeferred.complete has no effect once already completed.
                    observeDailyBonusStatus(ownerKey, date, preserveProcessing, notifyWhenGranted) {
                        firstObservation?.complete(Unit)
                    }
                } finally {
                    // Waiters must be released even if observation fails or is cancelled.
                    firstObservation?.complete(Unit)
                }
            }
            signInDoubleStatusJob = requestJob
            requestJob.invokeOnCompletion {
                if (signInDoubleStatusJob === requestJob) {
                    signInDoubleStatusJob = null
                }
            }
            return
        }
        // When no observation starts, waiters are released at once so they never hang.
        firstObservation?.complete(Unit)
    }

    private fun launchDailyCheckIn(source: SignInSource) {
        // Runs in viewModelScope, so the check-in is cancelled when the ViewModel is cleared.
        viewModelScope.launch {
            performDailyCheckIn(source)
        }
    }
}
