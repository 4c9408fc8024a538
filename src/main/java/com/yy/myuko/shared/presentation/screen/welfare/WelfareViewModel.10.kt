package com.yy.myuko.shared.presentation.screen.welfare

import com.yy.myuko.core.platform.logger
import com.yy.myuko.core.ui.foundation.viewmodel.AbsMviViewModel
import com.yy.myuko.shared.data.cache.CachePolicy
import com.yy.myuko.shared.domain.ad.AdvertisingState
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.download.DownloadNetworkMonitor
import com.yy.myuko.shared.domain.login.LoginEvent
import com.yy.myuko.shared.domain.welfare.model.SignInDoubleStatus
import com.yy.myuko.shared.presentation.ad.AdTaskRewardRunner
import com.yy.myuko.shared.presentation.ad.TaskRewardSlotMemo
import com.yy.myuko.shared.presentation.ad.taskRewardWithheldFlow
import com.yy.myuko.shared.presentation.common.ReconnectRefreshPolicy
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

internal class WelfareViewModel constructor(
    private val businessDateProvider: () -> LocalDate = { LocalDate(1970, 1, 1) },
    private val signInDoubleStatusPollInterval: Duration = DEFAULT_SIGN_IN_DOUBLE_STATUS_POLL_INTERVAL,
    private val firstFrameLog: ((String) -> Unit)? = null,
    // 清缓存事件流：默认走 CachePolicy 的全局清缓存流，可注入独立流。
    private val cachePurges: kotlinx.coroutines.flow.Flow<String> = CachePolicy.purgedCaches,
    // true = 任务中心独立页；默认 false 为福利 Tab。
    private val isStandalonePage: Boolean = false,
    // 任务页口径变化通知钩子。
    private val notifyTaskPageChanged: () -> Unit = { },
    // 商城入口开关：为 false 时 OpenMall 直接打开兑换面板。
    private val mallEntryShown: () -> Boolean = {
        com.yy.myuko.shared.data.config.StartupConfigCache.current().tabMallShown
    },
) : AbsMviViewModel<WelfareState, WelfareAction, WelfareEffect>(), KoinComponent {
    // 补签请求版本号：只有最新一次请求的结果才写回状态。
    private var signInMakeupRequestVersion = 0L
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

    // 兑换面板：商城目录用例 + 会员仓库。
    private val getMembershipCatalogUseCase: GetMembershipCatalogUseCase by inject()
    private val membershipRepository: MembershipRepository by inject()

    // 当前等级 id，与商城目录合并后写入状态。
    private val currentLevelIdFlow = MutableStateFlow<String?>(null)
    private val adTaskRewardRunnerLazy: Lazy<AdTaskRewardRunner> = inject()
    private val pendingSignInDoubleNonces = mutableSetOf<String>()
    private val log = logger("WelfareViewModel")
    private val firstFrameTrace = WelfareFirstFrameTrace(firstFrameLog = firstFrameLog)
    // Built lazily from the injected use cases, so they are resolved on first use of the snapshot.
    private val getWelfarePageSnapshotUseCase by lazy {
        GetWelfarePageSnapshotUseCase(
            getSignInRewardPreviewUseCase = getSignInRewardPreviewUseCase,
            getSignInDoubleStatusUseCase = getSignInDoubleStatusUseCase,
            getTaskListUseCase = getTaskListUseCase,
            getWatchDurationStatusUseCase = getWatchDurationStatusUseCase,
        )
    }
    // The skeleton hold is 1,000 ms on iOS and 600 ms on Android, and 0 means no hold on web and
    // desktop.
    private val skeletonHoldMillis: Long by lazy {
        getPlatformValue(
            IOS = 1_000L,
            ANDROID = 600L,
            WASM_JS = 0L,
            DESKTOP = 0L,
        )
    }

    // 页面可见态，由 ChangeScreenActive 同步。
    private var isScreenActive: Boolean = true

    // 应用前后台态，由 ChangeAppForeground 同步；两者同为 true 时任务中心才算可见。
    private var isAppForeground: Boolean = true

    // getOrNull yields null when no monitor is registered. Reconnect handling is then skipped.
    private val networkMonitor: DownloadNetworkMonitor? by lazy {
        getKoin().scopeRegistry.rootScope.getOrNull(DownloadNetworkMonitor::class, null, null)
    }

    private val reconnectRefresh by lazy {
        ReconnectRefreshPolicy(
            scope = backgroundScope,
            onlineState = networkMonitor?.isOnline() ?: MutableStateFlow(true),
            tickerRunning = { false },
            onRetry = { loadData(reason = "reconnect", force = false) },
        )
    }

    // Ad availability is sampled once here, at construction.
    override val initialState: WelfareState = WelfareState(
        isRewardedAdAvailable = adTaskRewardRunner.isRewardedAdAvailable(),
    )

    init {
        // Entry is marked at construction with the welfare page treated as visible.
        firstFrameTrace.markEnter(welfareVisible = true)
        backgroundScope.launch {
            // distinctUntilChanged makes repeated LoggedIn emissions load only once. Any other
            // login state cancels in-flight calendar and double-status requests.
            authRepository.loginState
                .map { it is LoginState.LoggedIn }
                .distinctUntilChanged()
                .collect { loggedIn ->
                    if (loggedIn) {
                        loadData(reason = "login_state")
                    } else {
                        cancelSignInCalendarRequest()
                        cancelSignInDoubleStatusRequest()
                    }
                }
        }
        backgroundScope.launch {
            // 任务奖励暂扣状态：AdvertisingState 与 TaskRewardSlotMemo 均可能未注册，取不到时传 null。
            val scope = getKoin().scopeRegistry.rootScope
            // Either dependency may be absent from the root scope. In that case null is passed
            // rather than failing.
            taskRewardWithheldFlow(
                gateRunner = scope.getOrNull(AdvertisingState::class, null, null),
                slotMemo = scope.getOrNull(TaskRewardSlotMemo::class, null, null),
            ).collect { withheld ->
                updateState { current ->
                    current.copy(isTaskRewardWithheld = withheld)
                }
            }
        }

        // 商城目录与当前等级合并后写入状态。
        backgroundScope.launch {
            // combine emits only after both flows have emitted. The level id starts as null, so
            // the catalog alone is enough to fill the groups.
            combine(
                membershipRepository.catalog,
                currentLevelIdFlow,
                ::Pair,
            ).collect { (catalog, levelId) ->
                updateState {
                    it.copy(
                        exchangeLevelGroups = catalog.membershipCatalogToLevelGroups(),
                        currentLevelId = levelId,
                    )
                }
            }
        }

        // 网络恢复时按需刷新；没有网络监听时直接跳过。
        backgroundScope.launch {
            // With no monitor, this coroutine ends at once.
            val monitor = networkMonitor ?: return@launch
            // The previous state is seeded with the current value, so the first emission never
            // counts as a reconnect. Only an offline→online edge triggers a refresh.
            var prevOnline = monitor.isOnline().value
            monitor.isOnline().collect { nowOnline ->
                if (nowOnline && !prevOnline) reconnectRefresh.onNetworkReconnected()
                prevOnline = nowOnline
            }
        }
        // 清缓存事件：只处理与福利页相关的清理。
        backgroundScope.launch {
            // Only purges accepted by isWelfareRelevantPurge reload, and always with force so
            // cached data is bypassed.
            cachePurges.filter(::isWelfareRelevantPurge).collect {
                loadData(reason = "cache_purged", force = true)
            }
        }

        // 页面可见态：重新可见时补一次刷新。
        onAction<WelfareAction.ChangeScreenActive> { action ->
            val activateNow = action.active && !isScreenActive
            isScreenActive = action.active
            // The runner sees the task center as visible only when the page is active and the app
            // is in the foreground.
            adTaskRewardRunner.onTaskCenterVisibilityChanged(isScreenActive && isAppForeground, this@WelfareViewModel)
            if (activateNow) {
                reconnectRefresh.onVisible(ReconnectRefreshPolicy.Trigger.Visible, true)
                // 隐藏期间被清过缓存时，可见后立即重建。
                reloadIfPurgedWhileHidden(reason = "visible")
            }
        }

        // 前后台切换：与 ChangeScreenActive 对称，回到前台时补一次刷新。
        onAction<WelfareAction.ChangeAppForeground> { action ->
            val foregrounded = action.foreground && !isAppForeground
            isAppForeground = action.foreground
            adTaskRewardRunner.onTaskCenterVisibilityChanged(isScreenActive && isAppForeground, this@WelfareViewModel)
            if (foregrounded) {
                reconnectRefresh.onVisible(ReconnectRefreshPolicy.Trigger.Foreground)
                reloadIfPurgedWhileHidden(reason = "foreground")
            }
        }

        onAction<WelfareAction.Load> {
            loadData(reason = "load_action")
        }

        onAction<WelfareAction.Refresh> {
            // Refresh differs from Load only by force = true. Both use the same reason string.
            loadData(reason = "load_action", force = true)
        }

        // 兑换成功后刷新，并在独立页时通知任务页。
        onAction<WelfareAction.RefreshAfterExchange> {
            refreshAfterAction()
            notifyTaskPageChangedIfStandalone()
        }

        onAction<WelfareAction.ShowSignInDialog> {
            invalidateSignInCalendarCacheIfNeeded()
            invalidateSignInDoubleStatusIfNeeded()
            // The login check comes before the owner key is built. Logged-out users get the login
            // overlay and the dialog stays closed.
            if (authRepository.loginState.value !is LoginState.LoggedIn) {
                loginOverlay.show(LoginEvent.Generic(message = "登录一下就能用啦～"))
                return@onAction
            }
            val ownerKey = signInCalendarOwnerKey(authRepository.loginState.value)
            val today = currentSignInCalendarDate()
            // A valid calendar cache for this owner and day skips the loading state, so the dialog
            // opens with cached marks.
            val cacheHit = isSignInCalendarCacheValid(ownerKey, today)
            updateState {
                it.copy(
                    isSignInDialogVisible = true,
                    isSignInResultVisible = false,
                    isSignInDoubleDialogVisible = false,
                    signInDoubleError = null,
                    signInMakeupError = null,
                    isSignInCalendarLoading = !cacheHit,
                    isSignInDoubleLoading = false,
                    signInDoubleDialogTriggeredFromDay = null,
                    signInDoubleDialogTriggeredForToday = false,
                    isSignInCalendarFailed = false,
                    selectedMakeupTargetDay = null,
                    isSignInMakeupDialogVisible = false,
                )
            }
            launchDailyBonusStatusRequest(ownerKey = ownerKey, today = today)
            launchCalendarRequest(ownerKey = ownerKey, today = today) {
                authRepository.refreshUserProfile().onSuccess { profile ->
                    if (profile.isSignedIn) {
                        updateState {
                            it.copy(
                                todaySigned = true,
                                continuousSignInDays = maxOf(it.continuousSignInDays, profile.continuousSignInDays),
                                totalSignInDays = maxOf(it.totalSignInDays, profile.totalSignInDays),
                                isSignInCalendarLoading = false,
                                monthSignInMarks = mergeMonthSignInMarks(
                                    marks = it.monthSignInMarks,
                                    ownerKey = ownerKey,
                                    today = today,
                                    continuousSignInDays = profile.continuousSignInDays,
                                    serverMonthMarks = profile.monthMarks,
                                    serverCalendarSource = profile.calendarMarkSource,
                                ),
                            )
                        }
                        // Once the profile confirms today is signed, the double-status request is
                        // restarted with force and reset so it reflects the new sign-in.
                        launchDailyBonusStatusRequest(
                            ownerKey = ownerKey,
                            today = today,
                            force = true,
                            reset = true,
                        )
                    } else {
                        // If today is not signed, double status has nothing to show, so any
                        // pending request is dropped.
                        cancelSignInDoubleStatusRequest()
                        updateState { it.copy(todaySigned = false, isSignInCalendarLoading = false) }
                    }
                }.onFailure {
                    updateState { it.copy(isSignInCalendarLoading = false) }
                }
            }
        }

        onAction<WelfareAction.RetryLoadSignIn> {
            invalidateSignInCalendarCacheIfNeeded()
            // 未登录直接退出，避免在未登录态下构造 ownerKey。
            val loginState = authRepository.loginState.value
            // Returning here also skips the reward preview preload for logged-out users.
            if (loginState !is LoginState.LoggedIn) return@onAction
            val ownerKey = signInCalendarOwnerKey(loginState)
            val today = currentSignInCalendarDate()
            preloadRewardPreviewIfNeeded(force = false, ownerKey = ownerKey, today = today)
        }

        onAction<WelfareAction.DismissSignInDialog> {
            updateState {
                it.copy(
                    isSignInDialogVisible = false,
                    signInDoubleError = null,
                    signInMakeupError = null,
                    isSignInCalendarLoading = false,
                    isSignInDoubleLoading = false,
                    signInDoubleDialogTriggeredFromDay = null,
                    signInDoubleDialogTriggeredForToday = false,
                    isSignInCalendarFailed = false,
                    selectedMakeupTargetDay = null,
                )
            }
            cancelSignInCalendarRequest()
            // The double-status request is kept alive while another surface still needs its
            // context.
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
            // With no confirmed reward amount, the result view has nothing to show, so the action
            // is ignored.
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
            launchDailyBonusStatusRequest(ownerKey = ownerKey, today = today)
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
            // Same guard as ShowSignInResult: there is no double dialog without a confirmed reward
            // amount.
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
            launchDailyBonusStatusRequest(ownerKey = ownerKey, today = today)
        }

        onAction<WelfareAction.ShowSignInDoubleDialogFromTaskRow> {
            invalidateSignInCalendarCacheIfNeeded()
            if (authRepository.loginState.value !is LoginState.LoggedIn) return@onAction
            val current = state.value
            // The task row may open the double dialog only after today's sign-in, with an ad
            // available and status Claimable.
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
            // isAdLoading rejects repeat taps while an ad is already in progress.
            if (current.isAdLoading || current.signInDoubleStatus != SignInDoubleStatus.Claimable) return@onAction
            val ownerKey = signInCalendarOwnerKey(authRepository.loginState.value)
            val today = currentSignInCalendarDate()
            // The flag is set before launching, so a second tap in the same frame is rejected by
            // the check above.
            updateState { it.copy(isAdLoading = true) }
            backgroundScope.launch {
                watchAndRefreshSignInDouble(ownerKey = ownerKey, today = today)
            }
        }

        onAction<WelfareAction.SelectSignInCell> {
            selectSignInCell(day = it.day, fromPage = false)
        }

        onAction<WelfareAction.SelectSignInCellFromPage> {
            selectSignInCell(day = it.day, fromPage = true)
        }

        onAction<WelfareAction.DismissSignInMakeupDialog> {
            updateState {
                it.copy(isSignInMakeupDialogVisible = false)
            }
        }

        onAction<WelfareAction.WatchSignInMakeupAd> {
            invalidateSignInCalendarCacheIfNeeded()
            val current = state.value
            // A makeup request or ad already in progress blocks a second one.
            if (current.isSignInMakeupLoading || current.isAdLoading) return@onAction
            // With no rewarded ad, the makeup dialog is closed instead of left open with a dead
            // button.
            if (!current.isRewardedAdAvailable) {
                updateState { it.copy(isSignInMakeupDialogVisible = false) }
                return@onAction
            }
            // The action counts only while the makeup dialog or the sign-in dialog is showing.
            if (!current.isSignInMakeupDialogVisible && !current.isSignInDialogVisible) return@onAction
            // No selected target day means there is nothing to make up.
            val targetDay = current.selectedMakeupTargetDay ?: return@onAction
            val ownerKey = signInCalendarOwnerKey(authRepository.loginState.value)
            val today = currentSignInCalendarDate()
            // The makeup version goes up before the request starts. If request 1 is still pending
            // when request 2 starts, the counter is 2, so request 1's reply sees 2 ≠ 1 and leaves
            // the dialog and loading state alone.
            val requestVersion = signInMakeupRequestVersion + 1
            signInMakeupRequestVersion = requestVersion
            updateState {
                it.copy(isSignInMakeupLoading = true)
            }
            backgroundScope.launch {
                val response = makeupSignInUseCase(dayNumber = targetDay)
                // 成功 / 失败分支都校验版本号，旧请求的响应不覆盖新请求。
                val versionMatch = signInMakeupRequestVersion == requestVersion
                response.fold(
                    onSuccess = {
                        cancelSignInDoubleStatusRequest()
                        if (versionMatch) {
                            updateState {
                                it.copy(
                                    selectedMakeupTargetDay = null,
                                    isSignInMakeupDialogVisible = false,
                                    isSignInMakeupLoading = false,
                                )
                            }
                        }
                        launchCalendarRequest(ownerKey = ownerKey, today = today) {
                            // A failed profile refresh here makes no state change. The maxOf calls
                            // keep day counts from going down when the profile lags behind local
                            // state.
                            authRepository.refreshUserProfile().getOrNull()?.let { profile ->
                                updateState { stateValue ->
                                    stateValue.copy(
                                        continuousSignInDays = maxOf(stateValue.continuousSignInDays, profile.continuousSignInDays),
                                        totalSignInDays = maxOf(stateValue.totalSignInDays, profile.totalSignInDays),
                                        isSignInCalendarLoading = false,
                                        monthSignInMarks = mergeMonthSignInMarks(
                                            marks = stateValue.monthSignInMarks,
                                            ownerKey = ownerKey,
                                            today = today,
                                            continuousSignInDays = profile.continuousSignInDays,
                                            serverMonthMarks = profile.monthMarks,
                                            serverCalendarSource = profile.calendarMarkSource,
                                        ),
                                    )
                                }
                            }
                        }
                    },
                    onFailure = { throwable ->
                        if (versionMatch) {
                            updateState {
                                it.copy(
                                    signInMakeupError = throwable.toSignInMessage(),
                                    isSignInMakeupLoading = false,
                                )
                            }
                        }
                    },
                )
            }
        }

        onAction<WelfareAction.CompleteTask> { action ->
            backgroundScope.launch {
                // Each action starts its own request. The outcome surfaces only as a toast, and
                // state is unchanged.
                val result = completeTaskUseCase(reportNo = action.reportNo)
                result.fold(
                    onSuccess = {
                        toast(ResUtil.Strings.exchange_task_complete_success)
                    },
                    onFailure = { throwable ->
                        log.d(throwable = throwable) { "CompleteTask failed, surface toast" }
                        toast(throwable.toWelfareUserMessage())
                    },
                )
            }
        }

        onAction<WelfareAction.ReportShare> { action ->
            backgroundScope.launch {
                val result = reportShareUseCase(channel = action.channel, reportNo = action.reportNo)
                result.fold(
                    onSuccess = {
                        toast(ResUtil.Strings.exchange_share_complete_success)
                    },
                    onFailure = { throwable ->
                        log.d(throwable = throwable) { "ReportShare failed, surface toast" }
                        toast(throwable.toWelfareUserMessage())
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
            // The switch is read on each action, so a config change applies without recreating the
            // view model.
            if (mallEntryShown()) {
                poseEffect(WelfareEffect.NavigateToMall)
            } else {
                dispatchAction(WelfareAction.ShowExchangeSheet(null))
            }
        }

        // 兑换面板：登录门禁 → 展开面板；数据来自缓存时先补拉。
        onAction<WelfareAction.ShowExchangeSheet> { action ->
            if (authRepository.loginState.value is LoginState.LoggedIn) {
                updateState { it.copy(isExchangeSheetVisible = true, preferredExchangeLevelId = action.preferredLevelId) }
                // Cached data is reloaded when the sheet opens, so an exchange starts from fresh
                // data.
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

    private companion object {
        /**
         * The default double-status poll interval is 150 ms.
         */
        private val DEFAULT_SIGN_IN_DOUBLE_STATUS_POLL_INTERVAL: Duration = 150.milliseconds
        /**
         * The settle timeout of 1,500 ms equals ten default poll intervals.
         */
        val SIGN_IN_DOUBLE_STATUS_SETTLE_TIMEOUT: Duration = 1_500.milliseconds
    }

}
