/*
 * Holds the welfare page's UI state and the read-only views the screen derives from it.
 * withConfirmedMilestoneMinutes writes confirmed membership minutes into calendar milestones, and
 * displaySignInCalendar feeds it the sign-in task's configured minutes overlaid by the minutes
 * confirmed after a check-in. Tasks pass through two filters: WatchAd tasks drop out when rewarded
 * ads are unavailable, then Register tasks drop out once logged in. The watch-video card is picked
 * from the first filter's result and removed from the daily list taken from the second.
 */
package com.yy.myuko.shared.presentation.screen.welfare

import com.yy.myuko.shared.domain.welfare.model.SignInCalendar
import com.yy.myuko.shared.domain.welfare.model.TaskRewardType
import androidx.compose.runtime.Stable
import com.yy.myuko.shared.domain.membership.model.MembershipCatalog
import com.yy.myuko.shared.domain.membership.model.MembershipLevel
import com.yy.myuko.shared.domain.membership.model.MembershipStatus
import com.yy.myuko.shared.domain.welfare.isYesterdayCellIndex
import com.yy.myuko.shared.domain.welfare.model.ExchangePlanGroup
import com.yy.myuko.shared.domain.welfare.model.SignInDoubleStatus
import com.yy.myuko.shared.domain.welfare.model.SignInMilestone
import com.yy.myuko.shared.domain.welfare.model.TaskDisplay
import com.yy.myuko.shared.domain.welfare.model.TaskLadder
import com.yy.myuko.shared.domain.welfare.model.TaskType
import com.yy.myuko.shared.domain.welfare.model.WalletInfo
import com.yy.myuko.shared.domain.welfare.model.WatchDurationProgress
import com.yy.myuko.shared.domain.welfare.model.WelfareTask
import com.yy.myuko.shared.domain.welfare.model.getEffectiveLadder

/**
 * 把已确认的会员档精确分钟数覆盖回日历阶梯奖励（reward.exactMinutes）。
 *
 * 只处理会员时长档（VipHours / SvipHours）：确认值为正且与现有 exactMinutes 不同时才覆盖；
 * 其它档位原样不变。没有任何档位变化时原样返回日历。
 */
internal fun SignInCalendar.withConfirmedMilestoneMinutes(
    confirmedMinutes: Map<Int, Long>,
): SignInCalendar {
    // An empty map returns this calendar without mapping the milestones.
    if (confirmedMinutes.isEmpty()) return this
    var changed = false
    val milestones = milestones.map { milestone ->
        val confirmed = confirmedMinutes[milestone.day]?.takeIf { it > 0 }
        val isMembershipReward = milestone.reward.type == TaskRewardType.VipHours ||
            milestone.reward.type == TaskRewardType.SvipHours
        // Example: day 7 confirmed at 1440 while exactMinutes is null replaces the reward; 1440
        // already stored keeps the milestone object unchanged.
        if (confirmed == null || !isMembershipReward || milestone.reward.exactMinutes == confirmed) {
            return@map milestone
        }
        changed = true
        milestone.copy(reward = milestone.reward.copy(exactMinutes = confirmed))
    }
    // A new calendar is copied only when at least one milestone changed; otherwise the same
    // instance is returned.
    return if (changed) copy(milestones = milestones) else this
}

/**
 * Immutable snapshot of everything the welfare screen renders; the view model replaces it through
 * copy, and every property with a getter below is recomputed on each read rather than stored.
 */
