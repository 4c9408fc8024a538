package com.yy.myuko.shared.presentation.screen.welfare

import co.touchlab.kermit.Logger
import com.yy.myuko.core.ui.foundation.viewmodel.AbsMviViewModel
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.membership.model.MembershipStatus
import com.yy.myuko.shared.domain.welfare.model.SignInDoubleStatus
import kotlin.Pair
import kotlin.time.TimeSource
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import org.koin.core.component.KoinComponent

class WelfareViewModel : AbsMviViewModel<WelfareState, WelfareAction, WelfareEffect>(), KoinComponent {
    internal val log = Logger.withTag("WelfareViewModel")

    internal val currentLevelIdFlow = MutableStateFlow<String?>(null)

    internal var isScreenActive = false
    internal var isAppForeground = false
    internal var loadJob: Job? = null
    internal var taskListLoadedKey: Pair<String, LocalDate>? = null
    internal var taskListFromSnapshotKey: Pair<String, LocalDate>? = null
    internal var membershipFromSnapshot = false
    internal var walletOwnerSessionKey: String? = null
    internal var walletFromSnapshotSessionKey: String? = null

    /** 该页在不可见期间是否被缓存清理过，待可见时重拉。 */
    internal var isPurgedWhileHidden = false

    private var lastExchangeStaleReloadMark: TimeSource.Monotonic.ValueTimeMark? = null

    private fun refreshCalendarAfterMakeup(
        ownerKey: String,
        date: LocalDate,
    ) {
        launchCalendarRequest(ownerKey, date) {
            // A failed or empty preview leaves the calendar as it was.
            val calendar = getSignInRewardPreviewUseCase().getOrNull() ?: return@launchCalendarRequest
            // The request suspended, so ownership and date are checked again before the state is
            // written.
            if (!isCurrentSignInCalendarRequest(ownerKey, date)) return@launchCalendarRequest
            updateState {
                val nextCalendar = mergeWithSignInState(
                    incoming = calendar,
                    current = this.calendar,
                    stateTodaySigned = todaySigned,
                    stateContinuousSignDays = continuousSignDays,
                )
                copy(
                    calendar = nextCalendar,
                    todaySigned = nextCalendar.todaySigned,
                    continuousSignDays = nextCalendar.continuousSignDays,
                )
            }
        }
    }

    private suspend fun refreshDailyBonusStatus(
        expectedUserId: String,
        expectedDate: LocalDate,
        pulseGateDate: Boolean,
    ): SignInDoubleStatus {
        // Each request takes a fresh version, which lets a later result be told apart from this
        // one.
        signInDoubleStatusRequestVersion += 1
        val stamp = DailyBonusStamp(signInDoubleStatusRequestVersion)
        val result = getSignInDoubleStatusUseCase()
        return applyDailyBonusStatus(result, stamp, expectedUserId, expectedDate, pulseGateDate)
    }

    /** 页面刷新时按需同步签到翻倍状态：广告加载中，或同一归属与日期已是 Granted 时不重复请求。 */
    internal fun refreshPageSignInDoubleStatusIfNeeded(
        expectedUserId: String,
        expectedDate: LocalDate,
    ) {
        invalidateSignInDoubleStatusIfNeeded()
        val current = state.value
        if (current.isRewardedAdAvailable &&
            current.hasPageSignInDoubleContext() &&
            isCurrentSignInDoubleContext(expectedUserId, expectedDate)
        ) {
            // 进行中的 launchDailyBonusStatusRequest 不在这里重叠。
            if (signInDoubleStatusJob?.isActive == true) return
            // Skips while an ad is loading, or when Granted is already held for this same user and
            // date.
            if (!current.isAdLoading &&
                (current.signInDoubleStatus != SignInDoubleStatus.Granted ||
                    signInDoubleStatusOwnerKey != expectedUserId ||
                    signInDoubleStatusDate != expectedDate)
            ) {
                launchDailyBonusStatusRequest(expectedUserId, expectedDate)
            }
        }
    }

    /** 触发 reload 并等待完成；返回是否已无需重拉。 */
    private suspend fun reloadAndAwait(forceReload: Boolean = false): Boolean {
        loadData("reload_await", forceReload)
        // Loops because loadJob may be swapped for a newer job while joining; it exits only once
        // no active job remains.
        while (true) {
            val job = loadJob
            if (job == null || !job.isActive) break
            job.join()
        }
        // True when the finished state no longer needs a reload after network recovery.
        return !state.value.needsReloadAfterNetworkRecovery()
    }

    /** 缓存清理后强制重拉并等待完成，记录结果。 */
    internal suspend fun reloadForCachePurge(trigger: String) {
        val ok = reloadAndAwait(forceReload = true)
        log.i { "cache_purge_refresh page=welfare trigger=$trigger result=${if (ok) "ok" else "failed"}" }
    }

