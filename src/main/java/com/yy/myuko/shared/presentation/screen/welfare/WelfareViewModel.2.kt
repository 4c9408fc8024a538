package com.yy.myuko.shared.presentation.screen.welfare

import arrow.core.Either
import com.yy.myuko.core.platform.logger
import com.yy.myuko.core.ui.foundation.viewmodel.AbsMviViewModel
import com.yy.myuko.shared.data.cache.CachePolicy
import com.yy.myuko.shared.domain.benefit.BenefitRepository
import com.yy.myuko.shared.domain.membership.MembershipRepository
import com.yy.myuko.shared.domain.welfare.error.WelfareError
import com.yy.myuko.shared.domain.welfare.error.isFeatureNotFound
import com.yy.myuko.shared.domain.welfare.error.toFriendlyMessage
import com.yy.myuko.shared.domain.welfare.model.SignInDoubleStatus
import com.yy.myuko.shared.domain.welfare.model.SignInDoubleStatusResult
import com.yy.myuko.shared.domain.welfare.model.SignInResult
import com.yy.myuko.shared.presentation.ad.AdTaskRewardRunner
import com.yy.myuko.shared.presentation.screen.skinstore.skinStoreEntryShownNow
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.datetime.LocalDate
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.mp.KoinPlatform
import kotlin.Lazy
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.toDuration