@Stable
data class WelfareState(
    val isLoggedIn: Boolean = true,
    val isLoading: Boolean = true,
    val calendar: SignInCalendar? = null,
    val tasks: List<WelfareTask> = emptyList(),
    val isTaskListLoadFailed: Boolean = false,
    val walletInfo: WalletInfo? = null,
    val isSigningIn: Boolean = false,
    val isSignInDialogVisible: Boolean = false,
    val isSignInResultVisible: Boolean = false,
    val isSignInDoubleDialogVisible: Boolean = false,
    val confirmedSignInRewardAmount: Long? = null,
    val signInResultExtraText: String? = null,
    val isCalendarLoading: Boolean = false,
    val isCalendarLoadFailed: Boolean = false,
    val rewardAnimValue: Float? = null,
    val rewardAnimType: TaskRewardType = TaskRewardType.Coin,
    val signInDoubleStatus: SignInDoubleStatus? = null,
    val signInDoubleRewardAmount: Long? = null,
    val isSignInDoubleStatusLoadFailed: Boolean = false,
    val isSignInDoublePendingTimedOut: Boolean = false,
    val isAdLoading: Boolean = false,
    val selectedSignInDay: Int? = null,
    val isSignInMakeupDialogVisible: Boolean = false,
    val isSignInMakeupLoading: Boolean = false,
    val isExchangeSheetVisible: Boolean = false,
    val exchangePreferredLevelId: String? = null,
    val exchangeGroups: List<ExchangePlanGroup> = emptyList(),
    val catalog: MembershipCatalog? = null,
    val currentLevel: MembershipLevel? = null,
    val membershipStatus: MembershipStatus = MembershipStatus(null, null),
    val isMembershipStatusKnown: Boolean = false,
    val todaySigned: Boolean = false,
    val currentSignDays: Int = 0,
    val continuousSignDays: Int = 0,
    val isSignInSummaryLoaded: Boolean = false,
    val viewCredit: Long = 0L,
    val watchDurationProgress: WatchDurationProgress? = null,
    /** 激励视频配置是否可用。 */
    val isRewardedAdAvailable: Boolean = false,
    val isShowingCachedContent: Boolean = false,
    val isSignInFromCache: Boolean = false,
    val isSignInFromCrossDaySnapshot: Boolean = false,
    val isStaleFromCache: Boolean = false,
    val isWalletStaleFromCache: Boolean = false,
    val isTaskListStaleFromCache: Boolean = false,
    val confirmedSignInMilestoneMinutes: Map<Int, Long> = emptyMap(),
    /** 任务奖励广告位被暂扣（已发放过或被拒）。 */
    val isTaskRewardWithheld: Boolean = false,
) {
    val coinBalance: Long?
        get() = walletInfo?.coinBalance

    // Settled means the main load finished and no cached content is on screen; logged-out users
    // need nothing more, logged-in ones also need the calendar loaded or its failure recorded.
    val isFirstScreenSettled: Boolean
        get() = !isLoading &&
            !isShowingCachedContent &&
            (
                !isLoggedIn ||
                    (!isCalendarLoading && (calendar != null || isCalendarLoadFailed))
                )

    /** 未签到且签到日历仍在加载（尚无日历，或日历来自缓存）。 */
    val isSignInStatusPending: Boolean
        get() = isLoggedIn &&
            !todaySigned &&
            isCalendarLoading &&
            (calendar == null || isSignInFromCache)

    /** 签到态来自跨日缓存快照且今日未签到，尚待确认。 */
    val isSignInTodayPendingConfirm: Boolean
        get() = isLoggedIn && isSignInFromCache && isSignInFromCrossDaySnapshot && !todaySigned

    // Built from displaySignInCalendar, so milestone minutes include the merged values; if two
    // milestones share a day, associateBy keeps the last.
    val signInMilestonesByDay: Map<Int, SignInMilestone>
        get() = displaySignInCalendar?.milestones.orEmpty().associateBy { it.day }

    /** 签到日历里程碑与任务卡配置分钟合并后的展示用 [SignInCalendar]；与 [signInMilestonesByDay] 同源。 */
    val displaySignInCalendar: SignInCalendar?
        get() {
            val cal = calendar ?: return null
            val signInTask = tasks.find { it.taskType == TaskType.SignIn }
            val fromApi = signInTask?.signInConfigMilestoneMinutes.orEmpty()
            // Map plus lets confirmed minutes override the task's configured ones for the same
            // day; e.g. config {7: 1440} plus confirmed {7: 2880} gives {7: 2880}.
            val merged = fromApi + confirmedSignInMilestoneMinutes
            return cal.withConfirmedMilestoneMinutes(merged)
        }

    // A target exists only when logged in, today is in the calendar and the selected day is a
    // make-up cell at an index isYesterdayCellIndex accepts relative to today.
    val selectedMakeupTargetDay: Int?
        get() {
            val selectedDay = selectedSignInDay ?: return null
            val calendar = this.calendar ?: return null
            if (!isLoggedIn) return null
            val todayIndex = calendar.days.indexOfFirst { it.isToday }
            if (todayIndex < 0) return null
            val selectedIndex = calendar.days.indexOfFirst { it.day == selectedDay && it.isMakeup }
            if (!isYesterdayCellIndex(todayIndex, selectedIndex)) return null
            val selectedCell = calendar.days[selectedIndex]
            // The calendar's own makeupTargetDay wins over the tapped cell's day.
            return calendar.makeupTargetDay ?: selectedCell.day
        }

    // The sign-in task's reward truncated to Int; 0 when there is no sign-in task or it has no
    // amount.
    val signInTaskReward: Int
        get() = tasks.find { it.taskType == TaskType.SignIn }?.rewardAmount?.toInt() ?: 0

    val dailyTasksExcludingWatchVideo: List<WelfareTask>
        get() {
            // Without a watch-video card the whole visible list is returned.
            val watchVideoTaskId = watchVideoMembershipTask?.id ?: return visibleTasks
            return visibleTasks.filter { task -> task.id != watchVideoTaskId }
        }

    val watchVideoLadder: TaskLadder?
        get() = watchVideoMembershipTask?.getEffectiveLadder()

    private val actionableTasks: List<WelfareTask>
        get() {
            // rewardedAd 开关直接控制 WatchAd 可见性。
            if (isRewardedAdAvailable) return tasks
            return tasks.filter { task -> task.taskType != TaskType.WatchAd }
        }

    // Register tasks are shown only to logged-out users.
    val visibleTasks: List<WelfareTask>
        get() {
            if (isLoggedIn) return actionableTasks.filter { it.taskType != TaskType.Register }
            return actionableTasks
        }

    // The first Card-display task with an effective ladder; taken from actionableTasks, so the ad
    // filter applies to it but the Register filter does not.
    val watchVideoMembershipTask: WelfareTask?
        get() = actionableTasks.firstOrNull { task -> task.display == TaskDisplay.Card && task.getEffectiveLadder() != null }
}
