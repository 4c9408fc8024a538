package com.yy.myuko.shared.presentation.screen.welfare

import co.touchlab.kermit.Logger
import com.yy.myuko.core.ui.foundation.viewmodel.AbsMviViewModel
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.login.LoginOverlay
import com.yy.myuko.shared.domain.membership.usecase.GetMembershipCatalogUseCase
import com.yy.myuko.shared.domain.welfare.error.toFriendlyMessage
import com.yy.myuko.shared.domain.welfare.model.TaskType
import com.yy.myuko.shared.domain.welfare.model.WelfareTask
import com.yy.myuko.shared.domain.welfare.usecase.CompleteTaskUseCase
import com.yy.myuko.shared.domain.welfare.usecase.GetSignInDoubleStatusUseCase
import com.yy.myuko.shared.domain.welfare.usecase.GetSignInRewardPreviewUseCase
import com.yy.myuko.shared.domain.welfare.usecase.GetTaskListUseCase
import com.yy.myuko.shared.domain.welfare.usecase.GetVipCenterInfoUseCase
import com.yy.myuko.shared.domain.welfare.usecase.GetVipPlansUseCase
import com.yy.myuko.shared.domain.welfare.usecase.GetWatchDurationStatusUseCase
import com.yy.myuko.shared.domain.welfare.usecase.GetWelfarePageSnapshotUseCase
import com.yy.myuko.shared.presentation.ad.AdTaskRewardRunner
import kotlinx.coroutines.Job
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.datetime.LocalDate
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class WelfareViewModel(
    private val businessDateProvider: () -> LocalDate,
) : AbsMviViewModel<WelfareState, WelfareAction, WelfareEffect>(), KoinComponent {

    /**
     * 看广告任务奖励展示协作者（懒注入）。
     */
    private val adTaskRewardRunnerLazy: Lazy<AdTaskRewardRunner> = inject()
    /**
     * Resolved from Koin on first access, not at construction.
     */
    internal val adTaskRewardRunner: AdTaskRewardRunner
        get() = adTaskRewardRunnerLazy.value

    internal val log = Logger.withTag("WelfareVM")

    // 用例注入
    internal val authRepository by inject<AuthRepository>()
    internal val getSignInRewardPreviewUseCase by inject<GetSignInRewardPreviewUseCase>()
    private val getSignInDoubleStatusUseCase by inject<GetSignInDoubleStatusUseCase>()
    internal val getTaskListUseCase by inject<GetTaskListUseCase>()
    internal val getWatchDurationStatusUseCase by inject<GetWatchDurationStatusUseCase>()
    internal val getVipPlansUseCase by inject<GetVipPlansUseCase>()
    internal val getVipCenterInfoUseCase by inject<GetVipCenterInfoUseCase>()
    private val completeTaskUseCase by inject<CompleteTaskUseCase>()
    private val loginOverlay by inject<LoginOverlay>()
    internal val getMembershipCatalogUseCase by inject<GetMembershipCatalogUseCase>()

    // 页面快照读取用例
    private val getWelfarePageSnapshotUseCase by inject<GetWelfarePageSnapshotUseCase>()

    /**
     * These keys pair an owner key with a business date. A null key means nothing is recorded.
     */
    internal var diskSignInKey: Pair<String, LocalDate>? = null
    private var signInCalendarJob: Job? = null
    private var signInCalendarRequestKey: Pair<String, LocalDate>? = null
    internal var signInCalendarCacheOwnerKey: String? = null
    internal var signInCalendarCacheDate: LocalDate? = null
    private var signInDoubleStatusJob: Job? = null
    private var signInDoubleStatusOwnerKey: String? = null
    private var signInDoubleStatusDate: LocalDate? = null
    private var signInDoubleStatusRequestVersion = 0L
    internal var crossDayCarriedSignDaysKey: Pair<String, LocalDate>? = null
    private var crossDayTemplateKey: Pair<String, LocalDate>? = null
    private var signInSummaryKey: Pair<String, LocalDate>? = null
    internal var pageCacheJob: Job? = null
    private var signInRequestVersion = 0L
    private var autoPromptAfterPreviewKey: Pair<String, LocalDate>? = null

    internal suspend fun autoCompleteRegisterTaskIfNeeded(tasks: List<WelfareTask>) {
        // Only the first unfinished register task is completed. With none, nothing is called.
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
        // On timeout this returns without cancelling the job. The caller carries on without the
        // snapshot.
        withTimeoutOrNull(PAGE_SNAPSHOT_WAIT) { job.join() }
    }

    internal suspend fun completeNormalTask(action: WelfareAction.CompleteTask) {
        completeTaskUseCase(taskId = action.task.id, nonce = action.nonce)
            .onRight {
                val reward = taskRewardOverlay(
                    "任务完成",
                    it.rewardType,
                    it.rewardAmount,
                    action.task.rewardLevelName,
                    it.message,
                )?.let { item -> WelfareEffect.ShowReward(item) }
                    ?: rewardSentenceOrNull(it.message)?.let { sentence -> WelfareEffect.TaskCompleteSuccess(sentence) }
                // When there is neither an overlay nor a reward sentence, no effect is posed, but
                // the refresh still runs.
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
        val completedCount = currentTask.completedCount

        // 广告流程结束但没有任何结果时，提示暂无可看的视频。
        withNoOutcomeFallback(adTaskRewardRunner.run(taskCode)) {
            log.w { "watch ad task finished without outcome, toast fallback taskCode=$taskCode" }
            poseEffect(WelfareEffect.ShowMessage("暂无可看的视频，稍后再试"))
        }.collect(watchAdTaskCollector(task, completedCount))
    }

    /**
     * Read on every call, so a date change is seen without recreating the view model.
     */
    internal fun currentSignInCalendarDate(): LocalDate = businessDateProvider()

    // ===== 签到业务 =====
    private fun canShowAutomaticSignInPrompt(ownerKey: String, businessDate: LocalDate): Boolean {
        val current = authRepository.loginState.value
        val currentState = state.value
        // Every check must pass: the same owner and business day, a valid calendar cache, nothing
        // loading or failed, not signed today, and no sign-in dialog already visible.
        return current is LoginState.LoggedIn && signInCalendarOwnerKey(current) == ownerKey && currentSignInCalendarDate() == businessDate && isSignInCalendarCacheValid(ownerKey, businessDate) && !currentState.isLoading && !currentState.todaySigned && !currentState.isCalendarLoading && !currentState.isCalendarLoadFailed && !hasVisibleSignInContext(currentState)
    }

    /**
     * The job is detached from the field before it is cancelled. The pending auto-prompt key is
     * dropped with it, so a cancelled calendar load can no longer trigger the automatic sign-in
     * prompt.
     */
    private fun cancelSignInCalendarRequest() { val job = signInCalendarJob; signInCalendarJob = null; signInCalendarRequestKey = null; autoPromptAfterPreviewKey = null; job?.cancel() }

    /**
     * Bumping the version means the request cancelled here no longer matches the current version.
     * The field is cleared before cancel() so nothing can still reach the old job through it.
     */
    private fun cancelSignInDoubleStatusRequest() { val job = signInDoubleStatusJob; signInDoubleStatusJob = null; signInDoubleStatusRequestVersion += 1; job?.cancel() }

    private fun clearExpiredSignInDoubleObservation(ownerKey: String, businessDate: LocalDate) {
        // Clears the double-sign observation only once the business date has moved past
        // businessDate for the same logged-in owner, and only while a double-sign context is on
        // screen.
        if (!hasSignInDoubleContext(state.value) || signInCalendarOwnerKey(authRepository.loginState.value) != ownerKey || currentSignInCalendarDate() == businessDate) return
        // Leaves the status alone if it was recorded for another owner or another date.
        if (signInDoubleStatusOwnerKey != ownerKey || signInDoubleStatusDate != businessDate) return
        signInDoubleStatusDate = null
        updateState { copy(signInDoubleStatus = null, signInDoubleStatusLoaded = false) }
    }

    /**
     * The cache stays assigned to ownerKey but with a null date, so it counts as not loaded for
     * any day.
     */
    private fun clearSignInCalendarCache(ownerKey: String) { cancelSignInCalendarRequest(); signInCalendarCacheOwnerKey = ownerKey; signInCalendarCacheDate = null; updateState { copy(signInCalendar = null, isCalendarLoading = false, isCalendarLoadFailed = false) } }

    private fun clearSignInDoubleStatus(ownerKey: String) { cancelSignInDoubleStatusRequest(); signInDoubleStatusOwnerKey = ownerKey; signInDoubleStatusDate = null; updateState { copy(signInDoubleStatus = null, signInDoubleDialogSatisfiedKey = null, isSignInDoubleLoading = false, isSignInDoubleClaiming = false, signInDoubleStatusLoaded = false) } }

    internal fun clearSignInState(ownerKey: String) {
        // Bumping signInRequestVersion lets an earlier sign-in request be told apart from ones
        // made after this reset.
        signInRequestVersion += 1; signInSummaryKey = null; diskSignInKey = null; crossDayTemplateKey = null; crossDayCarriedSignDaysKey = null
        clearSignInCalendarCache(ownerKey)
        clearSignInDoubleStatus(ownerKey)
        updateState {
            copy(
                todaySigned = false,
                isSigningIn = false,
                signInSucceeded = false,
                showSignInDialog = false,
                signInPreviewRewardLevelName = null,
                signInPreviewBaseReward = null,
                signInSummary = null,
                signInReward = null,
                showSignInRewardDialog = false,
                isSignInRewardDoubling = false,
                signInPromptShown = false,
                signedDays = 0,
                continuousSignDays = 0,
                crossDaySignInCarried = false,
                isSignInRewardPreviewLoading = false,
                signInRewardsByDay = emptyMap(),
            )
        }
    }
}
