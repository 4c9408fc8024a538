package com.yy.myuko.shared.presentation.screen.welfare

import arrow.core.Either
import com.yy.myuko.core.ui.foundation.viewmodel.AbsMviViewModel
import com.yy.myuko.shared.data.cache.mergeById
import com.yy.myuko.shared.domain.membership.model.MembershipStatus
import com.yy.myuko.shared.domain.welfare.error.WelfareError
import com.yy.myuko.shared.domain.welfare.model.MakeupResult
import com.yy.myuko.shared.domain.welfare.model.SignInMilestoneRewardDetail
import com.yy.myuko.shared.domain.welfare.model.SignInResult
import com.yy.myuko.shared.domain.welfare.model.TaskRewardType
import com.yy.myuko.shared.domain.welfare.model.WalletInfo
import com.yy.myuko.shared.domain.welfare.model.WelfarePageSnapshot
import com.yy.myuko.shared.domain.welfare.model.WelfarePageSnapshotPeek
import com.yy.myuko.shared.domain.welfare.model.asCrossDaySkeleton
import com.yy.myuko.shared.domain.welfare.model.toExchangePlanGroup
import com.yy.myuko.shared.presentation.toast.ToastMessage
import kotlin.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.datetime.LocalDate
import org.koin.core.component.KoinComponent

