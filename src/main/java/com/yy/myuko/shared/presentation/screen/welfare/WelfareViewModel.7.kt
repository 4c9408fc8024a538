package com.yy.myuko.shared.presentation.screen.welfare

import co.touchlab.kermit.Logger
import com.yy.myuko.core.ui.foundation.viewmodel.AbsMviViewModel
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.login.LoginEvent
import com.yy.myuko.shared.presentation.common.ReconnectRefreshPolicy
import kotlinx.coroutines.Job
import kotlinx.datetime.LocalDate
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

class WelfareViewModel :
    AbsMviViewModel<WelfareState, WelfareAction, WelfareEffect>(),
    KoinComponent {

    private val firstFrameTrace: WelfareFirstFrameTrace = get()
    private val log = Logger.withTag("WelfareVM")

    var isScreenActive: Boolean = false
    var isAppForeground: Boolean = false
    var loadJob: Job? = null
    var loadRequestKey: Pair<String, LocalDate>? = null
    private var signInCalendarJob: Job? = null
    private var signInCalendarRequestKey: Pair<String, LocalDate>? = null
    var signInCalendarCacheOwnerKey: String? = null
    var signInCalendarCacheDate: LocalDate? = null
    private var crossDayTemplateKey: Pair<String, LocalDate>? = null
    var crossDayCarriedSignDaysKey: Pair<String, LocalDate>? = null
    private var autoPromptAfterPreviewKey: Pair<String, LocalDate>? = null
    private var signInRequestVersion: Long = 0L

    // Reloads the page once the network comes back while the screen is visible.
    private val reconnectRefresh by lazy {
        // A missing network monitor counts as online, because only an explicit false from isOnline
        // blocks the reconnect reload.
        ReconnectRefreshPolicy(
            logTag = "welfare",
            backgroundScope = backgroundScope,
            isOnline = { networkMonitor?.isOnline?.value != false },
            isVisible = { isScreenActive && isAppForeground },
            needsReload = { state.value.needsReloadAfterNetworkRecovery() },
            isRefreshActive = { loadJob?.isActive == true },
            reload = {
                loadRequestKey = null
                awaitPageSnapshotRead()
                loadJob?.cancel()
                loadJob = null
                signInCalendarCacheOwnerKey = null
                signInCalendarCacheDate = null
                signInCalendarRequestKey = null
                signInCalendarJob?.cancel()
                signInCalendarJob = null
                loadData(reason = "reconnect", force = true)
            },
            log = { message -> log.i(message) },
        )
    }

    /**
     * The request key is cleared along with the job so the forced load is not treated as a repeat
     * of the previous request.
     */
    fun refreshAfterAction() {
        loadJob?.cancel()
        loadJob = null
        loadRequestKey = null
        loadData(reason = "after_action", force = true)
    }
    private suspend fun performDailyCheckIn(source: SignInSource) {
        invalidateSignInCalendarCacheIfNeeded()
        val loginState = authRepository.loginState.value
        if (loginState !is LoginState.LoggedIn) {
            loginOverlay.show(LoginEvent.Generic(message = "登录一下就能用啦～"))
            return
        }

        val currentState = state.value
        if (!currentState.canSubmitSignIn()) return

        // Each submission gets a higher version, and the ticket records the owner, date and
        // version current at this moment.
        signInRequestVersion++
        val dailyTicket = DailyCheckTicket(
            ownerKey = signInCalendarOwnerKey(loginState),
            date = currentSignInCalendarDate(),
            version = signInRequestVersion,
        )
        // Any calendar fetch still running is cancelled so its result cannot land while the daily
        // check is being submitted.
        cancelSignInCalendarRequest()

        updateState {
            it.copy(
                screenMessage = null,
                isSubmittingDaily = true,
                submitSuccessMessage = null,
                submitFailureMessage = null,
                pendingVerify = null,
                isVerifySubmitting = false,
            )
        }

        requestDailyCheck(source = source, ticket = dailyTicket)
    }

    suspend fun performMakeupCheckIn(day: Int, ownerKey: String, sourceKey: String, date: LocalDate) {
        val result = makeupSignInUseCase(day = day, ownerKey = ownerKey)
        applyMakeupCheckResult(result = result, sourceKey = sourceKey, date = date)
    }

    private fun refreshCalendarAfterDailyCheck(ownerKey: String, date: LocalDate) {
        launchCalendarRequest(ownerKey = ownerKey, date = date) {
            getSignInRewardPreviewUseCase()
                .onRight { calendar ->
                    if (!isCurrentSignInCalendarRequest(ownerKey, date)) return@onRight
                    updateState {
                        val merged = calendar.mergeWithSignInState(
                            previousCalendar = it.calendar,
                            todaySigned = it.todaySigned,
                            continuousSignDays = it.continuousSignDays,
                        )
                        it.copy(
                            calendar = merged.copy(
                                days = merged.days.map { day ->
                                    if (day.isToday) day.copy(isToday = true) else day
                                },
                            ),
                        )
                    }
                }
        }
    }
    private fun preloadRewardPreviewIfNeeded(taskListSucceeded: Boolean, ownerKey: String, date: LocalDate) {
        val requestKey = ownerKey to date
        // With a valid cached calendar, no fetch is made; the automatic prompt is only tried when
        // the task list also loaded.
        if (isSignInCalendarCacheValid(ownerKey, date)) {
            if (taskListSucceeded) {
                tryShowAutomaticSignInPrompt(ownerKey, date)
            }
            return
        }
        // A request for the same owner and date that is still running is not started a second
        // time.
        if (signInCalendarJob?.isActive == true && signInCalendarRequestKey == requestKey) {
            return
        }
        updateState {
            it.copy(
                isSignInLoading = true,
                isSignInFromCache = false,
            )
        }
        launchCalendarRequest(ownerKey = ownerKey, date = date) {
            firstFrameTrace.request("vip.signInRewardPreview") { getSignInRewardPreviewUseCase() }
                .onRight { calendar ->
                if (!isCurrentSignInCalendarRequest(ownerKey, date)) return@onRight
                signInCalendarCacheOwnerKey = ownerKey
                signInCalendarCacheDate = date
                // Both flags are read before updateState below resets isSignInFromCache and
                // isSignInFromCrossDaySnapshot to false.
                val calendarWasFromCache = state.value.isSignInFromCache && state.value.calendar != null
                val crossDaySnapshotWasVisible = state.value.isSignInFromCache && state.value.isSignInFromCrossDaySnapshot
                // A key match means the sign-in days came from a carried cross-day snapshot. In
                // that case, merging starts from zero continuous days instead of those values.
                val carriedSignDays = crossDayCarriedSignDaysKey == requestKey
                // The cross-day keys are used only once, for the first successful preview after
                // they are set.
                crossDayTemplateKey = null
                crossDayCarriedSignDaysKey = null
                updateState {
                    val mergedCalendar = calendar.mergeWithSignInState(
                        previousCalendar = if (crossDaySnapshotWasVisible) null else it.calendar,
                        todaySigned = it.todaySigned,
                        continuousSignDays = if (carriedSignDays) 0 else it.continuousSignDays,
                    )
                    it.copy(
                        isSignInLoading = false,
                        calendar = mergedCalendar,
                        todaySigned = mergedCalendar.todaySigned,
                        continuousSignDays = mergedCalendar.continuousSignDays,
                        isSignInFromCache = false,
                        isSignInCalendarLoaded = true,
                        isSignInFromCrossDaySnapshot = false,
                        isSignInStale = false,
                    )
                }
                firstFrameTrace.signInReady(source = "network", fromCache = calendarWasFromCache)
                refreshPageSignInDoubleStatusIfNeeded(ownerKey = ownerKey, date = date)
                // This prompt request is used only once. It allows prompting even when the task
                // list failed.
                val shouldPromptAfterPreview = autoPromptAfterPreviewKey == requestKey
                if (shouldPromptAfterPreview) {
                    autoPromptAfterPreviewKey = null
                }
                if (!taskListSucceeded && !shouldPromptAfterPreview) return@onRight
                showAutoDailyCheckPromptIfAllowed(ownerKey = ownerKey, date = date)
            }.onLeft { throwable ->
                log.w { "签到奖励预览预取失败: $throwable" }
                awaitPageSnapshotRead()
                // The ownership check comes after awaitPageSnapshotRead, so a request that was
                // replaced meanwhile leaves state untouched.
                if (isCurrentSignInCalendarRequest(ownerKey, date)) {
                    if (autoPromptAfterPreviewKey == requestKey) {
                        autoPromptAfterPreviewKey = null
                    }
                    firstFrameTrace.signInReady(source = "failed", fromCache = state.value.isSignInFromCache && state.value.calendar != null)
                    updateState {
                        it.copy(
                            isSignInLoading = false,
                            isSignInFromCache = it.calendar == null || it.isSignInFromCache,
                        )
                    }
                }
            }
        }
    }

}
