package com.yy.myuko.shared.presentation.screen.welfare

import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.core.ui.foundation.viewmodel.AbsMviViewModel
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.welfare.SignInCellState
import com.yy.myuko.shared.domain.welfare.error.WelfareError
import com.yy.myuko.shared.domain.welfare.error.isDefiniteServerRejection
import com.yy.myuko.shared.domain.welfare.error.isFeatureNotFound
import com.yy.myuko.shared.domain.welfare.error.toFriendlyMessage
import com.yy.myuko.shared.domain.welfare.isYesterdayCellIndex
import com.yy.myuko.shared.domain.welfare.model.SignInDoubleStatus
import com.yy.myuko.shared.domain.welfare.model.WelfareTask
import com.yy.myuko.shared.presentation.ad.AdTaskRewardRunner
import com.yy.myuko.shared.presentation.toast.ToastMessage
import kotlinx.coroutines.Job
import kotlinx.datetime.LocalDate
import org.koin.core.component.KoinComponent

@Suppress("TooManyFunctions", "LargeClass")
class WelfareViewModel(
    private val adTaskRewardRunnerLazy: Lazy<AdTaskRewardRunner>,
) : AbsMviViewModel<WelfareState, WelfareAction, WelfareEffect>(), KoinComponent {
    private var signInCalendarJob: Job? = null
    /**
     * Owner and date of the calendar request in signInCalendarJob, compared against new requests
     * to avoid starting a duplicate.
     */
    private var signInCalendarRequestKey: Pair<String, LocalDate>? = null
    /**
     * Set when an automatic prompt has to wait for an in-flight calendar request with this key.
     */
    private var autoPromptAfterPreviewKey: Pair<String, LocalDate>? = null

    /**
     * First-frame tracing counts as ready only once both the main load and the task reward preview
     * have finished loading.
     */
    private val firstFrameTrace = WelfareFirstFrameTrace(
        isReadyForTrace = {
            val state = state.value
            !state.isLoading && !state.isTaskRewardPreviewLoading
        },
    )

    internal fun submitSignIn(source: SignInSource) {
        launchDailyCheckIn(source)
    }

    internal fun tryShowAutomaticSignInPrompt(
        ownerKey: String?,
        businessDate: LocalDate,
    ) {
        launchAutoDailyCheckPrompt(ownerKey = ownerKey, date = businessDate)
    }

    private fun selectSignInCell(day: Int, showDialog: Boolean) {
        invalidateSignInCalendarCacheIfNeeded()
        if (authRepository.loginState.value !is LoginState.LoggedIn) return
        val current = state.value
        // Taps are ignored while a makeup request is running or when rewarded ads are unavailable.
        if (!current.isRewardedAdAvailable || current.isSignInMakeupLoading) return
        when (
            signInCellStateOfDay(
                calendar = current.calendar,
                day = day,
                todaySigned = current.todaySigned,
                extraRewardGranted = current.signInDoubleStatus == SignInDoubleStatus.Granted,
            )
        ) {
            SignInCellState.TodaySignedNotDoubled -> {
                updateState { it.copy(selectedSignInDay = day, isSignInMakeupConfirmVisible = false) }
                if (showDialog) {
                    showSignInDoubleDialogFromTodayCell()
                }
            }
            SignInCellState.Makeup -> {
                // Both indexes fall back to -1 when the calendar is null or no cell matches.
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
                updateState { state ->
                    state.copy(
                        isSignInResultVisible = state.isSignInResultVisible && !showDialog,
                        selectedSignInDay = day,
                        isSignInMakeupConfirmVisible = showDialog,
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
            // A valid cached calendar for this owner and date lets the prompt run without loading
            // again.
            isSignInCalendarCacheValid(ownerKey, date) -> {
                if (autoPrompt) {
                    tryShowAutomaticSignInPrompt(ownerKey, date)
                }
            }
            // A request for the same key is already running; prompt once it has finished.
            signInCalendarJob?.isActive == true && signInCalendarRequestKey == key -> {
                if (autoPrompt) {
                    // Only one pending key is held, so a later call replaces an earlier one.
                    autoPromptAfterPreviewKey = key
                }
            }
            // After a failed calendar load no preload is started, so any automatic prompt is
            // dropped here.
            state.value.isCalendarLoadFailed -> Unit
            else -> preloadRewardPreviewIfNeeded(
                autoPrompt = autoPrompt,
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
        // The login may have changed since ownerKey was captured, so the prompt is shown only if
        // the calendar owner still matches.
        if (signInCalendarOwnerKey(loginState) != ownerKey) return
        val promptOwnerKey = signInPromptOwnerKey(loginState) ?: return
        // The claim is per prompt owner and date, so the automatic prompt appears at most once for
        // each pair.
        if (!signInPromptStore.claimAutoPrompt(promptOwnerKey, date)) return
        // Conditions may have changed while the claim was suspended.
        if (!canShowAutomaticSignInPrompt(ownerKey, date)) return
        // Closes every other sign-in dialog and clears stale results and errors so that only the
        // prompt is visible.
        updateState {
            it.copy(
                isAutoDailyCheckPromptVisible = true,
                isSignInResultVisible = false,
                isSignInDoubleDialogVisible = false,
                signInResult = null,
                signInDoubleResult = null,
                isSignInSubmitting = false,
                isSignInDoubleSubmitting = false,
                signInErrorMessage = null,
                isSignInRuleVisible = false,
                isSignInMakeupResultVisible = false,
                selectedSignInDay = null,
                isSignInMakeupConfirmVisible = false,
            )
        }
        launchDailyBonusStatusRequest(ownerKey, date)
    }

    private fun showSignInDoubleDialogFromTodayCell() {
        updateState {
            it.copy(
                isAutoDailyCheckPromptVisible = false,
                isSignInResultVisible = false,
                isSignInDoubleDialogVisible = true,
                isSignInMakeupConfirmVisible = false,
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
            val http = ((error as? WelfareError.Generic)?.error as? GenericError.Network.Http)
                ?.takeIf { isDefiniteServerRejection(error) }
            if (http != null) {
                WelfareEffect.ShowServerReason(
                    ToastMessage.mapServerReason(http.body, "补签失败，请稍后再试"),
                )
            } else {
                WelfareEffect.ShowMessage(toFriendlyMessage(error))
            }
        }
    }

    private val skeletonHoldMillis: Long by lazy { WelfareSkeletonHoldDebug.holdMillis }

    private fun watchAdRewardArrivedEffect(task: WelfareTask): WelfareEffect =
        taskRewardOverlay("任务完成", task.rewardType, task.rewardAmount, task.rewardLevelName)
            ?.let { WelfareEffect.ShowReward(it) }
            ?: WelfareEffect.TaskCompleteSuccess("奖励已到账")

    private suspend fun watchAdTaskProgress(
        task: WelfareTask,
        previousCount: Int,
    ): Boolean? {
        // Returns null when the refresh fails or the task is missing; tasks match by id, or by
        // taskCode when this task has one.
        val latestTask = getTaskListUseCase(refresh = true).getOrNull()
            ?.tasks
            ?.firstOrNull { candidate ->
                candidate.id == task.id ||
                    (task.taskCode != null && candidate.taskCode == task.taskCode)
            }
            ?: return null
        // Progress counts only if completedCount rose above the count taken before the ad.
        return latestTask.completedCount > previousCount
    }

    override fun onCleared() {
        // Checking isInitialized avoids creating the runner only to report that the page is
        // hidden.
        if (adTaskRewardRunnerLazy.isInitialized()) {
            adTaskRewardRunner.onTaskCenterVisibilityChanged(
                false,
                this,
            )
        }
        super.onCleared()
    }

    fun onFirstContentRendered() {
        firstFrameTrace.markFirstContentRender(hasCachedContent = state.value.isShowingCachedContent)
    }

    fun onFirstScreenRendered() {
        firstFrameTrace.markFirstFullRender(state = state.value)
    }

    fun onPageEnter() {
        val state = state.value
        firstFrameTrace.markEnter(
            hasCachedContent = false,
            hasBlockingLoad = !state.isLoading,
        )
    }
}