class WelfareViewModel(
    private val businessDateProvider: () -> LocalDate = { welfareBusinessDateAt(Clock.System.now()) },
    private val signInDoubleStatusPollInterval: Duration = DEFAULT_SIGN_IN_DOUBLE_STATUS_POLL_INTERVAL,
    private val firstFrameLog: (String) -> Unit,
    private val cachePurges: Flow<String>,
    private val isStandalonePage: Boolean = true,
    private val notifyTaskPageChanged: () -> Unit = {
        CachePolicy.notifyPurged("welfare_page")
    },
    /** Falls back to `false` (entry hidden) when the visibility check throws. */
    private val mallEntryShown: () -> Boolean = {
        runCatching {
            skinStoreEntryShownNow(KoinPlatform.getKoin().getOrNull<BenefitRepository>())
        }.onFailure { e ->
            logger("WelfareViewModel").w { "商城入口可见性判定失败，按不可见回落兑换弹层: $e" }
        }.getOrDefault(false)
    },
) : AbsMviViewModel<WelfareState, WelfareAction, WelfareEffect>(), KoinComponent {

    private var autoPromptAfterPreviewKey: Pair<String, LocalDate>? = null
    private var crossDayCarriedSignDaysKey: Pair<String, LocalDate>? = null
    private var crossDayTemplateKey: Pair<String, LocalDate>? = null
    private var lastExchangeStaleReloadMark: TimeSource.Monotonic.ValueTimeMark? = null
    private var loadJob: Job? = null
    private var loadRequestKey: Pair<String, LocalDate>? = null

    private var walletOwnerSessionKey: String? = null
    private var pageCacheJob: Job? = null

    private var lastLoadedLoggedIn: Boolean? = null
    private var lastLoggedInUserId: String? = null
    private var lastLoginWasGuest: Boolean = false
    private var signInCalendarJob: Job? = null
    private var signInCalendarRequestKey: Pair<String, LocalDate>? = null
    private var signInCalendarCacheOwnerKey: String? = null
    private var signInCalendarCacheDate: LocalDate? = null
    private var signInMakeupRequestVersion: Long = 0L
    private var signInRequestVersion: Long = 0L
    private var signInSummaryKey: Pair<String, LocalDate>? = null
    private var signInDoubleStatusJob: Job? = null
    private var signInDoubleStatusOwnerKey: String? = null
    private var signInDoubleStatusDate: LocalDate? = null
    private var signInDoubleStatusRequestVersion = 0L

    private var lastSignInDoubleRewardAmount: Long? = null

    private var walletFromSnapshotSessionKey: String? = null
    private var membershipFromSnapshot: Boolean = false
    private var taskListFromSnapshotKey: Pair<String, LocalDate>? = null
    private var taskListLoadedKey: Pair<String, LocalDate>? = null
    private var isPurgedWhileHidden: Boolean = false
    private var diskSignInKey: Pair<String, LocalDate>? = null

    private val authRepository: AuthRepository by inject()
    private val getSignInRewardPreviewUseCase: GetSignInRewardPreviewUseCase by inject()
    private val getSignInDoubleStatusUseCase: GetSignInDoubleStatusUseCase by inject()
    private val getTaskListUseCase: GetTaskListUseCase by inject()
    private val getWatchDurationStatusUseCase: GetWatchDurationStatusUseCase by inject()
    private val getVipPlansUseCase: GetVipPlansUseCase by inject()
    private val getVipCenterInfoUseCase: GetVipCenterInfoUseCase by inject()
    private val signInUseCase: SignInUseCase by inject()
    private val makeupSignInUseCase: MakeupSignInUseCase by inject()
    private val completeTaskUseCase: CompleteTaskUseCase by inject()
    private val reportShareUseCase: ReportShareUseCase by inject()
    private val loginOverlay: LoginOverlay by inject()
    private val signInPromptStore: SignInPromptStore by inject()
    private val getMembershipCatalogUseCase: GetMembershipCatalogUseCase by inject()
    private val membershipRepository: MembershipRepository by inject()

    private val currentLevelIdFlow = MutableStateFlow("")

    private val adTaskRewardRunnerLazy: Lazy<AdTaskRewardRunner> = inject()

    /** While set, a claimable double-reward status is shown as unavailable. */
    private var rewardSlotWithheld = false

    private val pendingSignInDoubleNonces = mutableSetOf<String>()

    private val log = logger("WelfareViewModel")

    private val firstFrameTrace = WelfareFirstFrameTrace()

    private val getWelfarePageSnapshotUseCase: GetWelfarePageSnapshotUseCase by inject()

    private val skeletonHoldMillis: Long by inject()

    private var isScreenActive: Boolean = false
    private var isAppForeground: Boolean = true

    private val networkMonitor: NetworkMonitor by inject()
    private val reconnectRefresh: ReconnectRefresh by inject()

    override val initialState: WelfareState = WelfareState()

    /**
     * Applies a double-reward status response if it still belongs to the current request.
     * With [holdProcessing], a claimable status is shown as processing until the ad flow settles.
     */
    private fun applyDailyBonusStatus(
        result: Either<WelfareError, SignInDoubleStatusResult>,
        stamp: DailyBonusStamp,
        ownerKey: String,
        date: LocalDate,
        holdProcessing: Boolean,
    ): SignInDoubleStatus? {
        val version = stamp.version
        when (result) {
            is Either.Right -> {
                val value = result.value
                // A late response from an older request returns null and leaves the state
                // untouched, so it cannot overwrite a newer status.
                if (!isCurrentSignInDoubleStatusRequest(ownerKey, date, version)) {
                    return null
                }
                // The hold is applied before the withheld check. A claimable status therefore
                // becomes Processing under a hold, and Unavailable only without one.
                var status = if (holdProcessing && value.status == SignInDoubleStatus.Claimable) {
                    SignInDoubleStatus.Processing
                } else {
                    value.status
                }
                if (rewardSlotWithheld && status == SignInDoubleStatus.Claimable) {
                    status = SignInDoubleStatus.Unavailable
                }
                // Records which owner and business date the shown status and reward amount belong
                // to.
                signInDoubleStatusOwnerKey = ownerKey
                signInDoubleStatusDate = date
                lastSignInDoubleRewardAmount = value.doubleRewardAmount
                val appliedStatus = status
                updateState {
                    copy(
                        signInDoubleStatus = appliedStatus,
                        signInDoubleRewardAmount = value.doubleRewardAmount,
                        signInDoubleStatusFailed = false,
                        isSignInDoubleStatusLoading = false,
                    )
                }
                return status
            }

            is Either.Left -> {
                val error = result.value
                // Failures from stale requests are ignored silently. Only the current request may
                // change the status or the failed flag.
                if (isCurrentSignInDoubleStatusRequest(ownerKey, date, version)) {
                    log.w { "签到翻倍状态查询失败: $error" }
                    val featureNotFound = error.isFeatureNotFound()
                    updateState {
                        // A processing status survives only while an ad is loading or processing is held.
                        val current = signInDoubleStatus
                        val status = if (current == SignInDoubleStatus.Processing && (isAdLoading || holdProcessing)) {
                            current
                        } else {
                            null
                        }
                        copy(
                            signInDoubleStatus = status,
                            signInDoubleStatusFailed = status == null && !featureNotFound,
                        )
                    }
                }
                return null
            }
        }
    }

    private fun applyDailyCheckResult(
        source: SignInSource,
        ticket: DailyCheckTicket,
        result: Either<WelfareError, SignInResult>,
    ) {
        val ownerKey = ticket.ownerKey
        val date = ticket.date
        // A response for an owner, date or version that is no longer current is dropped. If the
        // version still matches, the owner or business date changed while the check-in was in
        // flight, so the sign-in state is cleared for the current login owner.
        if (!isCurrentSignInRequest(ownerKey, date, ticket.version)) {
            if (ticket.version == signInRequestVersion) {
                clearSignInState(signInCalendarOwnerKey(authRepository.loginState.value))
            }
            return
        }
        when (result) {
            is Either.Right -> {
                val value = result.value
                // A rejected check-in shows the server message and ends the signing-in state. No
                // refresh or status request follows.
                if (!value.success) {
                    poseEffect(WelfareEffect.ShowMessage(value.message))
                    updateState { copy(isSigningIn = false) }
                    return
                }
                poseEffect(WelfareEffect.SignInSuccess(value.rewardAmount, value.newSignDays))
                val milestoneReward = value.milestoneReward
                val milestoneLine = signInMilestoneLine(milestoneReward)
                // The reward overlay is shown only for check-ins started from the dialog. The
                // success effect is sent for every source.
                if (source == SignInSource.Dialog) {
                    poseEffect(WelfareEffect.ShowReward(signInRewardOverlay(value.rewardAmount, milestoneReward)))
                }
                // Only a check-in from the visible dialog with an ad available waits for the double-reward status.
                val awaitDoubleStatus = source == SignInSource.Dialog &&
                    state.value.isSignInDialogVisible &&
                    state.value.isRewardedAdAvailable
                updateState {
                    applyDailyCheckResultState(source, value, milestoneLine, milestoneReward, awaitDoubleStatus, this)
                }
                refreshAfterAction()
                notifyTaskPageChangedIfStandalone()
                // A membership milestone changes the current membership, so it is refreshed in the
                // background without blocking the check-in flow.
                if (milestoneReward != null && milestoneReward.isMembership) {
                    backgroundScope.launch {
                        membershipRepository.refreshCurrentMembership(true)
                    }
                }
                // While awaiting, isSigningIn stays true until the first double-status observation
                // completes or three seconds pass. Either way the flag is cleared, because
                // withTimeoutOrNull returns null on timeout instead of throwing.
                if (awaitDoubleStatus) {
                    val firstObservation = CompletableDeferred<Unit>()
                    launchDailyBonusStatusRequest(ownerKey, date, firstObservation = firstObservation)
                    backgroundScope.launch {
                        withTimeoutOrNull(SIGN_IN_DOUBLE_STATUS_SETTLE_TIMEOUT) {
                            firstObservation.await()
                        }
                        updateState { copy(isSigningIn = false) }
                    }
                } else {
                    // The double-reward status is still requested when not awaiting, so the page
                    // reflects it once the reply arrives.
                    launchDailyBonusStatusRequest(ownerKey, date)
                }
                // The calendar is refreshed last, keyed by the same owner and date as the
                // check-in.
                refreshCalendarAfterDailyCheck(ownerKey, date)
            }

            is Either.Left -> {
                poseEffect(WelfareEffect.ShowMessage(result.value.toFriendlyMessage()))
                updateState { copy(isSigningIn = false) }
            }
        }
    }

    private companion object {
        /**
         * The default poll interval is 2 s. The constructor parameter lets callers use a different
         * interval.
         */
        val DEFAULT_SIGN_IN_DOUBLE_STATUS_POLL_INTERVAL: Duration = 2.toDuration(DurationUnit.SECONDS)
        /**
         * Upper bound on how long the check-in button stays busy waiting for the first
         * double-reward status.
         */
        val SIGN_IN_DOUBLE_STATUS_SETTLE_TIMEOUT: Duration = 3.toDuration(DurationUnit.SECONDS)
        val PAGE_SNAPSHOT_WAIT: Duration = 2.toDuration(DurationUnit.SECONDS)
        val EXCHANGE_STALE_RELOAD_THROTTLE: Duration = 10.toDuration(DurationUnit.SECONDS)
    }
}