    /** 屏幕激活且应用在前台时才兑现，一次性；条件不满足时保留标记不消费。 */
    private fun reloadIfPurgedWhileHidden(trigger: String) {
        if (!isPurgedWhileHidden) return
        if (!(isScreenActive && isAppForeground)) return
        // The flag is cleared before launching, so a second call cannot start a duplicate reload.
        isPurgedWhileHidden = false
        backgroundScope.launch { reloadForCachePurge(trigger) }
    }

    private fun reloadStaleBeforeExchange() {
        // Only a known offline state skips the reload; a null monitor or status still reloads.
        if (networkMonitor?.isOnline?.value == false) {
            log.i { "exchange_stale_reload skipped reason=offline" }
            return
        }
        val previous = lastExchangeStaleReloadMark
        // With no earlier mark, the first reload always runs.
        val elapsedFarEnough = previous == null ||
            previous.elapsedNow() >= EXCHANGE_STALE_RELOAD_THROTTLE
        if (!elapsedFarEnough) {
            log.i { "exchange_stale_reload skipped reason=throttled" }
            return
        }
        // The mark is set before refreshing, so a refresh that fails still counts toward the
        // throttle window.
        lastExchangeStaleReloadMark = TimeSource.Monotonic.markNow()
        refreshAfterAction()
    }

    private suspend fun requestDailyCheck(
        trigger: SignInSource,
        ticket: DailyCheckTicket,
    ) {
        val result = signInUseCase()
        applyDailyCheckResult(trigger, ticket, result)
    }

    internal fun resetPageIfAccountChanged() {
        val loginState = authRepository.loginState.value
        val currentUserId = (loginState as? LoginState.LoggedIn)?.userId
        val lastUserId = lastLoggedInUserId
        val lastWasGuest = lastLoginWasGuest
        // Updated before the change check, so the next call compares against this login even when
        // this call returns early.
        lastLoggedInUserId = currentUserId
        lastLoginWasGuest = loginState is LoginState.LoggedOut

        // The previous user, only when a different user is now signed in (or signed out).
        val changedFromUserId = if (lastUserId != null && lastUserId != currentUserId) lastUserId else null
        // Returns unless a different user replaced a signed-in one or a guest has just signed in;
        // a first sign-in after no recorded state changes nothing.
        if (changedFromUserId == null && !(lastWasGuest && loginState is LoginState.LoggedIn)) return

        // Cleared so keys recorded for the previous account no longer match and cannot count as
        // loaded for the new one.
        taskListLoadedKey = null
        walletOwnerSessionKey = null
        taskListFromSnapshotKey = null
        walletFromSnapshotSessionKey = null
        membershipFromSnapshot = false
        currentLevelIdFlow.value = null
        // Resets the page data to its loading values; every other field keeps its current value.
        updateState {
            // Arguments are positional, so each one must line up with the state's constructor
            // order; adding, removing or reordering a state field shifts which values get reset
            // here.
            copy(
                component1(),
                true,
                component3(),
                emptyList(),
                false,
                null,
                component7(),
                component8(),
                component9(),
                component10(),
                component11(),
                component12(),
                component13(),
                component14(),
                component15(),
                component16(),
                component17(),
                component18(),
                component19(),
                component20(),
                component21(),
                component22(),
                component23(),
                component24(),
                component25(),
                component26(),
                component27(),
                component28(),
                component29(),
                MembershipStatus(null, null),
                component31(),
                component32(),
                component33(),
                component34(),
                component35(),
                0L,
                null,
                component38(),
                false,
                component40(),
                component41(),
                false,
                false,
                false,
            )
        }

        // Runs only when a previous signed-in user existed, not when a guest signs in.
        if (changedFromUserId != null) {
            getWelfarePageSnapshotUseCase?.let { useCase ->
                backgroundScope.launch {
                    val byUserId = useCase.invoke(changedFromUserId)
                    val byGuestSession = useCase.invoke(
                        com.yy.myuko.shared.core.data.cache.GUEST_CACHE_SESSION_ID,
                    )
                    // Persists only if a snapshot exists for the previous user or the guest
                    // session.
                    if (byUserId.getOrNull() == null && byGuestSession.getOrNull() == null) return@launch
                    useCase.persist("")
                }
            }
        }
    }

    private var signInDoubleStatusRequestVersion = 0L
    private var signInDoubleStatusJob: Job? = null
    private var signInDoubleStatusOwnerKey: String? = null
    private var signInDoubleStatusDate: LocalDate? = null
    private var lastLoggedInUserId: String? = null
    private var lastLoginWasGuest: Boolean = false
}
