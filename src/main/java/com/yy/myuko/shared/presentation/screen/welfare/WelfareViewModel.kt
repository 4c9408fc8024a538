/*
 * Drives the welfare page and task center: loads tasks, wallet, membership and the sign-in
 * calendar, and runs the check-in, make-up, double-reward and ad-task flows. loadData starts one
 * load pass (loadDataTask) keyed by session and business date, applying a cached page snapshot
 * first when one is ready and network results after; the pass then settles the sign-in calendar
 * through preloadRewardPreviewIfNeeded and observes the double-reward status. Owner keys, business
 * dates and version counters tag every asynchronous request, and results are written only while
 * all three are still current. UI actions arrive through onAction handlers registered in init, and
 * one-shot events leave through poseEffect.
 */
package com.yy.myuko.shared.presentation.screen.welfare

import androidx.lifecycle.viewModelScope
import arrow.core.Either
import co.touchlab.kermit.Logger
import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.core.platform.Platform
import com.yy.myuko.core.platform.currentPlatform
import com.yy.myuko.core.platform.logger
import com.yy.myuko.core.ui.foundation.viewmodel.AbsMviViewModel
import com.yy.myuko.shared.data.cache.CachePolicy
import com.yy.myuko.shared.data.cache.mergeById
import com.yy.myuko.shared.domain.ad.AdvertisingState
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.benefit.BenefitRepository
import com.yy.myuko.shared.domain.download.DownloadNetworkMonitor
import com.yy.myuko.shared.domain.login.LoginEvent
import com.yy.myuko.shared.domain.login.LoginOverlay
import com.yy.myuko.shared.domain.membership.MembershipRepository
import com.yy.myuko.shared.domain.membership.model.MembershipCatalog
import com.yy.myuko.shared.domain.membership.model.MembershipStatus
import com.yy.myuko.shared.domain.membership.model.MembershipTierFallbackLog
import com.yy.myuko.shared.domain.membership.model.resolveCurrentTierFallback
import com.yy.myuko.shared.domain.membership.model.toFallbackLevel
import com.yy.myuko.shared.domain.membership.usecase.GetMembershipCatalogUseCase
import com.yy.myuko.shared.domain.welfare.SignInCellState
import com.yy.myuko.shared.domain.welfare.SignInPromptStore
import com.yy.myuko.shared.domain.welfare.error.WelfareError
import com.yy.myuko.shared.domain.welfare.error.isDefiniteServerRejection
import com.yy.myuko.shared.domain.welfare.error.isFeatureNotFound
import com.yy.myuko.shared.domain.welfare.error.toFriendlyMessage
import com.yy.myuko.shared.domain.welfare.isYesterdayCellIndex
import com.yy.myuko.shared.domain.welfare.model.MakeupResult
import com.yy.myuko.shared.domain.welfare.model.SignInCalendar
import com.yy.myuko.shared.domain.welfare.model.SignInDoubleStatus
import com.yy.myuko.shared.domain.welfare.model.SignInDoubleStatusResult
import com.yy.myuko.shared.domain.welfare.model.SignInMilestoneRewardDetail
import com.yy.myuko.shared.domain.welfare.model.SignInResult
import com.yy.myuko.shared.domain.welfare.model.TaskRewardType
import com.yy.myuko.shared.domain.welfare.model.TaskType
import com.yy.myuko.shared.domain.welfare.model.VipCenterInfo
import com.yy.myuko.shared.domain.welfare.model.WalletInfo
import com.yy.myuko.shared.domain.welfare.model.WelfarePageSnapshot
import com.yy.myuko.shared.domain.welfare.model.WelfarePageSnapshotPeek
import com.yy.myuko.shared.domain.welfare.model.WelfareTask
import com.yy.myuko.shared.domain.welfare.model.asCrossDaySkeleton
import com.yy.myuko.shared.domain.welfare.model.displayTiers
import com.yy.myuko.shared.domain.welfare.model.parseVipExpireTime
import com.yy.myuko.shared.domain.welfare.model.toExchangePlanGroup
import com.yy.myuko.shared.domain.welfare.usecase.CompleteTaskUseCase
import com.yy.myuko.shared.domain.welfare.usecase.GetSignInDoubleStatusUseCase
import com.yy.myuko.shared.domain.welfare.usecase.GetSignInRewardPreviewUseCase
import com.yy.myuko.shared.domain.welfare.usecase.GetTaskListUseCase
import com.yy.myuko.shared.domain.welfare.usecase.GetVipCenterInfoUseCase
import com.yy.myuko.shared.domain.welfare.usecase.GetVipPlansUseCase
import com.yy.myuko.shared.domain.welfare.usecase.GetWatchDurationStatusUseCase
import com.yy.myuko.shared.domain.welfare.usecase.GetWelfarePageSnapshotUseCase
import com.yy.myuko.shared.domain.welfare.usecase.MakeupSignInUseCase
import com.yy.myuko.shared.domain.welfare.usecase.ReportShareUseCase
import com.yy.myuko.shared.domain.welfare.usecase.SignInUseCase
import com.yy.myuko.shared.presentation.ad.AdTaskFailureKind
import com.yy.myuko.shared.presentation.ad.AdTaskOutcome
import com.yy.myuko.shared.presentation.ad.AdTaskRewardRunner
import com.yy.myuko.shared.presentation.ad.TaskRewardSlotMemo
import com.yy.myuko.shared.presentation.ad.taskRewardWithheldFlow
import com.yy.myuko.shared.presentation.common.ReconnectRefreshPolicy
import com.yy.myuko.shared.presentation.screen.skinstore.skinStoreEntryShownNow
import com.yy.myuko.shared.presentation.toast.ToastMessage
import kotlin.Lazy
import kotlin.Pair
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.DurationUnit
import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlin.time.TimeSource
import kotlin.time.toDuration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEmpty
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject
import org.koin.mp.KoinPlatform


/**
 * Business dates are computed in this fixed zone, so the day boundary used for keys and cache
 * checks does not depend on the device's zone.
 */
private val WelfareBusinessTimeZone = TimeZone.of("Asia/Shanghai")

/** 看广告失败的吐司文案：SDK 文案为空白时回退统一文案，否则原样输出。 */
fun watchAdFailedToastText(message: String): String {
    if (message.isBlank()) return "暂无可看的视频，稍后再试"
    return message
}

/**
 * Calendar date of an instant in the business zone; keys sign-in data and decides whether a cached
 * snapshot was saved on today's business date.
 */
fun welfareBusinessDateAt(instant: Instant): LocalDate =
    instant.toLocalDateTime(WelfareBusinessTimeZone).date

/** 含数字（有实质奖励信息）才视为奖励句，否则返回 null。 */
internal fun rewardSentenceOrNull(message: String): String? {
    // Example: a message with no digit at all returns null, while any message containing a digit,
    // such as one with +10, is returned unchanged.
    if (!message.any { it.isDigit() }) return null
    return message
}

/**
 * 把会员中心信息折算成福利页的会员状态：是会员且能解析出当前档位回退时按回退档位（并上报），
 * 否则按当前等级 id 与到期时间。
 */
private fun toWelfareMembershipStatus(vipCenter: VipCenterInfo, catalog: MembershipCatalog?): MembershipStatus {
    // The tier fallback is tried only for VIP users; a non-null result is reported under the
    // welfare label and replaces the raw level id and expire time.
    val fallback = if (vipCenter.isVip) {
        resolveCurrentTierFallback(
            topLevelId = vipCenter.currentLevelId,
            tiers = vipCenter.displayTiers(),
            findLevel = { levelId -> catalog?.findById(levelId) },
        )
    } else {
        null
    }
    if (fallback != null) {
        MembershipTierFallbackLog.report(fallback, "welfare")
        val effectiveTier = fallback.tier
        return MembershipStatus(
            levelId = effectiveTier.levelId,
            expireTime = fallback.expireTime,
            level = catalog?.findById(effectiveTier.levelId)
                ?: effectiveTier.toFallbackLevel(catalog?.paidLevels()?.lastOrNull()),
        )
    }

    // Non-VIP users get a status whose level id, expire time and level are all null.
    val levelId = vipCenter.currentLevelId.takeIf { vipCenter.isVip }
    return MembershipStatus(
        levelId = levelId,
        expireTime = levelId?.let { parseVipExpireTime(vipCenter.expireTime) },
        level = levelId?.let { catalog?.findById(it) },
    )
}

/**
 * Records a confirmed membership milestone's exact minutes under its day; a non-membership detail
 * or missing or non-positive minutes leave the map unchanged. A day of zero or less falls back to
 * expectedDay: day 0, expected 7 and 1440 minutes adds 7 to 1440.
 */
fun Map<Int, Long>.withConfirmedMilestone(
    detail: SignInMilestoneRewardDetail?,
    expectedDay: Int,
): Map<Int, Long> {
    if (detail?.isMembership != true) return this
    val exactMinutes = detail.reward.exactMinutes?.takeIf { it > 0L } ?: return this
    return this + ((detail.day.takeIf { it > 0 } ?: expectedDay) to exactMinutes)
}

/**
 * onEmpty fires only when the upstream completes without emitting, so a run that produced any
 * outcome never calls onNone.
 */
fun Flow<AdTaskOutcome>.withNoOutcomeFallback(
    onNone: suspend () -> Unit,
): Flow<AdTaskOutcome> = onEmpty { onNone() }

/**
 * A check-in is submitted only against a network calendar that is loaded and not failed, not from
 * cache, and only when today is unsigned and no submission is running.
 */
private fun canSubmitSignIn(state: WelfareState): Boolean =
    state.calendar != null &&
        !state.todaySigned &&
        !state.isSigningIn &&
        !state.isCalendarLoading &&
        !state.isCalendarLoadFailed &&
        !state.isSignInFromCache

/**
 * The page keeps a double-reward context for any logged-in user who signed today, even with no
 * dialog open.
 */
private fun hasPageSignInDoubleContext(state: WelfareState): Boolean =
    state.isLoggedIn && state.todaySigned

/**
 * Double-status requests stay alive while a sign-in view is open or the page context holds;
 * dismiss handlers cancel polling only when this is false.
 */
internal fun hasSignInDoubleContext(state: WelfareState): Boolean =
    hasVisibleSignInContext(state) || hasPageSignInDoubleContext(state)

private fun hasVisibleSignInContext(state: WelfareState): Boolean =
    state.isSignInDialogVisible || state.isSignInResultVisible || state.isSignInDoubleDialogVisible

/**
 * 合并本地签到状态：已签到取两者之一，连续天数取较大值；今日池币与翻倍池币缺失时，
 * 仅在已签到且上一份日历也是已签到时沿用上一份的值。
 */
private fun mergeWithSignInState(
    calendar: SignInCalendar,
    previous: SignInCalendar?,
    locallySigned: Boolean,
    locallyContinuousDays: Int,
): SignInCalendar {
    // Example: local signed true, network todaySigned false and todaySignCoin null, previous
    // calendar signed with 5 coins, gives signed true and 5 coins; when not signed, todaySignCoin
    // is always null.
    val signed = locallySigned || calendar.todaySigned
    val continuousDays = maxOf(locallyContinuousDays, calendar.continuousSignDays)
    val todaySignCoin = if (signed) {
        calendar.todaySignCoin ?: previous?.takeIf { it.todaySigned }?.todaySignCoin
    } else {
        null
    }
    // Unlike todaySignCoin, a doubleCoin present in the new calendar is kept even when not signed;
    // only the fallback to the previous value needs both signed flags.
    val doubleCoin = calendar.doubleCoin ?: previous?.takeIf { signed && it.todaySigned }?.doubleCoin
    return calendar.copy(
        todaySigned = signed,
        continuousSignDays = continuousDays,
        todaySignCoin = todaySignCoin,
        doubleCoin = doubleCoin,
    )
}

/** Where a check-in was started: the sign-in dialog or the page's own button. */
internal enum class SignInSource { Dialog, Page }

/** Owner, business date and request version a check-in was submitted under. */
internal data class DailyCheckTicket(val ownerKey: String, val date: LocalDate, val version: Long)

/** Request version of one double-reward status query. */
internal data class DailyBonusStamp(val version: Long)

/** 只有福利页自己的缓存被清理时才重载。 */
private fun isWelfareRelevantPurge(name: String): Boolean = name.contains("welfare", ignoreCase = true)

/**
 * && binds tighter than ||, so a missing wallet or failed calendar counts only when logged in,
 * while a failed task list or stale cache counts for everyone.
 */
private fun needsReloadAfterNetworkRecovery(state: WelfareState): Boolean =
    state.isTaskListLoadFailed ||
        state.isLoggedIn && (state.walletInfo == null || state.isCalendarLoadFailed) ||
        state.isStaleFromCache

/** 日历缓存归属键：登录态按用户与会话代次区分；登录状态未知时归到 "unknown"。 */
private fun signInCalendarOwnerKey(state: LoginState): String = when (state) {
    is LoginState.LoggedIn -> "user:${state.userId ?: ""}:session:${state.sessionGeneration}"
    LoginState.LoggedOut -> "logged-out"
    LoginState.Unknown -> "unknown"
}

