package com.yy.myuko.shared.presentation.screen.welfare

import co.touchlab.kermit.Logger
import com.yy.myuko.core.ui.foundation.viewmodel.AbsMviViewModel
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.download.DownloadNetworkMonitor
import com.yy.myuko.shared.domain.welfare.model.SignInDoubleStatus
import com.yy.myuko.shared.presentation.ad.AdTaskRewardRunner
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import org.koin.core.component.KoinComponent
import kotlin.time.Duration
import kotlin.time.ExperimentalTime

@OptIn(ExperimentalTime::class)
class WelfareViewModel(
    private val isStandalonePage: Boolean,
    private val notifyTaskPageChanged: () -> Unit,
    private val signInDoubleStatusPollInterval: Duration,
) : AbsMviViewModel<WelfareState, WelfareAction, WelfareEffect>(), KoinComponent {
    private val log = Logger.withTag("WelfareViewModel")

    private val firstFrameTrace = WelfareFirstFrameTrace("Welfare")

    /**
     * Lazy getOrNull resolves the monitor once and leaves it null when none is registered.
     */
    private val networkMonitor: DownloadNetworkMonitor? by lazy {
        getKoin().getOrNull<DownloadNetworkMonitor>()
    }

    private var lastLoadedLoggedIn: Boolean? = null

    private var loadJob: Job? = null

    /** 已发起加载请求的页面维度;同一请求仍在进行时跳过重复取消/重建。 */
    private var loadRequestKey: Pair<String, LocalDate>? = null

    /** 签到日历键。 */
    private var signInSummaryKey: Pair<String, LocalDate>? = null
    private var pageCacheJob: Job? = null

    /** 签到翻倍发放成功时奖励弹层展示的积分。 */
    private var lastSignInDoubleRewardAmount: Long? = null

    private fun launchPageSnapshotRead(
        isLoggedIn: Boolean,
        authSessionKey: String,
        signInKey: Pair<String, LocalDate>,
        requestKey: Pair<String, LocalDate>,
    ) {
        // Without the snapshot use case there is no async cache read, and pageCacheJob keeps its
        // previous value.
        val useCase = getWelfarePageSnapshotUseCase ?: return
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
            // "miss" and "late" only reach the trace. The snapshot is applied only when the
            // request, login session and calendar date all still match.
            val path = when {
                snapshot == null -> "miss"
                !stillCurrent -> "late"
                else -> applyPageSnapshot(snapshot, isLoggedIn, authSessionKey, signInKey, requestKey)
            }
            firstFrameTrace.cacheRead(path, elapsedMs, "source=async")
        }
    }

    private fun loadData(trigger: String, force: Boolean = false) {
        getKoin().getOrNull<AdTaskRewardRunner>()?.ensurePreloaded()
        invalidateSignInCalendarCacheIfNeeded()
        val loginState = authRepository.loginState.value
        val authSessionKey = welfareSessionKey(loginState)
        val date = currentSignInCalendarDate()
        val requestKey = authSessionKey to date
        // A load is skipped only while a job for the same session and date is still running. The
        // force flag does not bypass this check.
        val skipped = loadJob?.isActive == true && loadRequestKey == requestKey
        log.i {
            "welfare_load trigger=$trigger skipped=$skipped replacing=${!skipped && loadJob?.isActive == true}"
        }
        if (skipped) return
        // The old job is cancelled before the new key is stored, so its isActivePass checks fail
        // and it stops writing state.
        loadJob?.cancel()
        loadRequestKey = requestKey
        val isLoggedIn = loginState is LoginState.LoggedIn
        // This is true only when the previous load saw a logged-out state. On the first load
        // lastLoadedLoggedIn is null, so it is false.
        val openedFromLogin = lastLoadedLoggedIn == false && isLoggedIn
        val signInOwnerKey = signInCalendarOwnerKey(loginState)
        val signInKey = signInOwnerKey to date
        val previousSignInKey = signInSummaryKey
        // When the owner or date changes, the sign-in fields are cleared so the previous account's
        // or day's counts are not shown. Nothing is reset on the first load, when the previous key
        // is null.
        if (previousSignInKey != null && previousSignInKey != signInKey) {
            updateState { s ->
                s.copy(
                    signInCalendarLoaded = false,
                    signedInDays = 0,
                    signInStreakDays = 0,
                    signedInToday = false,
                )
            }
        }
        signInSummaryKey = signInKey
        // 首屏骨架期间先读页面缓存:能同步读到就直接应用,否则异步读取
        val readPageCache = state.value.isLoading &&
            skeletonHoldMillis == 0L &&
            loginState !is LoginState.Unknown &&
            pageCacheJob?.isActive != true
        val appliedSync = readPageCache &&
            applyPageSnapshotSync(isLoggedIn, authSessionKey, signInKey, requestKey)
        // If the synchronous apply did not happen, the cache is read asynchronously. For a
        // logged-in user, loadDataTask joins that job.
        if (readPageCache && !appliedSync) {
            launchPageSnapshotRead(isLoggedIn, authSessionKey, signInKey, requestKey)
        }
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
        force: Boolean,
        showRewardOverlay: Boolean = true,
        onRefreshed: () -> Unit = {},
    ) {
        // previous is captured before each refresh, so the transition into Granted is detected
        // exactly once.
        var previous = state.value.signInDoubleStatus
        // The first refresh uses the caller's force flag; every later poll forces a refresh.
        var current = refreshDailyBonusStatus(sessionKey, date, force)
        onRefreshed()
        notifySignInDoubleGrantedIfNeeded(previous, current, showRewardOverlay)
        // Only Processing starts polling. Null, Granted or any other status ends the observation
        // here.
        if (current != SignInDoubleStatus.Processing) return
        // 仍在发放中时按间隔轮询,最多 15 次
        val maxPollCount = 15
        var pollCount = 0
        while (true) {
            // The delay comes before each poll. With a 2-second interval, 15 polls wait about 30
            // seconds plus request time before timing out.
            delay(signInDoubleStatusPollInterval)
            // If the session or date has changed, the observation is cleared and stops without
            // showing the timeout message.
            if (!isCurrentSignInDoubleStatusRequest(sessionKey, date)) {
                clearExpiredSignInDoubleObservation(sessionKey, date)
                return
            }
            previous = state.value.signInDoubleStatus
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
        if (isCurrentSignInDoubleStatusRequest(sessionKey, date)) {
            // The timeout flags are set only if the status is still Processing at update time. The
            // message below is posted either way.
            updateState { s ->
                if (s.signInDoubleStatus == SignInDoubleStatus.Processing) {
                    s.copy(
                        signInDoubleStatusMessage = null,
                        signInDoubleStatusTimedOut = true,
                        signInDoubleRetryVisible = true,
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
        // This fires only on a transition into Granted; repeated Granted results do nothing.
        if (current != SignInDoubleStatus.Granted || previous == SignInDoubleStatus.Granted) return
        updateState { s -> s.copy(signInDoubleProcessingNoticeVisible = false) }
        refreshAfterAction()
        notifyTaskPageChangedIfStandalone()
        if (showRewardOverlay) {
            // The amount may be null if no grant amount was recorded; it is passed through
            // unchanged.
            val amount = lastSignInDoubleRewardAmount
            updateState { s ->
                s.copy(
                    signInSuccessDialogVisible = false,
                    signInDoubleRewardPending = false,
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
        // Every suspension point is followed by this check. A newer load, a date change or leaving
        // the loading state ends this pass without writing state.
        suspend fun isActivePass(): Boolean =
            currentCoroutineContext().isActive &&
                loadRequestKey == requestKeyAtStart &&
                signInSummaryKey == (authSessionKeyAtStart to requestDateAtStart) &&
                currentSignInCalendarDate() == requestDateAtStart &&
                state.value.isLoading

        var cachePath = "pending"
        var cacheElapsedMs = 0L
        var firstFrameMarked = false

        // The job is copied at start, so a later reassignment of the field does not change which
        // job is joined.
        val pageCacheJob = this.pageCacheJob
        if (isLoggedIn && pageCacheJob?.isActive == true) {
            cachePath = "in_flight"
            // Waiting for the async cache read keeps it and this pass from racing to write the
            // first frame.
            pageCacheJob.join()
            if (!isActivePass()) return
            cachePath = "converged"
        }

        // This runs only when no cache job was running. After "converged", cachePath is no longer
        // "pending", so the cache is not read a second time.
        if (isLoggedIn && pageCacheJob?.isActive != true && cachePath == "pending" && cacheElapsedMs == 0L) {
            val getWelfarePageSnapshotUseCase = this.getWelfarePageSnapshotUseCase
            if (getWelfarePageSnapshotUseCase != null) {
                val cacheTrace = firstFrameTrace.markNow()
                val cachedSnapshot = getWelfarePageSnapshotUseCase()
                cacheElapsedMs = cacheTrace.elapsedNow().inWholeMilliseconds
                if (!isActivePass()) return
                if (cachedSnapshot != null) {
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
        if (isLoggedIn) {
            val dataTrace = firstFrameTrace.markNow()
            val prefs = authRepository.getWelfarePreferences()
            dataElapsedMs = dataTrace.elapsedNow().inWholeMilliseconds
            if (!isActivePass()) return
            log.i { "welfare_page_load mode=data cacheSource=$cachePath force=$force openedFromLogin=$openedFromLogin changed=${cachePath == "miss"}" }
            val signInDoubleEnabled = prefs?.signInDoubleEnabled == true
            updateState { s ->
                s.copy(
                    isLoggedIn = true,
                    signInDoubleEnabled = signInDoubleEnabled,
                )
            }
            // With null preferences or tasks disabled, only isLoggedIn and signInDoubleEnabled are
            // written, and no first-frame trace is recorded.
            if (prefs != null && prefs.taskEnabled) {
                preloadRewardPreviewIfNeeded(
                    signInDoubleEnabled,
                    authSessionKeyAtStart,
                    requestDateAtStart,
                )
                val adRepo = getAdTaskRepository()
                val adSettings = getAdTaskSettingsService()
                val summaryTrace = firstFrameTrace.markNow()
                val summary = loadWelfareLoginSummaryOrAnonymousFallback(adRepo, adSettings)
                dataElapsedMs = summaryTrace.elapsedNow().inWholeMilliseconds
                if (!isActivePass()) return
                var initialDisplayPath = if (firstFrameMarked) {
                    cachePath
                } else {
                    "empty"
                }
                // With no cached snapshot applied, the network summary fills the page. A missing
                // snapshot gives a zero balance and DAILY_LIMIT_FREE remaining tasks.
                if (!firstFrameMarked) {
                    val snap = summary.snapshot
                    val total = snap?.totalBalance ?: 0L
                    val remain = snap?.getRemainingSlots(isLoggedIn = true)
                        ?: AdTaskConstants.DAILY_LIMIT_FREE
                    updateState { s ->
                        applyWelfareLoginSummary(
                            s = s,
                            loginSummary = summary,
                            isLoggedIn = true,
                            welfarePrefs = prefs,
                            totalBalance = total,
                            remainingTasksToday = remain,
                        )
                    }
                    firstFrameMarked = true
                    initialDisplayPath = "network"
                }
                log.i {
                    "welfare_page_load mode=resolved input=$cachePath initialDisplay=$initialDisplayPath " +
                        "loggedIn=${state.value.isLoggedIn} changed=${cachePath != state.value.taskCenterSnapshotSource}"
                }
                firstFrameTrace.firstFrameReady(useCallbackMeasure = true)
                firstFrameTrace.cachedPageReady(
                    path = initialDisplayPath,
                    cacheElapsedMs = cacheElapsedMs,
                    dataElapsedMs = dataElapsedMs,
                )
                // Schedule and preference loads require matching keys only; unlike isActivePass,
                // they do not check isLoading.
                if (
                    loadRequestKey == requestKeyAtStart &&
                    signInSummaryKey == (authSessionKeyAtStart to requestDateAtStart)
                ) {
                    loadSignInSchedule(accountKey = requestKeyAtStart.first, date = requestDateAtStart)
                    loadPreference(
                        isLoggedIn = true,
                        welfarePrefs = prefs,
                        accountKey = requestKeyAtStart.first,
                        date = requestDateAtStart,
                    )
                }
                loadSummary(requestKeyAtStart, requestDateAtStart)
                // A Granted status found during page load shows no reward overlay. onRefreshed
                // updates the CTA right after the first status refresh.
                observeDailyBonusStatus(
                    authSessionKeyAtStart,
                    requestDateAtStart,
                    force,
                    showRewardOverlay = false,
                    onRefreshed = {
                        refreshZeroSignInCta(
                            consumePendingBadge = false,
                            authSessionKey = authSessionKeyAtStart,
                            date = requestDateAtStart,
                        )
                    },
                )
                // The CTA is refreshed again after polling, since the status may have changed
                // meanwhile.
                refreshZeroSignInCta(
                    consumePendingBadge = false,
                    authSessionKey = authSessionKeyAtStart,
                    date = requestDateAtStart,
                )
            }
        } else {
            // The logged-out path never reads the page cache, so cacheElapsedMs and dataElapsedMs
            // stay 0 in the trace.
            val prefs = authRepository.getWelfarePreferences()
            if (!isActivePass()) return
            val snap = prefs?.effectiveDailyAdSnapshot()
            val totalNoLogin = prefs?.zhongziTotal ?: 0L
            val remainingNoLogin = snap?.getRemainingSlots(isLoggedIn = false)
                ?: AdTaskConstants.DAILY_LIMIT_NO_LOGIN
            updateState { s ->
                applyLoggedOutWelfareSnapshot(
                    s = s,
                    welfarePrefs = prefs,
                    totalBalance = totalNoLogin,
                    remainingTasksToday = remainingNoLogin,
                    taskCenterSnapshotSource = "network",
                )
            }
            firstFrameMarked = true
            firstFrameTrace.firstFrameReady(useCallbackMeasure = true)
            // Null preferences are checked before the task switch, so "task_disabled" always
            // implies preferences were loaded.
            val reason = when {
                prefs == null -> "loggedout_empty"

                !prefs.taskEnabled -> "task_disabled"

                else -> "loggedout_cache"
            }
            firstFrameTrace.loggedOutPageReady(
                reason = reason,
                cacheElapsedMs = cacheElapsedMs,
                dataElapsedMs = dataElapsedMs,
            )
        }
    }
}