class WelfareViewModel :
    AbsMviViewModel<WelfareState, WelfareAction, WelfareEffect>(),

    KoinComponent {

    private val currentLevelIdFlow = MutableStateFlow("")
    private var crossDayTemplateKey: Pair<String, LocalDate>? = null
    private var crossDayCarriedSignDaysKey: Pair<String, LocalDate>? = null
    private var diskSignInKey: Pair<String, LocalDate>? = null
    private val firstFrameTrace = WelfareFirstFrameTrace()
    private var walletFromSnapshotSessionKey: String? = null
    private var taskListFromSnapshotKey: Pair<String, LocalDate>? = null
    private var membershipFromSnapshot: Boolean = false

    private fun applyMakeupCheckResult(
        result: Either<WelfareError, MakeupResult>,
        ownerKey: String,
        date: LocalDate,
    ) {
        // Drops the result when the signed-in calendar owner changed while the makeup request was
        // in flight, so one account's result never lands on another's page.
        if (authRepository.loginState.value.signInCalendarOwnerKey() != ownerKey) return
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

                // The calendar is patched locally only if it still shows the date the makeup was
                // made for. Otherwise only the refreshes below run.
                val isCurrentCalendar = currentSignInCalendarDate() == date
                if (isCurrentCalendar) {
                    updateState {
                        // Takes the larger value, so a server count lower than the streak already
                        // shown never shrinks it. For example, shown 6 and server 4 gives 6.
                        val newContinuous = maxOf(continuousSignDays, makeupResult.newSignDays)
                        copy(
                            calendar = calendar?.let { current ->
                                current.copy(
                                    days = current.days.map { day ->
                                        if (day.isMakeup) {
                                            // Every day flagged for makeup is turned into a signed
                                            // day, and its makeup flag is cleared.
                                            day.copy(isSigned = true, isMakeup = false)
                                        } else {
                                            day
                                        }
                                    },
                                    continuousSignDays = newContinuous,
                                    canMakeup = false,
                                    makeupPrice = null,
                                )
                            },
                            makeupTargetDay = null,
                            isMakeupLoading = false,
                            isMakeupDialogVisible = false,
                            continuousSignDays = newContinuous,
                        )
                    }
                }
                refreshAfterAction()
                notifyTaskPageChangedIfStandalone()
                if (isCurrentCalendar) {
                    // Refetches the calendar after the general refresh, and only for the matching
                    // date.
                    refreshCalendarAfterMakeup(ownerKey, date)
                }
            }
        }
    }

    private fun applyPageSnapshot(
        snapshot: WelfarePageSnapshot,
        loggedIn: Boolean,
        walletSessionKey: String,
        signInKey: Pair<String, LocalDate>,
        taskListKey: Pair<String, LocalDate>,
    ): String {
        val businessDate = taskListKey.second
        // Without a task-center part nothing is applied and state is left untouched.
        val taskCachedPart = snapshot.taskCenter ?: return "stale"
        // Compares business dates, not raw timestamps. A snapshot saved on an earlier business day
        // keeps only its skeleton.
        val sameDayTaskSnapshot = businessDate.isSavedOnBusinessDate(taskCachedPart.savedAtEpochMs)
        val isCrossDayTaskSnapshot = !sameDayTaskSnapshot
        val taskInfo = if (sameDayTaskSnapshot) {
            taskCachedPart.value
        } else {
            taskCachedPart.value.asCrossDaySkeleton()
        }
        val signInCachedPart = snapshot.rewardPreview?.takeIf { loggedIn }
        val storedSignInCalendar = signInCachedPart
            ?.takeIf { businessDate.isSavedOnBusinessDate(it.savedAtEpochMs) }
            ?.value
        // The template is built only when no same-day calendar exists and the stored business date
        // is strictly earlier than today's. A snapshot dated later gives no template.
        val crossDaySignInTemplate = signInCachedPart
            ?.takeIf { storedSignInCalendar == null }
            ?.let { stored ->
                val storedDate = welfareBusinessDateAt(Instant.fromEpochMilliseconds(stored.savedAtEpochMs))
                stored.value
                    .takeIf { storedDate < businessDate }
                    ?.let {
                        it.asCrossDaySignInTemplate(
                            carriedSignInDays = crossDayCarriedSignDays(
                                template = it,
                                templateBusinessDate = storedDate,
                                targetBusinessDate = businessDate,
                            ),
                        )
                    }
            }
        val sameDayMembership = snapshot.vipCenterInfo
            ?.takeIf { loggedIn }
            ?.value
        val sameDayVip = snapshot.vipPlans?.value
        val sameDayWatchProgress = snapshot.watchProgress
            ?.takeIf { loggedIn && businessDate.isSavedOnBusinessDate(it.savedAtEpochMs) }?.value
        // When logged out the status is known and empty. When logged in without a snapshot it
        // stays null, so the existing status is kept and not marked known.
        val membershipStatus = when {
            !loggedIn -> MembershipStatus(null, null)
            sameDayMembership != null ->
                sameDayMembership.toWelfareMembershipStatus(membershipRepository.catalog.value)
            else -> null
        }
        val coinBalance = if (loggedIn) sameDayMembership?.coinBalance else null
        val catalog = membershipRepository.catalog.value
        val signInCalendarCacheValid = isSignInCalendarCacheValid(
            ownerKey = signInKey.first,
            currentSignBusinessDate = businessDate,
        )
        // Cached sign-in data is shown only as unconfirmed, and only when the live calendar cache
        // is not valid for this owner and date.
        val preserveSignInDisplay = loggedIn && !signInCalendarCacheValid
        val preserveCrossDaySignProgress =
            preserveSignInDisplay && storedSignInCalendar == null && crossDaySignInTemplate != null

        updateState {
            // A cross-day snapshot never marks today as signed.
            val todaySigned = !isCrossDayTaskSnapshot &&
                (taskInfo.todaySigned || storedSignInCalendar?.todaySigned == true)
            val carriedSignDays = crossDaySignInTemplate
                ?.continuousSignDays
                ?.takeIf { preserveCrossDaySignProgress } ?: 0
            // Same-day takes the largest source. For example, tasks 3, stored calendar 5 and
            // carried 0 give 5. Cross-day uses only the carried streak.
            val continuousSignDays = if (!isCrossDayTaskSnapshot) {
                maxOf(
                    taskInfo.continuousSignDays,
                    storedSignInCalendar?.continuousSignDays ?: 0,
                    carriedSignDays,
                )
            } else {
                carriedSignDays
            }
            // Merging with current state means a snapshot can set todaySigned but never clear it.
            // It can also raise the streak but never lower it (state 7, snapshot 5 stays 7).
            val mergedTodaySigned = this.todaySigned || todaySigned
            val mergedContinuousDays = maxOf(this.continuousSignDays, continuousSignDays)
            copy(
                isLoading = false,
                calendar = when {
                    // A valid calendar cache wins over any snapshot data.
                    signInCalendarCacheValid -> calendar
                    else -> storedSignInCalendar?.mergeWithSignInState(null, mergedTodaySigned, mergedContinuousDays)
                        ?: crossDaySignInTemplate
                            ?.takeIf { preserveCrossDaySignProgress }
                            ?.copy(todaySigned = mergedTodaySigned, continuousSignDays = mergedContinuousDays)
                        ?: calendar
                },
                tasks = mergeById(tasks, taskInfo.tasks) { it.id },
                isTasksLoading = false,
                walletInfo = coinBalance?.let {
                    // The membership snapshot carries only the paid balance, so the other buckets
                    // are zeroed.
                    WalletInfo(paidCoins = it, boundCoins = 0, freeCoins = 0, diamonds = 0)
                } ?: walletInfo,
                exchangeGroups = sameDayVip?.groups?.map { it.toExchangePlanGroup() }
                    ?.let { mergeById(exchangeGroups, it) { group -> group.key } } ?: exchangeGroups,
                catalog = catalog ?: this.catalog,
                currentLevel = membershipStatus?.let {
                    catalog?.findById(it.currentLevelId)
                } ?: currentLevel,
                membershipStatus = membershipStatus ?: this.membershipStatus,
                isMembershipStatusKnown = membershipStatus != null || isMembershipStatusKnown,
                todaySigned = mergedTodaySigned,
                currentSignDays = maxOf(currentSignDays, taskInfo.currentSignDays),
                continuousSignDays = mergedContinuousDays,
                isSignInSummaryLoaded = !isCrossDayTaskSnapshot || isSignInSummaryLoaded,
                viewCredit = taskInfo.viewCredit,
                watchDurationProgress = sameDayWatchProgress ?: watchDurationProgress,
                hasAttemptedConfirmedStateLoad = true,
                isSignInUnconfirmed = preserveSignInDisplay,
                signInCalendarIsCrossDaySnapshot = preserveCrossDaySignProgress,
            )
        }
        // These keys record which owner and date the snapshot-sourced data belongs to.
        if (sameDayTaskSnapshot) {
            taskListFromSnapshotKey = taskListKey
        }
        if (coinBalance != null) {
            walletFromSnapshotSessionKey = walletSessionKey
        }
        if (preserveSignInDisplay && sameDayTaskSnapshot) diskSignInKey = signInKey
        if (preserveCrossDaySignProgress) {
            crossDayTemplateKey = signInKey
            // The carried-days key is recorded only when the template actually carried a positive
            // streak.
            if ((crossDaySignInTemplate?.continuousSignDays ?: 0) > 0) {
                crossDayCarriedSignDaysKey = signInKey
            }
        }
        // The && binds first, so this is cross-day progress, or unconfirmed display backed by a
        // same-day calendar.
        if (preserveCrossDaySignProgress || preserveSignInDisplay && storedSignInCalendar != null) {
            firstFrameTrace.signInReady(
                source = if (preserveCrossDaySignProgress) "cache_cross_day" else "cache_unconfirmed",
                fromSnapshot = true,
            )
        }
        membershipStatus?.let { currentLevelIdFlow.value = it.currentLevelId }
        if (loggedIn && membershipStatus != null) {
            membershipFromSnapshot = true
        }
        // "stale" is returned above; the two results here tell a same-day apply from a cross-day
        // one.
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
        // Times three phases separately (use case resolve, memory peek, apply) and reports them in
        // one cacheRead entry.
        val cacheTrace = firstFrameTrace.markNow()
        val useCase = getWelfarePageSnapshotUseCase ?: return false
        val resolutionMs = cacheTrace.elapsedNow().inWholeMilliseconds
        val memoryReadTrace = firstFrameTrace.markNow()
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
        firstFrameTrace.cacheRead(
            result = cacheReadResult,
            elapsedMs = cacheTrace.elapsedNow().inWholeMilliseconds,
            detail = "source=$cacheSource resolveMs=$resolutionMs peekMs=$memoryReadMs applyMs=$applyMs",
        )
        // Only a Hit returns true, even when applyPageSnapshot reported "stale" and changed no
        // state. Empty and NotReady return false and only log.
        return memoryHit
    }

    private fun applyDailyCheckResultToState(
        source: SignInSource,
        result: SignInResult,
        ownerKey: String,
        displayMilestone: SignInMilestoneRewardDetail?,
        shouldLoadCalendar: Boolean,
        state: WelfareState,
    ): WelfareState {
        // The dialog stays open only when the sign-in came from the dialog and it is still
        // visible.
        val dialogVisible = source == SignInSource.Dialog && state.isSignInDialogVisible
        val pageSuccess = source == SignInSource.Page
        return state.copy(
            calendar = state.calendar?.copy(
                todaySigned = true,
                continuousSignDays = result.newSignDays,
                coins = result.rewardAmount,
                doubleCoin = result.doubleCoin ?: state.calendar?.doubleCoin,
            ),
            isSignInCalendarLoading = shouldLoadCalendar,
            isSignInDialogVisible = dialogVisible,
            pageSignInSuccess = pageSuccess,
            isSignInLoading = false,
            dailySignInReward = result.rewardAmount,
            dailySignInRewardOwnerKey = if (source == SignInSource.Page) ownerKey else null,
            signInCheckRewardCoins = result.rewardAmount.toFloat(),
            signInCheckRewardType = TaskRewardType.Coin,
            todaySigned = true,
            continuousSignDays = result.newSignDays,
            isSignInSummaryLoaded = true,
            isSignInUnconfirmed = false,
            confirmedSignInMilestoneMinutes = withConfirmedMilestone(
                milestones = state.confirmedSignInMilestoneMinutes,
                detail = displayMilestone,
                continuousSignDays = result.newSignDays,
            ),
        )
    }

    private fun LocalDate.isSavedOnBusinessDate(savedAtEpochMs: Long): Boolean =
        welfareBusinessDateAt(Instant.fromEpochMilliseconds(savedAtEpochMs)) == this
}