/** 签到提示归属键：只对有非空白用户 id 的登录用户生成。 */
private fun signInPromptOwnerKey(state: LoginState): String? =
    (state as? LoginState.LoggedIn)?.userId
        ?.takeIf { !it.isBlank() }
        ?.let { "user:$it" }

/**
 * Same shape as the calendar owner key with a different prefix; it keys load requests and the
 * snapshot wallet session, so a new session generation for the same user starts a fresh load.
 */
private fun welfareSessionKey(state: LoginState): String = when (state) {
    is LoginState.LoggedIn -> "logged-in:${state.userId ?: ""}:session:${state.sessionGeneration}"
    LoginState.LoggedOut -> "logged-out"
    LoginState.Unknown -> "unknown"
}

/**
 * Defaulted constructor parameters let the clock, poll interval, purge stream and page mode be
 * replaced; repositories and use cases come from Koin through inject, which resolves each one
 * lazily on first use.
 */
class WelfareViewModel constructor(
    private val businessDateProvider: () -> LocalDate = { welfareBusinessDateAt(Clock.System.now()) },
    private val signInDoubleStatusPollInterval: Duration = DEFAULT_SIGN_IN_DOUBLE_STATUS_POLL_INTERVAL,
    private val firstFrameLog: ((String) -> Unit)? = null,
    // 清缓存事件流：默认走 CachePolicy 的全局清缓存流，可注入独立流。
    private val cachePurges: kotlinx.coroutines.flow.Flow<String> = CachePolicy.purgedCaches,
    // true = 任务中心独立页；默认 false 为福利 Tab。
    private val isStandalonePage: Boolean = false,
    // 任务页口径变化通知钩子。
    private val notifyTaskPageChanged: () -> Unit = { },
    // 商城入口开关：为 false 时 OpenMall 直接打开兑换面板。
    /** Falls back to `false` (entry hidden) when the visibility check throws. */
    private val mallEntryShown: () -> Boolean = {
        runCatching {
            skinStoreEntryShownNow(KoinPlatform.getKoin().getOrNull<BenefitRepository>())
        }.onFailure { e ->
            logger("WelfareViewModel").w { "商城入口可见性判定失败，按不可见回落兑换弹层: $e" }
        }.getOrDefault(false)
    },
) : AbsMviViewModel<WelfareState, WelfareAction, WelfareEffect>(), KoinComponent {
    // 补签请求版本号：只有最新一次请求的结果才写回状态。
    internal var signInMakeupRequestVersion = 0L

    private val authRepository: AuthRepository by inject()

    private val getSignInRewardPreviewUseCase: GetSignInRewardPreviewUseCase by inject()

    private val getSignInDoubleStatusUseCase: GetSignInDoubleStatusUseCase by inject()

    private val getTaskListUseCase: GetTaskListUseCase by inject()

    private val getWatchDurationStatusUseCase: GetWatchDurationStatusUseCase by inject()

    private val getVipPlansUseCase: GetVipPlansUseCase by inject()

    private val getVipCenterInfoUseCase: GetVipCenterInfoUseCase by inject()

    private val signInUseCase: SignInUseCase by inject()

    internal val makeupSignInUseCase: MakeupSignInUseCase by inject()

    private val completeTaskUseCase: CompleteTaskUseCase by inject()

    private val reportShareUseCase: ReportShareUseCase by inject()

    private val loginOverlay: LoginOverlay by inject()

    private val signInPromptStore: SignInPromptStore by inject()

    // 兑换面板：商城目录用例 + 会员仓库。
    private val getMembershipCatalogUseCase: GetMembershipCatalogUseCase by inject()

    private val membershipRepository: MembershipRepository by inject()

    // 当前等级 id，与商城目录合并后写入状态。
    private val currentLevelIdFlow = MutableStateFlow<String?>(null)

    // Held as a Lazy so onCleared can check isInitialized and detach only a runner that was
    // actually created.
    private val adTaskRewardRunnerLazy: Lazy<AdTaskRewardRunner> = inject()

    private val pendingSignInDoubleNonces = mutableSetOf<String>()

    private val log = logger("WelfareViewModel")

    private val firstFrameTrace = WelfareFirstFrameTrace(sink = firstFrameLog)

    // Nullable: without a registered snapshot use case both snapshot reads are skipped and loads
    // go straight to the network.
    private val getWelfarePageSnapshotUseCase: GetWelfarePageSnapshotUseCase? by lazy {
        getKoin().getOrNull<GetWelfarePageSnapshotUseCase>()
    }

    private val skeletonHoldMillis: Long by lazy {
        // 600 on Android and 0 elsewhere; loadData's up-front snapshot read runs only when this is
        // 0, while loadDataTask's own first-load read does not check it.
        if (currentPlatform() is Platform.Android) 600L else 0L
    }

    // 页面可见态，由 ChangeScreenActive 同步。
    private var isScreenActive: Boolean = true

    // 应用前后台态，由 ChangeAppForeground 同步；两者同为 true 时任务中心才算可见。
    private var isAppForeground: Boolean = true

    // Optional; when absent, the reconnect policy treats the device as online and the network
    // collector in init never starts.
    private val networkMonitor: DownloadNetworkMonitor? by lazy {
        getKoin().getOrNull<DownloadNetworkMonitor>()
    }

    // Reloads the page once the network comes back while the screen is visible.
    private val reconnectRefresh by lazy {
        // The refresh waits for a snapshot read, clears the load and calendar keys and jobs so
        // loadData neither skips as a duplicate nor trusts the cached calendar, waits for the new
        // load, then reports success when no reload is still needed.
        ReconnectRefreshPolicy(
            label = "welfare",
            scope = backgroundScope,
            isOnline = { networkMonitor?.isOnline?.value != false },
            isForeground = { isScreenActive && isAppForeground },
            shouldRefresh = { needsReloadAfterNetworkRecovery(state.value) },
            isRefreshing = { loadJob?.isActive == true },
            refresh = {
                loadRequestKey = null
                awaitPageSnapshotRead()
                loadJob?.cancel()
                loadJob = null
                signInCalendarCacheOwnerKey = null
                signInCalendarCacheDate = null
                signInCalendarRequestKey = null
                signInCalendarJob?.cancel()
                signInCalendarJob = null
                loadData(trigger = "reconnect", force = true)
                loadJob?.join()
                !needsReloadAfterNetworkRecovery(state.value)
            },
            log = { message -> log.i(message) },
        )
    }

    // Ad availability is read once from the runner at construction, which also creates the runner
    // through its Lazy.
    override val initialState: WelfareState = WelfareState(
        isRewardedAdAvailable = adTaskRewardRunner.isRewardedAdAvailable(),
    )

    // Starts five long-running collectors (login state, withheld reward slot, catalog with level,
    // network state, cache purges) and registers every action handler.
    init {
        firstFrameTrace.markEnter(fromViewModelInit = true)
        backgroundScope.launch {
            // distinctUntilChanged lets only logged-in/not-logged-in changes through: a login
            // starts a load, a logout cancels the calendar and double-status requests.
            authRepository.loginState
                .map { it is LoginState.LoggedIn }
                .distinctUntilChanged()
                .collect { loggedIn ->
                    if (loggedIn) {
                        loadData(trigger = "login_state")
                    } else {
                        cancelSignInCalendarRequest()
                        cancelSignInDoubleStatusRequest()
                    }
                }
        }
        backgroundScope.launch {
            // 任务奖励暂扣状态：AdvertisingState 与 TaskRewardSlotMemo 均可能未注册，取不到时传 null。
            val scope = getKoin().scopeRegistry.rootScope
            taskRewardWithheldFlow(
                state = scope.getOrNull(AdvertisingState::class, null, null),
                memo = scope.getOrNull(TaskRewardSlotMemo::class, null, null),
            ).collect { withheld ->
                rewardSlotWithheld = withheld
                updateState { current ->
                    current.copy(isTaskRewardWithheld = withheld)
                }
            }
        }

        // 商城目录与当前等级合并后写入状态。
        backgroundScope.launch {
            // combine emits once both flows have a value and on every later change; a null catalog
            // keeps the previous one, while currentLevel is recomputed each time, even to null.
            combine(
                membershipRepository.catalog,
                currentLevelIdFlow,
                ::Pair,
            ).collect { (catalog, levelId) ->
                updateState {
                    it.copy(
                        catalog = catalog ?: it.catalog,
                        currentLevel = levelId?.let { id -> catalog?.findById(id) },
                    )
                }
            }
        }

        // 网络恢复时按需刷新；没有网络监听时直接跳过。
        backgroundScope.launch {
            val monitor = networkMonitor ?: return@launch
            // The value at start is the baseline, so only an offline-to-online edge triggers a
            // reconnect check and a page opened online does not refresh.
            var prevOnline = monitor.isOnline.value
            monitor.isOnline.collect { nowOnline ->
                if (nowOnline && !prevOnline) reconnectRefresh.onNetworkRestored()
                prevOnline = nowOnline
            }
        }
        // 清缓存事件：只处理与福利页相关的清理。
        backgroundScope.launch {
            // Welfare-related purges force a reload right away, whether or not the page is
            // visible.
            cachePurges.filter(::isWelfareRelevantPurge).collect {
                loadData(trigger = "cache_purged", force = true)
            }
        }

        // 页面可见态：重新可见时补一次刷新。
        onAction<WelfareAction.ChangeScreenActive> { action ->
            val activateNow = action.active && !isScreenActive
            isScreenActive = action.active
            // The runner is told the task center is visible only when the screen is active and the
            // app is in the foreground.
            adTaskRewardRunner.onTaskCenterVisibilityChanged(isScreenActive && isAppForeground, this@WelfareViewModel)
            if (activateNow) {
                reconnectRefresh.onVisible(ReconnectRefreshPolicy.Trigger.Visible, true)
                // 隐藏期间被清过缓存时，可见后立即重建。
                reloadIfPurgedWhileHidden(trigger = "visible")
            }
        }

        // 前后台切换：与 ChangeScreenActive 对称，回到前台时补一次刷新。
        onAction<WelfareAction.ChangeAppForeground> { action ->
            val foregrounded = action.foreground && !isAppForeground
            isAppForeground = action.foreground
            adTaskRewardRunner.onTaskCenterVisibilityChanged(isScreenActive && isAppForeground, this@WelfareViewModel)
            if (foregrounded) {
                reconnectRefresh.onVisible(ReconnectRefreshPolicy.Trigger.Foreground)
                reloadIfPurgedWhileHidden(trigger = "foreground")
            }
        }

        // A plain load returns early when a load for the same session and day is already running.
        onAction<WelfareAction.Load> {
            loadData(trigger = "load_action")
        }

        // force only passes forceRefresh down to the use cases; loadData still skips when a
        // same-key load is in flight.
        onAction<WelfareAction.Refresh> {
            loadData(trigger = "load_action", force = true)
        }

        // 兑换成功后刷新，并在独立页时通知任务页。
        onAction<WelfareAction.RefreshAfterExchange> {
            // refreshAfterAction clears the load key first, so this reload is never skipped as a
            // duplicate.
            refreshAfterAction()
            notifyTaskPageChangedIfStandalone()
        }

        onAction<WelfareAction.ShowSignInDialog> {
            // Stale calendar and double status are dropped first, so the dialog does not open on
            // another day's or another owner's data.
            invalidateSignInCalendarCacheIfNeeded()
            invalidateSignInDoubleStatusIfNeeded()
            if (authRepository.loginState.value !is LoginState.LoggedIn) {
                loginOverlay.show(LoginEvent.Generic(message = "登录一下就能用啦～"))
                return@onAction
            }
            // Owner key and date are captured now and passed down, so responses arriving after a
            // logout or a business-day change are discarded.
            val ownerKey = signInCalendarOwnerKey(authRepository.loginState.value)
            val today = currentSignInCalendarDate()
            // With a valid cache the dialog opens on the stored calendar with no loading flag and
            // no fetch.
            val cacheHit = isSignInCalendarCacheValid(ownerKey, today)
            updateState {
                it.copy(
                    isSignInDialogVisible = true,
                    isSignInResultVisible = false,
                    isSignInDoubleDialogVisible = false,
                    isCalendarLoading = !cacheHit,
                    isCalendarLoadFailed = false,
                    selectedSignInDay = null,
                    isSignInMakeupDialogVisible = false,
                )
            }
            // The status query actually starts only when ads are available and a sign-in context
            // exists, which the update above just created by opening the dialog.
            launchDailyBonusStatusRequest(ownerKey = ownerKey, date = today)
            // Without a valid cache the calendar is fetched; the preview refreshes the double
            // status once it lands.
            if (!cacheHit) preloadRewardPreviewIfNeeded(taskListSucceeded = false, ownerKey = ownerKey, date = today)
        }

        onAction<WelfareAction.RetryLoadSignIn> {
            invalidateSignInCalendarCacheIfNeeded()
            // 未登录直接退出，避免在未登录态下构造 ownerKey。
            val loginState = authRepository.loginState.value
            if (loginState !is LoginState.LoggedIn) return@onAction
            val ownerKey = signInCalendarOwnerKey(loginState)
            val today = currentSignInCalendarDate()
            // taskListSucceeded false means the fetch shows no auto prompt unless one was queued
            // for this key.
            preloadRewardPreviewIfNeeded(taskListSucceeded = false, ownerKey = ownerKey, date = today)
        }

        onAction<WelfareAction.DismissSignInDialog> {
            updateState {
                it.copy(
                    isSignInDialogVisible = false,
                    isCalendarLoading = false,
                    isCalendarLoadFailed = false,
                    selectedSignInDay = null,
                )
            }
            // The calendar request is always cancelled on dismiss; double-status polling survives
            // while another sign-in view or the page context still needs it.
            cancelSignInCalendarRequest()
            if (!hasSignInDoubleContext(state.value)) {
                cancelSignInDoubleStatusRequest()
            }
        }

        onAction<WelfareAction.SignIn> {
            submitSignIn(SignInSource.Dialog)
        }

        onAction<WelfareAction.SignInFromPage> {
            submitSignIn(SignInSource.Page)
        }

        onAction<WelfareAction.ShowSignInResult> {
            invalidateSignInCalendarCacheIfNeeded()
            // The result view needs a reward amount confirmed by a check-in; without one the
            // action does nothing.
            if (state.value.confirmedSignInRewardAmount == null) return@onAction
            updateState {
                it.copy(
                    isSignInDialogVisible = false,
                    isSignInResultVisible = true,
                    isSignInDoubleDialogVisible = false,
                )
            }
            val ownerKey = signInCalendarOwnerKey(authRepository.loginState.value)
            val today = currentSignInCalendarDate()
            launchDailyBonusStatusRequest(ownerKey = ownerKey, date = today)
        }

        onAction<WelfareAction.DismissSignInResult> {
            updateState {
                it.copy(isSignInResultVisible = false)
            }
            if (!hasSignInDoubleContext(state.value)) {
                cancelSignInDoubleStatusRequest()
            }
        }

        onAction<WelfareAction.ShowSignInDoubleDialog> {
            invalidateSignInCalendarCacheIfNeeded()
            if (state.value.confirmedSignInRewardAmount == null) return@onAction
            updateState {
                it.copy(
                    isSignInDialogVisible = false,
                    isSignInResultVisible = false,
                    isSignInDoubleDialogVisible = true,
                )
            }
            val ownerKey = signInCalendarOwnerKey(authRepository.loginState.value)
            val today = currentSignInCalendarDate()
            launchDailyBonusStatusRequest(ownerKey = ownerKey, date = today)
        }

        onAction<WelfareAction.ShowSignInDoubleDialogFromTaskRow> {
            invalidateSignInCalendarCacheIfNeeded()
            if (authRepository.loginState.value !is LoginState.LoggedIn) return@onAction
            val current = state.value
            // From a task row the double dialog opens only for a logged-in user who signed today,
            // with ads available and the double reward Claimable.
            if (!current.todaySigned || !current.isRewardedAdAvailable) return@onAction
            if (current.signInDoubleStatus != SignInDoubleStatus.Claimable) return@onAction
            showSignInDoubleDialogFromTodayCell()
        }

        onAction<WelfareAction.DismissSignInDoubleDialog> {
            updateState {
                it.copy(isSignInDoubleDialogVisible = false)
            }
            if (!hasSignInDoubleContext(state.value)) {
                cancelSignInDoubleStatusRequest()
            }
        }

        onAction<WelfareAction.WatchSignInDoubleAd> {
            if (!state.value.isRewardedAdAvailable) return@onAction
            val current = state.value
            // Ignored while an ad is loading or unless the status is Claimable, so a second tap
            // cannot start a second ad.
            if (current.isAdLoading || current.signInDoubleStatus != SignInDoubleStatus.Claimable) return@onAction
            val ownerKey = signInCalendarOwnerKey(authRepository.loginState.value)
            val today = currentSignInCalendarDate()
            // isAdLoading is set before the coroutine starts, so a tap arriving meanwhile already
            // sees it.
            updateState { it.copy(isAdLoading = true) }
            backgroundScope.launch {
                runSignInDoubleAd(requestOwnerKey = ownerKey, requestDate = today)
            }
        }

        onAction<WelfareAction.SelectSignInCell> {
            selectSignInCell(day = it.day, showDialog = true)
        }

        onAction<WelfareAction.SelectSignInCellFromPage> {
            selectSignInCell(day = it.day, showDialog = false)
        }

        onAction<WelfareAction.DismissSignInMakeupDialog> {
            updateState {
                it.copy(isSignInMakeupDialogVisible = false)
            }
        }

        onAction<WelfareAction.WatchSignInMakeupAd> {
            invalidateSignInCalendarCacheIfNeeded()
            val current = state.value
            if (current.isSignInMakeupLoading || current.isAdLoading) return@onAction
            // Without rewarded ads the make-up dialog is simply closed.
            if (!current.isRewardedAdAvailable) {
                updateState { it.copy(isSignInMakeupDialogVisible = false) }
                return@onAction
            }
            // The request needs either the make-up dialog or the sign-in dialog open.
            if (!current.isSignInMakeupDialogVisible && !current.isSignInDialogVisible) return@onAction
            // Null unless the selected make-up cell is the one isYesterdayCellIndex accepts
            // relative to today.
            val targetDay = current.selectedMakeupTargetDay ?: return@onAction
            val ownerKey = signInCalendarOwnerKey(authRepository.loginState.value)
            val today = currentSignInCalendarDate()
            // Each attempt bumps the version, so only the newest attempt may write back its
            // result.
            val requestVersion = signInMakeupRequestVersion + 1
            signInMakeupRequestVersion = requestVersion
            updateState {
                it.copy(isSignInMakeupLoading = true)
            }
            backgroundScope.launch {
                // The make-up goes through the ad task; a watched ad makes the day up and closes
                // the dialog, and the loading flag is cleared for the current request.
                retrySignInMakeup(
                    requestVersion = requestVersion,
                    requestOwnerKey = ownerKey,
                    targetDay = targetDay,
                    requestDate = today,
                )
            }
        }

        onAction<WelfareAction.CompleteTask> { action ->
            backgroundScope.launch {
                // Each action starts its own request. Ad tasks run the rewarded ad first.
                if (action.task.taskType == TaskType.WatchAd) {
                    completeWatchAdTask(action.task)
                } else {
                    completeNormalTask(action)
                }
            }
        }

        onAction<WelfareAction.ReportShare> { action ->
            backgroundScope.launch {
                // Success shows the server message and reloads; failure shows a friendly error and
                // reloads nothing.
                val result = reportShareUseCase(channel = action.platform)
                result.fold(
                    ifRight = {
                        poseEffect(WelfareEffect.ReportShareSuccess(it.message))
                        refreshAfterAction()
                    },
                    ifLeft = { error ->
                        log.d { "ReportShare failed, surface toast: $error" }
                        poseEffect(WelfareEffect.ShowMessage(error.toFriendlyMessage()))
                    },
                )
            }
        }

        onAction<WelfareAction.NavigateToHome> {
            poseEffect(WelfareEffect.NavigateToHome)
        }

        onAction<WelfareAction.NavigateToGoldCoinDetail> {
            if (authRepository.loginState.value is LoginState.LoggedIn) {
                poseEffect(WelfareEffect.NavigateToGoldCoinDetail)
            } else {
                loginOverlay.show(LoginEvent.Generic(message = "登录一下就能用啦～"))
            }
        }

        // 商城入口开启时跳转商城，否则直接打开兑换面板。
        onAction<WelfareAction.OpenMall> {
            // With the mall entry hidden, or when the visibility check failed, ShowExchangeSheet
            // is dispatched with no preferred level, reusing its login gate.
            if (mallEntryShown()) {
                poseEffect(WelfareEffect.NavigateToMall)
            } else {
                dispatchAction(WelfareAction.ShowExchangeSheet(null))
            }
        }

        // 兑换面板：登录门禁 → 展开面板；数据来自缓存时先补拉。
        onAction<WelfareAction.ShowExchangeSheet> { action ->
            if (authRepository.loginState.value is LoginState.LoggedIn) {
                updateState { it.copy(isExchangeSheetVisible = true, exchangePreferredLevelId = action.preferredLevelId) }
                // A stale-cache reload happens only online and at most once per throttle window,
                // see reloadStaleBeforeExchange.
                if (state.value.isStaleFromCache) reloadStaleBeforeExchange()
            } else {
                loginOverlay.show(LoginEvent.Generic(message = "登录后即可兑换会员"))
            }
        }

        onAction<WelfareAction.DismissExchangeSheet> {
            updateState { it.copy(isExchangeSheetVisible = false) }
        }

        onAction<WelfareAction.NavigateToRegister> {
            poseEffect(WelfareEffect.NavigateToRegister)
        }

    }

    // With the default 2 s poll and the 15-poll cap in observeDailyBonusStatus, polling lasts
    // about 30 s plus request time; a check-in waits at most 3 s for the first double status,
    // refresh waits 2 s for a snapshot read, and stale reloads before an exchange are 10 s apart.
    private companion object {
        val DEFAULT_SIGN_IN_DOUBLE_STATUS_POLL_INTERVAL: Duration = 2.toDuration(DurationUnit.SECONDS)
        val SIGN_IN_DOUBLE_STATUS_SETTLE_TIMEOUT: Duration = 3.toDuration(DurationUnit.SECONDS)
        val PAGE_SNAPSHOT_WAIT: Duration = 2.toDuration(DurationUnit.SECONDS)
        val EXCHANGE_STALE_RELOAD_THROTTLE: Duration = 10.toDuration(DurationUnit.SECONDS)
    }

    // Set when the main load ended while a calendar request for the same key was still running;
    // that request then shows the auto prompt and clears it.
    private var autoPromptAfterPreviewKey: Pair<String, LocalDate>? = null

    // Key whose cross-day template carried a positive streak; when the network calendar for that
    // key arrives, the local streak is not merged, so the carried value cannot outlast it.
    internal var crossDayCarriedSignDaysKey: Pair<String, LocalDate>? = null

    // Key whose on-screen calendar is a cross-day template; isDiskSignInStateValid accepts it, so
    // invalidation does not wipe it.
    private var crossDayTemplateKey: Pair<String, LocalDate>? = null

    // Time of the last reload triggered by opening the exchange sheet on stale data.
    private var lastExchangeStaleReloadMark: TimeSource.Monotonic.ValueTimeMark? = null

    private var loadJob: Job? = null

    /** 已发起加载请求的页面维度;同一请求仍在进行时跳过重复取消/重建。 */
    private var loadRequestKey: Pair<String, LocalDate>? = null

    internal var walletOwnerSessionKey: String? = null

    // The async snapshot read launched by loadData; loadDataTask and reconnect refresh wait on it.
    private var pageCacheJob: Job? = null

    private var lastLoadedLoggedIn: Boolean? = null

    // Last seen user id and whether the last seen state was logged out, compared by
    // resetPageIfAccountChanged.
    private var lastLoggedInUserId: String? = null

    private var lastLoginWasGuest: Boolean = false

    // The running calendar request; a second request for the same key is not started while it is
    // active.
    private var signInCalendarJob: Job? = null

    private var signInCalendarRequestKey: Pair<String, LocalDate>? = null

    // Owner and date the calendar in state was fetched for; the cache counts as valid only when
    // both match and a calendar exists.
    internal var signInCalendarCacheOwnerKey: String? = null

    internal var signInCalendarCacheDate: LocalDate? = null

    // Bumped on each check-in submission and by clearSignInState, so a response sent before either
    // fails isCurrentSignInRequest.
    private var signInRequestVersion: Long = 0L

    /** 签到日历键。 */
    private var signInSummaryKey: Pair<String, LocalDate>? = null

    private var signInDoubleStatusJob: Job? = null

    // Owner and date of the last applied double status; a status whose owner or date differs from
    // the current ones is cleared before use.
    private var signInDoubleStatusOwnerKey: String? = null

    private var signInDoubleStatusDate: LocalDate? = null

    // Bumped on every double-status request and on cancel; a response whose stamp no longer
    // matches is dropped.
    private var signInDoubleStatusRequestVersion = 0L

    /** 签到翻倍发放成功时奖励弹层展示的积分。 */
    private var lastSignInDoubleRewardAmount: Long? = null

    // Session whose wallet balance a snapshot supplied; cleared on account change.
    internal var walletFromSnapshotSessionKey: String? = null

    internal var membershipFromSnapshot = false

    // Key of the same-day task snapshot last applied.
    internal var taskListFromSnapshotKey: Pair<String, LocalDate>? = null

    internal var taskListLoadedKey: Pair<String, LocalDate>? = null

    /** 该页在不可见期间是否被缓存清理过，待可见时重拉。 */
    internal var isPurgedWhileHidden = false

    // Key whose same-day snapshot put an unconfirmed calendar on screen; isDiskSignInStateValid
    // keeps it from being cleared.
    internal var diskSignInKey: Pair<String, LocalDate>? = null

    /** While set, a claimable double-reward status is shown as unavailable. */
    private var rewardSlotWithheld = false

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
                // Stale responses (newer request, no sign-in context, other owner or day) return
                // null without touching state.
                if (!isCurrentSignInDoubleStatusRequest(ownerKey, date, version)) {
                    return null
                }
                // Example: with holdProcessing set, a server Claimable becomes Processing, so the
                // observer keeps polling until another status arrives.
                var status = if (holdProcessing && value.status == SignInDoubleStatus.Claimable) {
                    SignInDoubleStatus.Processing
                } else {
                    value.status
                }
                // The withheld check comes after the hold, so it changes only a real Claimable,
                // never the Processing set by the hold.
                if (rewardSlotWithheld && status == SignInDoubleStatus.Claimable) {
                    status = SignInDoubleStatus.Unavailable
                }
                // Owner and date are recorded so invalidateSignInDoubleStatusIfNeeded can tell
                // when this status goes stale.
                signInDoubleStatusOwnerKey = ownerKey
                signInDoubleStatusDate = date
                // Kept for the overlay shown by notifySignInDoubleGrantedIfNeeded when the grant
                // lands.
                lastSignInDoubleRewardAmount = value.doubleRewardAmount
                val appliedStatus = status
                updateState {
                    copy(
                        signInDoubleStatus = appliedStatus,
                        signInDoubleRewardAmount = value.doubleRewardAmount,
                        isSignInDoubleStatusLoadFailed = false,
                    )
                }
                return status
            }

            is Either.Left -> {
                val error = result.value
                if (isCurrentSignInDoubleStatusRequest(ownerKey, date, version)) {
                    log.w { "签到翻倍状态查询失败: $error" }
                    // A missing feature does not set isSignInDoubleStatusLoadFailed, even when the
                    // status is cleared.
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
                            isSignInDoubleStatusLoadFailed = status == null && !featureNotFound,
                        )
                    }
                }
                // Errors return null; in the poll loop the caller then falls back to the status
                // already in state.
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
        // A stale ticket writes no result. If its version is still the latest, the owner or
        // business day changed while the request ran, so sign-in state is reset for the current
        // owner.
        if (!isCurrentSignInRequest(ownerKey, date, ticket.version)) {
            if (ticket.version == signInRequestVersion) {
                clearSignInState(signInCalendarOwnerKey(authRepository.loginState.value))
            }
            return
        }
        when (result) {
            is Either.Right -> {
                val value = result.value
                // A response with success false shows the server message and only clears the
                // submitting flag.
                if (!value.success) {
                    poseEffect(WelfareEffect.ShowMessage(value.message))
                    updateState { copy(isSigningIn = false) }
                    return
                }
                poseEffect(WelfareEffect.SignInSuccess(value.rewardAmount, value.newSignDays))
                val milestoneReward = value.milestoneReward
                val milestoneLine = signInMilestoneLine(milestoneReward)
                // Both sources emit SignInSuccess, but only a dialog check-in shows the reward
                // overlay here.
                if (source == SignInSource.Dialog) {
                    poseEffect(WelfareEffect.ShowReward(signInRewardOverlay(value.rewardAmount, milestoneReward)))
                }
                // Only a check-in from the visible dialog with an ad available waits for the double-reward status.
                val awaitDoubleStatus = source == SignInSource.Dialog &&
                    state.value.isSignInDialogVisible &&
                    state.value.isRewardedAdAvailable
                updateState {
                    // shouldLoadCalendar true keeps the calendar marked loading until
                    // refreshCalendarAfterDailyCheck replaces it.
                    applyDailyCheckResultToState(source, value, ownerKey, milestoneReward, true, this)
                }
                refreshAfterAction()
                notifyTaskPageChangedIfStandalone()
                // For a membership milestone, current membership is also refreshed in the
                // background.
                if (milestoneReward != null && milestoneReward.isMembership) {
                    backgroundScope.launch {
                        membershipRepository.refreshCurrentMembership(true)
                    }
                }
                if (awaitDoubleStatus) {
                    // isSigningIn stays true until the first double status is applied or 3 s pass;
                    // launchDailyBonusStatusRequest completes the deferred even when it starts
                    // nothing or the request fails.
                    val firstObservation = CompletableDeferred<Unit>()
                    launchDailyBonusStatusRequest(ownerKey, date, firstObservation = firstObservation)
                    backgroundScope.launch {
                        withTimeoutOrNull(SIGN_IN_DOUBLE_STATUS_SETTLE_TIMEOUT) {
                            firstObservation.await()
                        }
                        updateState { copy(isSigningIn = false) }
                    }
                } else {
                    updateState { copy(isSigningIn = false) }
                    launchDailyBonusStatusRequest(ownerKey, date)
                }
                // The calendar is refetched last; launching it cancels any calendar request still
                // running.
                refreshCalendarAfterDailyCheck(ownerKey, date)
            }

            is Either.Left -> {
                poseEffect(WelfareEffect.ShowMessage(result.value.toFriendlyMessage()))
                updateState { copy(isSigningIn = false) }
            }
        }
    }

    private fun applyMakeupCheckResult(
        result: Either<WelfareError, MakeupResult>,
        ownerKey: String,
        date: LocalDate,
    ) {
        // A result for an owner other than the current login is dropped entirely, with no message.
        if (signInCalendarOwnerKey(authRepository.loginState.value) != ownerKey) return
        when (result) {
            is Either.Left -> poseEffect(signInMakeupFailureEffect(result.value))
            is Either.Right -> {
                val makeupResult = result.value

                if (!makeupResult.success) {
                    poseEffect(
                        WelfareEffect.ShowServerReason(
                            ToastMessage.mapServerReason(makeupResult.message, "补签失败，请稍后再试"),
                        ),
                    )
                    return
                }

                poseEffect(
                    WelfareEffect.ShowReward(
                        signInMakeupRewardOverlay(makeupResult.rewardAmount, makeupResult.milestoneReward),
                    ),
                )

                // The calendar is patched only when the business day is still the request's;
                // otherwise only the page reload runs.
                val isCurrentCalendar = currentSignInCalendarDate() == date
                if (isCurrentCalendar) {
                    updateState {
                        // The streak never shrinks here: state 3 and server 5 gives 5, state 6 and
                        // server 5 keeps 6.
                        val newContinuous = maxOf(continuousSignDays, makeupResult.newSignDays)
                        copy(
                            calendar = calendar?.let { current ->
                                current.copy(
                                    days = current.days.map { day ->
                                        if (day.isMakeup) {
                                            // Every make-up cell becomes signed, and
                                            // makeupTargetDay is cleared so
                                            // selectedMakeupTargetDay is null afterwards.
                                            day.copy(signed = true, isMakeup = false)
                                        } else {
                                            day
                                        }
                                    },
                                    continuousSignDays = newContinuous,
                                    makeupTargetDay = null,
                                )
                            },
                            selectedSignInDay = null,
                            isSignInMakeupLoading = false,
                            isSignInMakeupDialogVisible = false,
                            continuousSignDays = newContinuous,
                        )
                    }
                }
                refreshAfterAction()
                notifyTaskPageChangedIfStandalone()
                if (isCurrentCalendar) {
                    refreshCalendarAfterMakeup(ownerKey, date)
                }
            }
        }
    }

    // Writes a cached page snapshot into state and returns a trace label: stale when it has no
    // task part, applied for a task part saved today, applied_cross_day for an older one.
    private fun applyPageSnapshot(
        snapshot: WelfarePageSnapshot,
        loggedIn: Boolean,
        walletSessionKey: String,
        signInKey: Pair<String, LocalDate>,
        taskListKey: Pair<String, LocalDate>,
    ): String {
        val businessDate = taskListKey.second
        val taskCachedPart = snapshot.taskCenter ?: return "stale"
        val sameDayTaskSnapshot = businessDate.isSavedOnBusinessDate(taskCachedPart.savedAtEpochMs)
        val isCrossDayTaskSnapshot = !sameDayTaskSnapshot
        // An older task snapshot is reduced by asCrossDaySkeleton, and below it can never mark
        // today signed.
        val taskInfo = if (sameDayTaskSnapshot) {
            taskCachedPart.value
        } else {
            taskCachedPart.value.asCrossDaySkeleton()
        }
        // Sign-in, membership and watch-progress parts are used only for logged-in users.
        val signInCachedPart = snapshot.rewardPreview?.takeIf { loggedIn }
        val storedSignInCalendar = signInCachedPart
            ?.takeIf { businessDate.isSavedOnBusinessDate(it.savedAtEpochMs) }
            ?.value
        // A sign-in calendar saved on an earlier business day becomes a template whose streak is
        // crossDayCarriedSignDays over the gap to today; one dated after today is ignored.
        val crossDaySignInTemplate = signInCachedPart
            ?.takeIf { storedSignInCalendar == null }
            ?.let { stored ->
                val storedDate = welfareBusinessDateAt(Instant.fromEpochMilliseconds(stored.savedAtEpochMs))
                stored.value
                    .takeIf { storedDate < businessDate }
                    ?.let {
                        it.asCrossDaySignInTemplate(
                            continuousSignDays = it.crossDayCarriedSignDays(
                                savedOn = storedDate,
                                today = businessDate,
                            ),
                        )
                    }
            }
        val sameDayMembership = snapshot.vipCenterInfo
            ?.takeIf { loggedIn }
            ?.value
        // Plan groups carry no date or login check here; they are merged by key into existing
        // groups.
        val sameDayVip = snapshot.vipPlans?.value
        val sameDayWatchProgress = snapshot.watchProgress
            ?.takeIf { loggedIn && businessDate.isSavedOnBusinessDate(it.savedAtEpochMs) }?.value
        // Null means the snapshot says nothing about membership, so state keeps its values; logged
        // out resets the status.
        val membershipStatus = when {
            !loggedIn -> MembershipStatus(null, null)
            sameDayMembership != null ->
                toWelfareMembershipStatus(sameDayMembership, membershipRepository.catalog.value)
            else -> null
        }
        val coinBalance = if (loggedIn) sameDayMembership?.coinBalance else null
        val catalog = membershipRepository.catalog.value
        val signInCalendarCacheValid = isSignInCalendarCacheValid(
            ownerKey = signInKey.first,
            date = businessDate,
        )
        // Snapshot sign-in data is shown only while no valid network calendar exists for this
        // owner and day, and is then flagged as from cache.
        val preserveSignInDisplay = loggedIn && !signInCalendarCacheValid
        val preserveCrossDaySignProgress =
            preserveSignInDisplay && storedSignInCalendar == null && crossDaySignInTemplate != null

        updateState {
            // Today counts as signed only for a same-day task snapshot, from the task info or the
            // stored calendar.
            val todaySigned = !isCrossDayTaskSnapshot &&
                (taskInfo.todaySigned || storedSignInCalendar?.todaySigned == true)
            val carriedSignDays = crossDaySignInTemplate
                ?.continuousSignDays
                ?.takeIf { preserveCrossDaySignProgress } ?: 0
            // Same day: task 4, stored calendar 5, carried 0 gives 5; cross day: only the carried
            // streak counts.
            val continuousSignDays = if (!isCrossDayTaskSnapshot) {
                maxOf(
                    taskInfo.continuousSignDays,
                    storedSignInCalendar?.continuousSignDays ?: 0,
                    carriedSignDays,
                )
            } else {
                carriedSignDays
            }
            // Merged with state by OR and max, so a snapshot can add progress but never undo a
            // check-in already shown.
            val mergedTodaySigned = this.todaySigned || todaySigned
            val mergedContinuousDays = maxOf(this.continuousSignDays, continuousSignDays)
            copy(
                isLoading = false,
                calendar = when {
                    // A valid network calendar is never replaced by cached data.
                    signInCalendarCacheValid -> calendar
                    else -> storedSignInCalendar?.let { stored -> mergeWithSignInState(stored, null, mergedTodaySigned, mergedContinuousDays) }
                        ?: crossDaySignInTemplate
                            ?.takeIf { preserveCrossDaySignProgress }
                            ?.copy(todaySigned = mergedTodaySigned, continuousSignDays = mergedContinuousDays)
                        ?: calendar
                },
                tasks = mergeById(tasks, taskInfo.tasks) { it.id },
                walletInfo = coinBalance?.let {
                    // The membership snapshot carries only the balance, so the totals are zeroed.
                    WalletInfo(it, 0L, 0L, 0L)
                } ?: walletInfo,
                exchangeGroups = sameDayVip?.groups?.map { it.toExchangePlanGroup() }
                    ?.let { mergeById(exchangeGroups, it) { group -> group.key } } ?: exchangeGroups,
                catalog = catalog ?: this.catalog,
                currentLevel = membershipStatus?.let {
                    // A null catalog skips findById and the old currentLevel stays.
                    catalog?.findById(it.levelId)
                } ?: currentLevel,
                membershipStatus = membershipStatus ?: this.membershipStatus,
                isMembershipStatusKnown = membershipStatus != null || isMembershipStatusKnown,
                todaySigned = mergedTodaySigned,
                currentSignDays = maxOf(currentSignDays, taskInfo.currentSignDays),
                continuousSignDays = mergedContinuousDays,
                isSignInSummaryLoaded = !isCrossDayTaskSnapshot || isSignInSummaryLoaded,
                viewCredit = taskInfo.viewCredit,
                watchDurationProgress = sameDayWatchProgress ?: watchDurationProgress,
                isSignInFromCache = preserveSignInDisplay,
                isSignInFromCrossDaySnapshot = preserveCrossDaySignProgress,
            )
        }
        // These markers record what came from the snapshot, so invalidation and later network
        // merges can tell cached values apart.
        if (sameDayTaskSnapshot) {
            taskListFromSnapshotKey = taskListKey
        }
        if (coinBalance != null) {
            walletFromSnapshotSessionKey = walletSessionKey
        }
        if (preserveSignInDisplay && sameDayTaskSnapshot) diskSignInKey = signInKey
        if (preserveCrossDaySignProgress) {
            crossDayTemplateKey = signInKey
            // The carried-days marker is set only when the template carried a positive streak.
            if ((crossDaySignInTemplate?.continuousSignDays ?: 0) > 0) {
                crossDayCarriedSignDaysKey = signInKey
            }
        }
        if (preserveCrossDaySignProgress || preserveSignInDisplay && storedSignInCalendar != null) {
            firstFrameTrace.signInReady(
                source = if (preserveCrossDaySignProgress) "cache_cross_day" else "cache_unconfirmed",
                present = true,
            )
        }
        // Pushing the level id makes the catalog collector in init recompute currentLevel.
        membershipStatus?.let { currentLevelIdFlow.value = it.levelId }
        if (loggedIn && membershipStatus != null) {
            membershipFromSnapshot = true
        }
        return if (sameDayTaskSnapshot) "applied" else "applied_cross_day"
    }

    /**
     * 同步读取内存中预取的页面快照并应用，命中时返回 true。
     */
    private fun applyPageSnapshotSync(
        loggedIn: Boolean,
        walletSessionKey: String,
        signInKey: Pair<String, LocalDate>,
        taskListKey: Pair<String, LocalDate>,
    ): Boolean {
        val cacheTrace = firstFrameTrace.markNow()
        val useCase = getWelfarePageSnapshotUseCase ?: return false
        val resolutionMs = cacheTrace.elapsedNow().inWholeMilliseconds
        val memoryReadTrace = firstFrameTrace.markNow()
        // peekPrefetched answers Hit, Empty or NotReady; only Hit is applied and counts as a
        // memory hit.
        val peekResult = useCase.peekPrefetched()
        val memoryReadMs = memoryReadTrace.elapsedNow().inWholeMilliseconds
        val applyTrace = firstFrameTrace.markNow()
        val (cacheReadResult, cacheSource, memoryHit) = when (peekResult) {
            is WelfarePageSnapshotPeek.Hit -> Triple(
                "sync_${applyPageSnapshot(peekResult.snapshot, loggedIn, walletSessionKey, signInKey, taskListKey)}",
                "mem_hit",
                true,
            )
            WelfarePageSnapshotPeek.Empty -> Triple("sync_mem_empty", "mem_empty", false)
            WelfarePageSnapshotPeek.NotReady -> Triple("sync_not_ready", "not_ready", false)
        }
        val applyMs = applyTrace.elapsedNow().inWholeMilliseconds
        // The trace records the total time plus the lookup, peek and apply times.
        firstFrameTrace.cacheRead(
            result = cacheReadResult,
            costMs = cacheTrace.elapsedNow().inWholeMilliseconds,
            detail = "source=$cacheSource resolveMs=$resolutionMs peekMs=$memoryReadMs applyMs=$applyMs",
        )
        return memoryHit
    }

    // Marks today signed in both the calendar and the top-level fields; the server streak replaces
    // the local one outright, unlike the max merges elsewhere, and doubleCoin falls back to the
    // calendar's value. With no calendar in state it stays null.
    private fun applyDailyCheckResultToState(
        source: SignInSource,
        result: SignInResult,
        ownerKey: String,
        displayMilestone: SignInMilestoneRewardDetail?,
        shouldLoadCalendar: Boolean,
        state: WelfareState,
    ): WelfareState {
        // The dialog stays visible only for a dialog check-in whose dialog is still open.
        val dialogVisible = source == SignInSource.Dialog && state.isSignInDialogVisible
        return state.copy(
            calendar = state.calendar?.copy(
                todaySigned = true,
                continuousSignDays = result.newSignDays,
                todaySignCoin = result.rewardAmount,
                doubleCoin = result.doubleCoin ?: state.calendar?.doubleCoin,
            ),
            isCalendarLoading = shouldLoadCalendar,
            isSignInDialogVisible = dialogVisible,
            confirmedSignInRewardAmount = result.rewardAmount,
            rewardAnimValue = result.rewardAmount.toFloat(),
            rewardAnimType = TaskRewardType.Coin,
            todaySigned = true,
            continuousSignDays = result.newSignDays,
            isSignInSummaryLoaded = true,
            isSignInFromCache = false,
            confirmedSignInMilestoneMinutes = state.confirmedSignInMilestoneMinutes.withConfirmedMilestone(
                detail = displayMilestone,
                expectedDay = result.newSignDays,
            ),
        )
    }

    private fun LocalDate.isSavedOnBusinessDate(savedAtEpochMs: Long): Boolean =
        welfareBusinessDateAt(Instant.fromEpochMilliseconds(savedAtEpochMs)) == this

    internal val adTaskRewardRunner: AdTaskRewardRunner
        get() = adTaskRewardRunnerLazy.value

    // Completes the first uncompleted Register task; success replaces the current load pass with a
    // forced one, failure is only logged.
    internal suspend fun autoCompleteRegisterTaskIfNeeded(tasks: List<WelfareTask>) {
        val registerTask = tasks.firstOrNull { it.taskType == TaskType.Register && !it.isCompleted }
            ?: return
        completeTaskUseCase(registerTask.id)
            .onRight { refreshAfterAction() }
            .onLeft { log.w { "自动完成注册任务失败: $it" } }
    }

    // 等待进行中的页面快照读取，最长等待 PAGE_SNAPSHOT_WAIT。
    internal suspend fun awaitPageSnapshotRead() {
        val job = pageCacheJob ?: return
        if (!job.isActive) return
        withTimeoutOrNull(PAGE_SNAPSHOT_WAIT) { job.join() }
    }

    // An overlay the reward type supports wins; otherwise a message with a digit becomes a success
    // toast, and a message with neither shows nothing while the page still reloads.
    internal suspend fun completeNormalTask(action: WelfareAction.CompleteTask) {
        // The nonce from a watched ad passes through so the server can tie completion to that ad;
        // it is null for ordinary tasks.
        completeTaskUseCase(action.task.id, nonce = action.nonce)
            .onRight {
                val reward = taskRewardOverlay(
                    "任务完成",
                    it.rewardType,
                    it.rewardAmount.toDouble(),
                    action.task.rewardLevelName,
                    it.message,
                )?.let { item -> WelfareEffect.ShowReward(item) }
                    ?: rewardSentenceOrNull(it.message)?.let { sentence -> WelfareEffect.TaskCompleteSuccess(sentence) }
                reward?.let { effect -> poseEffect(effect) }
                refreshAfterAction()
                notifyTaskPageChangedIfStandalone()
            }
            .onLeft { poseEffect(WelfareEffect.ShowMessage(it.toFriendlyMessage())) }
    }

    internal suspend fun completeWatchAdTask(task: WelfareTask) {
        val taskCode = task.taskCode
        // 缺 taskCode：提示不可用，不调用 run。
        if (taskCode == null) {
            poseEffect(WelfareEffect.ShowMessage("该任务暂不可用，请稍后重试"))
            return
        }
        // 按 task.id 取状态中的最新任务，读取当前完成次数。
        val currentTask = state.value.tasks.firstOrNull { it.id == task.id } ?: task
        // The count before the ad lets a timed-out confirmation check whether the task advanced.
        val completedCount = currentTask.completedCount

        // 广告流程结束但没有任何结果时，提示暂无可看的视频。
        adTaskRewardRunner.run(taskCode).withNoOutcomeFallback {
            log.w { "watch ad task finished without outcome, toast fallback taskCode=$taskCode" }
            poseEffect(WelfareEffect.ShowMessage("暂无可看的视频，稍后再试"))
        }.collect(watchAdTaskCollector(task, completedCount))
    }

    /**
     * Maps each outcome of a watch-ad task run to effects and refreshes. A caller-confirmed watch
     * completes the task with its nonce; a confirmation still running is checked against the
     * task's completed count taken before the ad.
     */
    private fun watchAdTaskCollector(task: WelfareTask, completedCount: Int): FlowCollector<AdTaskOutcome> =
        FlowCollector { outcome ->
            when (outcome) {
                is AdTaskOutcome.Watched -> completeNormalTask(WelfareAction.CompleteTask(task, outcome.nonce))
                is AdTaskOutcome.Granted -> {
                    // Granted means the reward is confirmed, so the task's own reward is shown and
                    // the page reloads.
                    poseEffect(watchAdRewardArrivedEffect(task))
                    refreshAfterAction()
                    notifyTaskPageChangedIfStandalone()
                }
                is AdTaskOutcome.Pending -> {
                    poseEffect(WelfareEffect.ShowMessage(outcome.message ?: "奖励确认中，稍后到账"))
                    refreshAfterAction()
                }
                is AdTaskOutcome.TimedOut -> {
                    // TimedOut re-reads the task list: a completed count above the one before the
                    // ad shows the reward, an equal one or an unreadable list shows the pending
                    // message.
                    if (isWatchAdTaskProgressed(task, completedCount)) {
                        poseEffect(watchAdRewardArrivedEffect(task))
                    } else {
                        poseEffect(WelfareEffect.ShowMessage(outcome.message ?: "奖励确认中，稍后到账"))
                    }
                    refreshAfterAction()
                }
                is AdTaskOutcome.Failed -> poseEffect(
                    if (outcome.kind == AdTaskFailureKind.ServerRejected) {
                        WelfareEffect.ShowServerReason(outcome.message)
                    } else {
                        WelfareEffect.ShowMessage(watchAdFailedToastText(outcome.message))
                    },
                )
                // Guest watches and abandoned ads give no feedback.
                AdTaskOutcome.GuestWatched, AdTaskOutcome.Abandoned -> Unit
            }
        }

    // Every key and staleness check asks this provider, so injecting one moves the business day
    // for all of them.
    internal fun currentSignInCalendarDate(): LocalDate = businessDateProvider()

    // ===== 签到业务 =====
    private fun canShowAutomaticSignInPrompt(ownerKey: String, businessDate: LocalDate): Boolean {
        val current = authRepository.loginState.value
        val currentState = state.value
        // Needs the same owner and day, a valid network calendar, the page loaded, today unsigned,
        // no calendar loading or failure, and no sign-in view already open.
        return current is LoginState.LoggedIn && signInCalendarOwnerKey(current) == ownerKey && currentSignInCalendarDate() == businessDate && isSignInCalendarCacheValid(ownerKey, businessDate) && !currentState.isLoading && !currentState.todaySigned && !currentState.isCalendarLoading && !currentState.isCalendarLoadFailed && !hasVisibleSignInContext(currentState)
    }

    // Job and key are cleared before cancel, so the completion handler sees a different job and
    // leaves the fields alone; a queued auto prompt is dropped too.
    private fun cancelSignInCalendarRequest() { val job = signInCalendarJob; signInCalendarJob = null; signInCalendarRequestKey = null; autoPromptAfterPreviewKey = null; job?.cancel() }

    // Bumping the version makes any response already in flight fail its stamp check.
    private fun cancelSignInDoubleStatusRequest() { val job = signInDoubleStatusJob; signInDoubleStatusJob = null; signInDoubleStatusRequestVersion += 1; job?.cancel() }

    // Runs when polling stops because the context changed: for the same owner with a sign-in
    // context still present and a new business day, the old day's status is cleared.
    private fun clearExpiredSignInDoubleObservation(ownerKey: String, businessDate: LocalDate) {
        if (!hasSignInDoubleContext(state.value) || signInCalendarOwnerKey(authRepository.loginState.value) != ownerKey || currentSignInCalendarDate() == businessDate) return
        if (signInDoubleStatusOwnerKey != ownerKey || signInDoubleStatusDate != businessDate) return
        signInDoubleStatusDate = null
        updateState { copy(signInDoubleStatus = null) }
    }

    // Leaves the cache owner set with a null date, so the cache check fails until a new calendar
    // is fetched.
    private fun clearSignInCalendarCache(ownerKey: String) { cancelSignInCalendarRequest(); signInCalendarCacheOwnerKey = ownerKey; signInCalendarCacheDate = null; updateState { copy(calendar = null, isCalendarLoading = false, isCalendarLoadFailed = false) } }

    private fun clearSignInDoubleStatus(ownerKey: String) { cancelSignInDoubleStatusRequest(); signInDoubleStatusOwnerKey = ownerKey; signInDoubleStatusDate = null; updateState { copy(signInDoubleStatus = null, signInDoubleRewardAmount = null, isSignInDoubleStatusLoadFailed = false) } }

    // Resets all sign-in state for ownerKey: bumps the check-in version, drops the snapshot
    // markers, empties calendar and double status, and zeroes the summary fields.
    internal fun clearSignInState(ownerKey: String) {
        signInRequestVersion += 1; signInSummaryKey = null; diskSignInKey = null; crossDayTemplateKey = null; crossDayCarriedSignDaysKey = null
        clearSignInCalendarCache(ownerKey)
        clearSignInDoubleStatus(ownerKey)
        updateState {
            copy(
                todaySigned = false,
                isSigningIn = false,
                isSignInDialogVisible = false,
                confirmedSignInRewardAmount = null,
                isSignInResultVisible = false,
                currentSignDays = 0,
                continuousSignDays = 0,
                confirmedSignInMilestoneMinutes = emptyMap(),
            )
        }
    }

    private fun invalidateSignInCalendarCacheIfNeeded() {
        val ownerKey = signInCalendarOwnerKey(authRepository.loginState.value)
        val date = currentSignInCalendarDate()
        // Cleared only when the calendar matches neither the network cache key nor an accepted
        // snapshot key, e.g. after the business day changes or the user switches.
        if (state.value.calendar != null && !isSignInCalendarCacheValid(ownerKey, date) &&
            !isDiskSignInStateValid(ownerKey, date)
        ) {
            clearSignInState(ownerKey)
        }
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

    // True while the owner and business day still match the current login and clock.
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
        // Beyond the version, a sign-in view or the page context must still hold and the owner and
        // day must still match.
        return hasSignInDoubleContext(state.value) && isCurrentSignInDoubleContext(ownerKey, date)
    }

    private fun isCurrentSignInRequest(ownerKey: String, date: LocalDate, requestVersion: Long): Boolean =
        requestVersion == signInRequestVersion &&
            signInCalendarOwnerKey(authRepository.loginState.value) == ownerKey &&
            currentSignInCalendarDate() == date

    // Snapshot calendars stay valid only while flagged as from cache and keyed by the same-day or
    // cross-day marker for this owner and day.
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

    // Null from watchAdTaskProgress, when the list or task can't be read, counts as not
    // progressed.
    internal suspend fun isWatchAdTaskProgressed(task: WelfareTask, taskIndex: Int): Boolean =
        watchAdTaskProgress(task, taskIndex) == true

    private fun launchAutoDailyCheckPrompt(sessionKey: String, businessDate: LocalDate) {
        backgroundScope.launch {
            showAutoDailyCheckPromptIfAllowed(sessionKey, businessDate)
        }
    }

    // At most one calendar request runs: launching one cancels the previous job and its queued
    // auto prompt.
    private fun launchCalendarRequest(ownerKey: String, date: LocalDate, block: suspend () -> Unit) {
        cancelSignInCalendarRequest()
        val requestJob = backgroundScope.launch { block() }
        // The completion handler compares job identity, so a replaced job never clears its
        // successor's key.
        signInCalendarRequestKey = ownerKey to date
        signInCalendarJob = requestJob
        requestJob.invokeOnCompletion {
            // Only clear the tracking if no newer request replaced this one.
            if (signInCalendarJob === requestJob) {
                signInCalendarJob = null
                signInCalendarRequestKey = null
            }
        }
    }

    internal fun launchDailyBonusStatusRequest(
        ownerKey: String,
        date: LocalDate,
        preserveProcessing: Boolean = false,
        notifyWhenGranted: Boolean = false,
        firstObservation: CompletableDeferred<Unit>? = null,
    ) {
        // Any running status request is cancelled first; a new one starts only with ads available,
        // a sign-in context present and the owner and day still current.
        cancelSignInDoubleStatusRequest()
        if (state.value.isRewardedAdAvailable && hasSignInDoubleContext(state.value) &&
            isCurrentSignInDoubleContext(ownerKey, date)
        ) {
            val requestJob = backgroundScope.launch {
                try {
                    // firstObservation completes after the first status response is applied,
                    // before any poll delay.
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
        // When nothing is started, waiters are released at once.
        firstObservation?.complete(Unit)
    }

    private fun launchDailyCheckIn(source: SignInSource) {
        viewModelScope.launch {
            performDailyCheckIn(source)
        }
    }

    private fun launchPageSnapshotRead(
        isLoggedIn: Boolean,
        authSessionKey: String,
        signInKey: Pair<String, LocalDate>,
        requestKey: Pair<String, LocalDate>,
    ) {
        val useCase = getWelfarePageSnapshotUseCase ?: return
        // Stored so loadDataTask and reconnect refresh can wait for it.
        pageCacheJob = backgroundScope.launch {
            val mark = firstFrameTrace.markNow()
            val snapshot = useCase()
            val elapsedMs = mark.elapsedNow().inWholeMilliseconds
            // 读取期间请求、登录态或日期已变化时丢弃结果
            val stillCurrent = state.value.isLoading &&
                loadRequestKey == requestKey &&
                signInSummaryKey == signInKey &&
                welfareSessionKey(authRepository.loginState.value) == authSessionKey &&
                currentSignInCalendarDate() == requestKey.second
            // A read finishing after the first load ended counts as late, because isLoading is
            // part of the currency check.
            val path = when {
                snapshot == null -> "miss"
                !stillCurrent -> "late"
                else -> applyPageSnapshot(snapshot, isLoggedIn, authSessionKey, signInKey, requestKey)
            }
            firstFrameTrace.cacheRead(path, elapsedMs, "source=async")
        }
    }

    private fun loadData(trigger: String, force: Boolean = false) {
        // getOrNull returns null when no runner is registered, and nothing is preloaded then.
        getKoin().getOrNull<AdTaskRewardRunner>()?.ensurePreloaded()
        invalidateSignInCalendarCacheIfNeeded()
        val loginState = authRepository.loginState.value
        val authSessionKey = welfareSessionKey(loginState)
        val date = currentSignInCalendarDate()
        val requestKey = authSessionKey to date
        // A load for the same session and day already running is kept: Load during the
        // login-triggered load logs skipped=true and returns.
        val skipped = loadJob?.isActive == true && loadRequestKey == requestKey
        log.i {
            "welfare_load trigger=$trigger skipped=$skipped replacing=${!skipped && loadJob?.isActive == true}"
        }
        if (skipped) return
        loadJob?.cancel()
        loadRequestKey = requestKey
        val isLoggedIn = loginState is LoginState.LoggedIn
        val openedFromLogin = lastLoadedLoggedIn == false && isLoggedIn
        val signInOwnerKey = signInCalendarOwnerKey(loginState)
        val signInKey = signInOwnerKey to date
        val previousSignInKey = signInSummaryKey
        // Switching owner or day clears the sign-in summary, so numbers from the previous key are
        // not shown.
        if (previousSignInKey != null && previousSignInKey != signInKey) {
            updateState { s ->
                s.copy(
                    isSignInSummaryLoaded = false,
                    currentSignDays = 0,
                    continuousSignDays = 0,
                    todaySigned = false,
                )
            }
        }
        signInSummaryKey = signInKey
        // 首屏骨架期间先读页面缓存:能同步读到就直接应用,否则异步读取
        val readPageCache = state.value.isLoading &&
            skeletonHoldMillis == 0L &&
            loginState !is LoginState.Unknown &&
            pageCacheJob?.isActive != true
        // A synchronous hit is applied before the first frame; otherwise the snapshot is read
        // asynchronously.
        val appliedSync = readPageCache &&
            applyPageSnapshotSync(isLoggedIn, authSessionKey, signInKey, requestKey)
        if (readPageCache && !appliedSync) {
            launchPageSnapshotRead(isLoggedIn, authSessionKey, signInKey, requestKey)
        }
        // The calendar preview starts alongside the main load, before loadDataTask runs.
        preloadRewardPreviewIfNeeded(false, signInOwnerKey, date)
        loadJob = backgroundScope.launch {
            loadDataTask(
                isLoggedIn,
                requestKey,
                authSessionKey,
                date,
                trigger,
                loginState,
                openedFromLogin,
                force,
            )
        }
    }

    internal fun notifyTaskPageChangedIfStandalone() {
        if (isStandalonePage) {
            notifyTaskPageChanged()
        }
    }

    private suspend fun observeDailyBonusStatus(
        sessionKey: String,
        date: LocalDate,
        holdProcessing: Boolean,
        showRewardOverlay: Boolean = true,
        onRefreshed: () -> Unit = {},
    ) {
        // previous is taken before each refresh, so the grant notice fires only on a change into
        // Granted.
        var previous = state.value.signInDoubleStatus
        // The first refresh uses the caller's holdProcessing flag; every later poll holds Processing.
        var current = refreshDailyBonusStatus(sessionKey, date, holdProcessing)
        onRefreshed()
        notifySignInDoubleGrantedIfNeeded(previous, current, showRewardOverlay)
        // Any status but Processing ends observation after the first response.
        if (current != SignInDoubleStatus.Processing) return
        // 仍在发放中时按间隔轮询,最多 15 次
        val maxPollCount = 15
        var pollCount = 0
        // Each round waits one interval, stops when the request context changed, then refreshes
        // with Processing held; with the defaults that is 15 rounds, about 30 s.
        while (true) {
            delay(signInDoubleStatusPollInterval)
            if (!isCurrentSignInDoubleStatusRequest(sessionKey, date)) {
                clearExpiredSignInDoubleObservation(sessionKey, date)
                return
            }
            previous = state.value.signInDoubleStatus
            // A failed poll keeps the status already in state.
            current = refreshDailyBonusStatus(sessionKey, date, true)
                ?: state.value.signInDoubleStatus
            notifySignInDoubleGrantedIfNeeded(previous, current, showRewardOverlay)
            if (
                current == SignInDoubleStatus.Granted ||
                current == SignInDoubleStatus.Unavailable ||
                current != SignInDoubleStatus.Processing
            ) {
                return
            }
            pollCount++
            if (pollCount >= maxPollCount) break
        }
        // After 15 Processing polls the state is flagged timed out and a message asks the user to
        // check later.
        if (isCurrentSignInDoubleStatusRequest(sessionKey, date)) {
            updateState { s ->
                if (s.signInDoubleStatus == SignInDoubleStatus.Processing) {
                    s.copy(
                        isSignInDoublePendingTimedOut = true,
                    )
                } else {
                    s
                }
            }
            poseEffect(WelfareEffect.ShowMessage("奖励仍在发放中,请稍后重新打开查看"))
        }
    }

    private fun notifySignInDoubleGrantedIfNeeded(
        previous: SignInDoubleStatus?,
        current: SignInDoubleStatus?,
        showRewardOverlay: Boolean,
    ) {
        // Fires once per change into Granted; repeated Granted responses are ignored.
        if (current != SignInDoubleStatus.Granted || previous == SignInDoubleStatus.Granted) return
        updateState { s -> s.copy(isSignInDoublePendingTimedOut = false) }
        refreshAfterAction()
        notifyTaskPageChangedIfStandalone()
        // loadDataTask passes false, so a grant seen during a page load only refreshes data and
        // leaves the dialogs as they are.
        if (showRewardOverlay) {
            val amount = lastSignInDoubleRewardAmount
            updateState { s ->
                s.copy(
                    isSignInResultVisible = false,
                    isSignInDoubleDialogVisible = false,
                )
            }
            poseEffect(WelfareEffect.ShowReward(signInDoubleRewardOverlay(amount)))
        }
    }

    private suspend fun loadDataTask(
        isLoggedIn: Boolean,
        requestKeyAtStart: Pair<String, LocalDate>,
        authSessionKeyAtStart: String,
        requestDateAtStart: LocalDate,
        trigger: String,
        authStateAtStart: LoginState,
        openedFromLogin: Boolean,
        force: Boolean,
    ) {
        // Every suspension point is followed by this check. A newer load or a date change ends
        // this pass without writing state.
        suspend fun isActivePass(): Boolean =
            currentCoroutineContext().isActive &&
                loadRequestKey == requestKeyAtStart &&
                signInSummaryKey == (signInCalendarOwnerKey(authStateAtStart) to requestDateAtStart) &&
                currentSignInCalendarDate() == requestDateAtStart

        var cachePath = "pending"
        var cacheElapsedMs = 0L
        var firstFrameMarked = false

        val pageCacheJob = this.pageCacheJob
        if (isLoggedIn && pageCacheJob?.isActive == true) {
            cachePath = "in_flight"
            pageCacheJob.join()
            if (!isActivePass()) return
            cachePath = "converged"
        }

        // This runs only on the first load and when no cache job was running. After "converged",
        // cachePath is no longer "pending", so the cache is not read a second time.
        if (isLoggedIn && pageCacheJob?.isActive != true && cachePath == "pending" && cacheElapsedMs == 0L && state.value.isLoading) {
            val getWelfarePageSnapshotUseCase = this.getWelfarePageSnapshotUseCase
            if (getWelfarePageSnapshotUseCase != null) {
                val cacheTrace = firstFrameTrace.markNow()
                val cachedSnapshot = getWelfarePageSnapshotUseCase()
                cacheElapsedMs = cacheTrace.elapsedNow().inWholeMilliseconds
                if (!isActivePass()) return
                if (cachedSnapshot != null) {
                    // loadData set signInSummaryKey before this pass and isActivePass just matched
                    // it, so it is non-null here.
                    cachePath = applyPageSnapshot(
                        cachedSnapshot,
                        isLoggedIn,
                        authSessionKeyAtStart,
                        signInSummaryKey!!,
                        requestKeyAtStart,
                    )
                    firstFrameMarked = true
                    firstFrameTrace.cacheRead(
                        cachePath,
                        cacheElapsedMs,
                        "trigger=$trigger",
                    )
                } else {
                    cachePath = "miss"
                }
            }
        }
        var dataElapsedMs = 0L
        val signInKeyAtStart = signInCalendarOwnerKey(authStateAtStart) to requestDateAtStart
        if (isLoggedIn) {
            val dataTrace = firstFrameTrace.markNow()
            // The three requests run one after another; their total time is traced as dataMs.
            val taskResult = firstFrameTrace.request("task.center") { getTaskListUseCase(forceRefresh = force) }
            val vipCenterResult = firstFrameTrace.request("vip.center") { getVipCenterInfoUseCase(forceRefresh = force) }
            val vipPlansResult = firstFrameTrace.request("vip.plans") { getVipPlansUseCase(forceRefresh = force) }
            dataElapsedMs = dataTrace.elapsedNow().inWholeMilliseconds
            if (!isActivePass()) return
            log.i { "welfare_page_load mode=data cacheSource=$cachePath force=$force openedFromLogin=$openedFromLogin changed=${cachePath == "miss"}" }
            val taskInfo = taskResult.getOrNull()
            val catalog = membershipRepository.catalog.value
            val membershipStatus = vipCenterResult.getOrNull()?.let { toWelfareMembershipStatus(it, catalog) }
            val vipGroups = vipPlansResult.getOrNull()?.groups?.map { it.toExchangePlanGroup() }
            // A failed task request keeps previous tasks and wallet but flags the failure; sign-in
            // fields merge by OR and max, so a check-in already shown is not undone.
            updateState { s ->
                s.copy(
                    isLoggedIn = true,
                    isLoading = false,
                    isShowingCachedContent = false,
                    tasks = taskInfo?.tasks?.let { mergeById(s.tasks, it) { task -> task.id } } ?: s.tasks,
                    isTaskListLoadFailed = taskInfo == null,
                    isTaskListStaleFromCache = taskInfo == null && s.isTaskListStaleFromCache,
                    walletInfo = taskInfo?.let { WalletInfo(it.coinBalance, 0L, 0L, 0L) } ?: s.walletInfo,
                    todaySigned = s.todaySigned || taskInfo?.todaySigned == true,
                    currentSignDays = maxOf(s.currentSignDays, taskInfo?.currentSignDays ?: 0),
                    continuousSignDays = maxOf(s.continuousSignDays, taskInfo?.continuousSignDays ?: 0),
                    isSignInSummaryLoaded = taskInfo != null || s.isSignInSummaryLoaded,
                    viewCredit = taskInfo?.viewCredit ?: s.viewCredit,
                    catalog = catalog ?: s.catalog,
                    currentLevel = membershipStatus?.let { catalog?.findById(it.levelId) } ?: s.currentLevel,
                    membershipStatus = membershipStatus ?: s.membershipStatus,
                    isMembershipStatusKnown = membershipStatus != null || s.isMembershipStatusKnown,
                    exchangeGroups = vipGroups?.let { mergeById(s.exchangeGroups, it) { group -> group.key } } ?: s.exchangeGroups,
                    isStaleFromCache = taskInfo == null && s.isStaleFromCache,
                )
            }
            membershipStatus?.let { currentLevelIdFlow.value = it.levelId }
            firstFrameTrace.cacheRead(cachePath, cacheElapsedMs, "trigger=$trigger dataMs=$dataElapsedMs")
            taskInfo?.let { autoCompleteRegisterTaskIfNeeded(it.tasks) }
            // The sign-in calendar and the double-reward status follow the main load.
            settleSignInPreviewAfterMainLoad(
                autoPrompt = taskInfo != null,
                ownerKey = signInKeyAtStart.first,
                date = requestDateAtStart,
            )
            // Runs inside the load job and ends with it; showRewardOverlay false keeps a page load
            // from opening the reward overlay.
            observeDailyBonusStatus(
                signInKeyAtStart.first,
                requestDateAtStart,
                false,
                showRewardOverlay = false,
            )
        } else {
            // The logged-out path never reads the page cache, so cacheElapsedMs stays 0 in the
            // trace.
            val dataTrace = firstFrameTrace.markNow()
            // Logged out, only the task list is fetched; wallet, calendar and sign-in are cleared
            // and membership is known to be empty.
            val taskResult = getTaskListUseCase(forceRefresh = force)
            dataElapsedMs = dataTrace.elapsedNow().inWholeMilliseconds
            if (!isActivePass()) return
            val taskInfo = taskResult.getOrNull()
            updateState { s ->
                s.copy(
                    isLoggedIn = false,
                    isLoading = false,
                    isShowingCachedContent = false,
                    tasks = taskInfo?.tasks ?: s.tasks,
                    isTaskListLoadFailed = taskInfo == null,
                    walletInfo = null,
                    calendar = null,
                    todaySigned = false,
                    membershipStatus = MembershipStatus(null, null),
                    isMembershipStatusKnown = true,
                )
            }
            val reason = if (taskInfo == null) "loggedout_empty" else "loggedout_network"
            firstFrameTrace.cacheRead(reason, cacheElapsedMs, "trigger=$trigger dataMs=$dataElapsedMs")
        }
    }

    // Clearing the key means loadData never treats this as a duplicate, so every call starts a new
    // forced pass.
    fun refreshAfterAction() {
        loadJob?.cancel()
        loadJob = null
        loadRequestKey = null
        loadData(trigger = "after_action", force = true)
    }

    private suspend fun performDailyCheckIn(source: SignInSource) {
        invalidateSignInCalendarCacheIfNeeded()
        val loginState = authRepository.loginState.value
        if (loginState !is LoginState.LoggedIn) {
            loginOverlay.show(LoginEvent.Generic(message = "登录一下就能用啦～"))
            return
        }

        val currentState = state.value
        // A second submission while one is running returns here, because isSigningIn is set below
        // before the request suspends.
        if (!canSubmitSignIn(currentState)) return

        // The version is bumped before the ticket captures it, which makes any earlier in-flight
        // check-in stale.
        signInRequestVersion++
        val dailyTicket = DailyCheckTicket(
            ownerKey = signInCalendarOwnerKey(loginState),
            date = currentSignInCalendarDate(),
            version = signInRequestVersion,
        )
        // A running calendar fetch is cancelled; the calendar is fetched again after a successful
        // check-in.
        cancelSignInCalendarRequest()

        updateState {
            it.copy(
                isSigningIn = true,
            )
        }

        requestDailyCheck(source = source, ticket = dailyTicket)
    }

    // Applies the result against the owner and day the caller captured before the ad.
    suspend fun performMakeupCheckIn(day: Int, ownerKey: String, sourceKey: String, date: LocalDate) {
        val result = makeupSignInUseCase(day = day)
        applyMakeupCheckResult(result = result, ownerKey = ownerKey, date = date)
    }

    // The merge keeps the local signed flag and the larger streak, so a response still reporting
    // today unsigned or a shorter streak does not undo the check-in; failures only clear the
    // loading flag.
    private fun refreshCalendarAfterDailyCheck(ownerKey: String, date: LocalDate) {
        launchCalendarRequest(ownerKey = ownerKey, date = date) {
            getSignInRewardPreviewUseCase()
                .onRight { calendar ->
                    if (!isCurrentSignInCalendarRequest(ownerKey, date)) return@onRight
                    signInCalendarCacheOwnerKey = ownerKey
                    signInCalendarCacheDate = date
                    updateState {
                        val merged = mergeWithSignInState(
                            calendar = calendar,
                            previous = it.calendar,
                            locallySigned = it.todaySigned,
                            locallyContinuousDays = it.continuousSignDays,
                        )
                        it.copy(
                            isCalendarLoading = false,
                            calendar = merged.copy(
                                days = merged.days.map { day ->
                                    if (day.isToday) day.copy(isToday = true) else day
                                },
                            ),
                        )
                    }
                }
                .onLeft {
                    if (isCurrentSignInCalendarRequest(ownerKey, date)) {
                        updateState { it.copy(isCalendarLoading = false) }
                    }
                }
        }
    }

    // A valid cache only leads to the auto prompt, a running request for the same key is reused,
    // and otherwise a fetch starts with loading set.
    private fun preloadRewardPreviewIfNeeded(taskListSucceeded: Boolean, ownerKey: String, date: LocalDate) {
        val requestKey = ownerKey to date
        if (isSignInCalendarCacheValid(ownerKey, date)) {
            if (taskListSucceeded) {
                tryShowAutomaticSignInPrompt(ownerKey, date)
            }
            return
        }
        if (signInCalendarJob?.isActive == true && signInCalendarRequestKey == requestKey) {
            return
        }
        updateState {
            it.copy(
                isCalendarLoading = true,
                isSignInFromCache = false,
            )
        }
        launchCalendarRequest(ownerKey = ownerKey, date = date) {
            firstFrameTrace.request("vip.signInRewardPreview") { getSignInRewardPreviewUseCase() }
                .onRight { calendar ->
                if (!isCurrentSignInCalendarRequest(ownerKey, date)) return@onRight
                signInCalendarCacheOwnerKey = ownerKey
                signInCalendarCacheDate = date
                // Both flags are read before the update below overwrites them.
                val calendarWasFromCache = state.value.isSignInFromCache && state.value.calendar != null
                val crossDaySnapshotWasVisible = state.value.isSignInFromCache && state.value.isSignInFromCrossDaySnapshot
                val carriedSignDays = crossDayCarriedSignDaysKey == requestKey
                crossDayTemplateKey = null
                crossDayCarriedSignDaysKey = null
                updateState {
                    // Over a cross-day snapshot the cached calendar is not used as previous, and a
                    // carried streak is not merged as the local one, so only network values
                    // remain.
                    val mergedCalendar = mergeWithSignInState(
                        calendar = calendar,
                        previous = if (crossDaySnapshotWasVisible) null else it.calendar,
                        locallySigned = it.todaySigned,
                        locallyContinuousDays = if (carriedSignDays) 0 else it.continuousSignDays,
                    )
                    it.copy(
                        isCalendarLoading = false,
                        isCalendarLoadFailed = false,
                        calendar = mergedCalendar,
                        todaySigned = mergedCalendar.todaySigned,
                        continuousSignDays = mergedCalendar.continuousSignDays,
                        isSignInFromCache = false,
                        isSignInFromCrossDaySnapshot = false,
                    )
                }
                firstFrameTrace.signInReady(source = "network", present = calendarWasFromCache)
                // The double status is refreshed once the network calendar is in.
                refreshPageSignInDoubleStatusIfNeeded(expectedUserId = ownerKey, expectedDate = date)
                val shouldPromptAfterPreview = autoPromptAfterPreviewKey == requestKey
                if (shouldPromptAfterPreview) {
                    autoPromptAfterPreviewKey = null
                }
                // The auto prompt follows only a successful task list or a prompt queued by
                // settleSignInPreviewAfterMainLoad.
                if (!taskListSucceeded && !shouldPromptAfterPreview) return@onRight
                showAutoDailyCheckPromptIfAllowed(ownerKey = ownerKey, date = date)
            }.onLeft { throwable ->
                log.w { "签到奖励预览预取失败: $throwable" }
                // Waits for a running snapshot read so the failure flags reflect any calendar it
                // supplied.
                awaitPageSnapshotRead()
                if (isCurrentSignInCalendarRequest(ownerKey, date)) {
                    if (autoPromptAfterPreviewKey == requestKey) {
                        autoPromptAfterPreviewKey = null
                    }
                    firstFrameTrace.signInReady(source = "failed", present = state.value.isSignInFromCache && state.value.calendar != null)
                    // Failure is flagged only when no calendar is shown; a calendar already shown
                    // stays marked as from cache.
                    updateState {
                        it.copy(
                            isCalendarLoading = false,
                            isCalendarLoadFailed = it.calendar == null,
                            isSignInFromCache = it.calendar == null || it.isSignInFromCache,
                        )
                    }
                }
            }
        }
    }

    private fun refreshCalendarAfterMakeup(
        ownerKey: String,
        date: LocalDate,
    ) {
        launchCalendarRequest(ownerKey, date) {
            // Errors are ignored here; the make-up result already patched the calendar locally.
            val calendar = getSignInRewardPreviewUseCase().getOrNull() ?: return@launchCalendarRequest
            if (!isCurrentSignInCalendarRequest(ownerKey, date)) return@launchCalendarRequest
            updateState {
                val nextCalendar = mergeWithSignInState(
                    calendar = calendar,
                    previous = this.calendar,
                    locallySigned = todaySigned,
                    locallyContinuousDays = continuousSignDays,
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
        holdProcessing: Boolean,
    ): SignInDoubleStatus? {
        // Each call takes a new version, so only the latest response is applied.
        signInDoubleStatusRequestVersion += 1
        val stamp = DailyBonusStamp(signInDoubleStatusRequestVersion)
        val result = getSignInDoubleStatusUseCase()
        return applyDailyBonusStatus(result, stamp, expectedUserId, expectedDate, holdProcessing)
    }

    /** 页面刷新时按需同步签到翻倍状态：广告加载中，或同一归属与日期已是 Granted 时不重复请求。 */
    internal fun refreshPageSignInDoubleStatusIfNeeded(
        expectedUserId: String,
        expectedDate: LocalDate,
    ) {
        invalidateSignInDoubleStatusIfNeeded()
        val current = state.value
        if (current.isRewardedAdAvailable &&
            hasPageSignInDoubleContext(current) &&
            isCurrentSignInDoubleContext(expectedUserId, expectedDate)
        ) {
            // 进行中的 launchDailyBonusStatusRequest 不在这里重叠。
            if (signInDoubleStatusJob?.isActive == true) return
            // While an ad loads, or the status is already Granted for this owner and day, no
            // request is sent.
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
        // Loops because the load job can be replaced while joining; it ends once no load job is
        // active.
        while (true) {
            val job = loadJob
            if (job == null || !job.isActive) break
            job.join()
        }
        return !needsReloadAfterNetworkRecovery(state.value)
    }

    /** 缓存清理后强制重拉并等待完成，记录结果。 */
    internal suspend fun reloadForCachePurge(trigger: String) {
        val ok = reloadAndAwait(forceReload = true)
        log.i { "cache_purge_refresh page=welfare trigger=$trigger result=${if (ok) "ok" else "failed"}" }
    }

    /** 屏幕激活且应用在前台时才兑现，一次性；条件不满足时保留标记不消费。 */
    private fun reloadIfPurgedWhileHidden(trigger: String) {
        // The flag survives when the page is hidden or backgrounded, so the reload waits until
        // both become true.
        if (!isPurgedWhileHidden) return
        if (!(isScreenActive && isAppForeground)) return
        isPurgedWhileHidden = false
        backgroundScope.launch { reloadForCachePurge(trigger) }
    }

    private fun reloadStaleBeforeExchange() {
        if (networkMonitor?.isOnline?.value == false) {
            log.i { "exchange_stale_reload skipped reason=offline" }
            return
        }
        // Example: a second open 4 s after the last reload is throttled, one 12 s after reloads.
        val previous = lastExchangeStaleReloadMark
        val elapsedFarEnough = previous == null ||
            previous.elapsedNow() >= EXCHANGE_STALE_RELOAD_THROTTLE
        if (!elapsedFarEnough) {
            log.i { "exchange_stale_reload skipped reason=throttled" }
            return
        }
        // The mark is set before the reload starts, so taps during the reload are throttled too.
        lastExchangeStaleReloadMark = TimeSource.Monotonic.markNow()
        refreshAfterAction()
    }

    private suspend fun requestDailyCheck(
        source: SignInSource,
        ticket: DailyCheckTicket,
    ) {
        val result = signInUseCase()
        applyDailyCheckResult(source, ticket, result)
    }

    internal fun resetPageIfAccountChanged() {
        val loginState = authRepository.loginState.value
        val currentUserId = (loginState as? LoginState.LoggedIn)?.userId
        val lastUserId = lastLoggedInUserId
        val lastWasGuest = lastLoginWasGuest
        lastLoggedInUserId = currentUserId
        lastLoginWasGuest = loginState is LoginState.LoggedOut

        // The previous user, only when a different user is now signed in (or signed out).
        val changedFromUserId = if (lastUserId != null && lastUserId != currentUserId) lastUserId else null
        // Also resets when a logged-out session turns into a login.
        if (changedFromUserId == null && !(lastWasGuest && loginState is LoginState.LoggedIn)) return

        taskListLoadedKey = null
        walletOwnerSessionKey = null
        taskListFromSnapshotKey = null
        walletFromSnapshotSessionKey = null
        membershipFromSnapshot = false
        currentLevelIdFlow.value = null
        // Resets the page data to its loading values; every other field keeps its current value.
        updateState {
            // Arguments are positional in field order: isLoading becomes true, tasks empty,
            // isTaskListLoadFailed false, walletInfo null, membershipStatus empty, viewCredit 0,
            // watchDurationProgress null, isShowingCachedContent and the three stale flags false;
            // the last two fields keep their values.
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
    }

    internal fun submitSignIn(source: SignInSource) {
        launchDailyCheckIn(source)
    }

    internal fun tryShowAutomaticSignInPrompt(
        ownerKey: String?,
        businessDate: LocalDate,
    ) {
        // A null owner key does nothing.
        launchAutoDailyCheckPrompt(sessionKey = ownerKey ?: return, businessDate = businessDate)
    }

    private fun selectSignInCell(day: Int, showDialog: Boolean) {
        invalidateSignInCalendarCacheIfNeeded()
        if (authRepository.loginState.value !is LoginState.LoggedIn) return
        val current = state.value
        // Cell taps do nothing without rewarded ads or while a make-up is running.
        if (!current.isRewardedAdAvailable || current.isSignInMakeupLoading) return
        when (
            signInCellStateOfDay(
                calendar = current.calendar,
                day = day,
                claimedToday = current.todaySigned,
                doubleAvailable = current.signInDoubleStatus == SignInDoubleStatus.Granted,
            )
        ) {
            // A signed-today cell is selected either way, but only the dialog variant opens the
            // double dialog.
            SignInCellState.TodaySignedNotDoubled -> {
                updateState { it.copy(selectedSignInDay = day, isSignInMakeupDialogVisible = false) }
                if (showDialog) {
                    showSignInDoubleDialogFromTodayCell()
                }
            }
            // A make-up cell is accepted only when isYesterdayCellIndex accepts its index relative
            // to today's.
            SignInCellState.Makeup -> {
                val todayIndex = current.calendar
                    ?.days
                    ?.indexOfFirst { it.isToday }
                    ?: -1
                val tappedIndex = current.calendar
                    ?.days
                    ?.indexOfFirst { it.day == day && it.isMakeup }
                    ?: -1
                // Only the cell right before today can be made up.
                if (!isYesterdayCellIndex(todayIndex, tappedIndex)) return
                // From the dialog, the make-up dialog replaces the result and double views; from
                // the page those views stay as they were.
                updateState { state ->
                    state.copy(
                        isSignInResultVisible = state.isSignInResultVisible && !showDialog,
                        selectedSignInDay = day,
                        isSignInMakeupDialogVisible = showDialog,
                        isSignInDoubleDialogVisible = state.isSignInDoubleDialogVisible && !showDialog,
                    )
                }
            }
            else -> Unit
        }
    }

    private fun settleSignInPreviewAfterMainLoad(
        autoPrompt: Boolean,
        ownerKey: String,
        date: LocalDate,
    ) {
        val key = ownerKey to date
        when {
            isSignInCalendarCacheValid(ownerKey, date) -> {
                if (autoPrompt) {
                    tryShowAutomaticSignInPrompt(ownerKey, date)
                }
            }
            // A request for the same key is already running; prompt once it has finished.
            signInCalendarJob?.isActive == true && signInCalendarRequestKey == key -> {
                if (autoPrompt) {
                    autoPromptAfterPreviewKey = key
                }
            }
            // After a calendar failure this method starts nothing; RetryLoadSignIn starts a new
            // fetch.
            state.value.isCalendarLoadFailed -> Unit
            else -> preloadRewardPreviewIfNeeded(
                taskListSucceeded = autoPrompt,
                ownerKey = ownerKey,
                date = date,
            )
        }
    }

    private suspend fun showAutoDailyCheckPromptIfAllowed(
        ownerKey: String?,
        date: LocalDate,
    ) {
        if (ownerKey == null || !canShowAutomaticSignInPrompt(ownerKey, date)) return
        val loginState = authRepository.loginState.value
        if (signInCalendarOwnerKey(loginState) != ownerKey) return
        val promptOwnerKey = signInPromptOwnerKey(loginState) ?: return
        // claimAutoPrompt is keyed by user and business day; false skips the prompt.
        if (!signInPromptStore.claimAutoPrompt(promptOwnerKey, date)) return
        // Conditions may have changed while the claim was suspended.
        if (!canShowAutomaticSignInPrompt(ownerKey, date)) return
        updateState {
            it.copy(
                isSignInDialogVisible = true,
                isSignInResultVisible = false,
                isSignInDoubleDialogVisible = false,
                selectedSignInDay = null,
                isSignInMakeupDialogVisible = false,
            )
        }
        // The double status is queried because the dialog just opened a sign-in context.
        launchDailyBonusStatusRequest(ownerKey, date)
    }

    // Opens the double dialog alone and queries the status for the current owner and day.
    private fun showSignInDoubleDialogFromTodayCell() {
        updateState {
            it.copy(
                isSignInDialogVisible = false,
                isSignInResultVisible = false,
                isSignInDoubleDialogVisible = true,
                isSignInMakeupDialogVisible = false,
            )
        }
        launchDailyBonusStatusRequest(
            ownerKey = signInCalendarOwnerKey(authRepository.loginState.value),
            date = currentSignInCalendarDate(),
        )
    }

    private fun signInMakeupFailureEffect(error: WelfareError): WelfareEffect = when {
        isFeatureNotFound(error) -> WelfareEffect.ShowMessage("补签功能暂未开放")
        else -> {
            // Only a definite server rejection carrying an HTTP error shows its mapped body; other
            // errors show the friendly message.
            val http = ((error as? WelfareError.Generic)?.error as? GenericError.Network.Http)
                ?.takeIf { isDefiniteServerRejection(error) }
            if (http != null) {
                WelfareEffect.ShowServerReason(
                    ToastMessage.mapServerReason(http.body, "补签失败，请稍后再试"),
                )
            } else {
                WelfareEffect.ShowMessage(error.toFriendlyMessage())
            }
        }
    }

    // Built from the task's own reward type and amount, falling back to a plain arrived message
    // when no overlay applies.
    private fun watchAdRewardArrivedEffect(task: WelfareTask): WelfareEffect =
        taskRewardOverlay("任务完成", task.rewardType, task.rewardAmount.toDouble(), task.rewardLevelName)
            ?.let { WelfareEffect.ShowReward(it) }
            ?: WelfareEffect.TaskCompleteSuccess("奖励已到账")

    private suspend fun watchAdTaskProgress(
        task: WelfareTask,
        previousCount: Int,
    ): Boolean? {
        // Forces a fresh task list and finds the task by id, or by taskCode when set; null when
        // the list fails or the task is gone.
        val latestTask = getTaskListUseCase(forceRefresh = true).getOrNull()
            ?.tasks
            ?.firstOrNull { candidate ->
                candidate.id == task.id ||
                    (task.taskCode != null && candidate.taskCode == task.taskCode)
            }
            ?: return null
        return latestTask.completedCount > previousCount
    }

    // Only a runner that was already created is told the task center is hidden.
    override fun onCleared() {
        if (adTaskRewardRunnerLazy.isInitialized()) {
            adTaskRewardRunner.onTaskCenterVisibilityChanged(
                false,
                this,
            )
        }
        super.onCleared()
    }

    fun onFirstContentRendered() {
        // The trace records whether cached content was on screen at the first content render.
        firstFrameTrace.markFirstContentRender(hasContent = state.value.isShowingCachedContent)
    }

    fun onFirstScreenRendered() {
        firstFrameTrace.markFirstFullRender(state = state.value)
    }

    // Entries after init pass contentPresent, true once the first load finished.
    fun onPageEnter() {
        val state = state.value
        firstFrameTrace.markEnter(
            fromViewModelInit = false,
            contentPresent = !state.isLoading,
        )
    }
}
