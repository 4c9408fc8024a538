/*
 * Tests welfare-page helpers with hand-built domain values and no network or UI: reward overlays
 * from task and sign-in results, the cross-day template built from a saved calendar, and
 * WelfareState's derived task list and makeup selection. A task factory and one nine-day calendar
 * fixture feed the cases.
 */
package com.yy.myuko.shared.presentation.screen.welfare

import com.yy.myuko.shared.domain.welfare.model.SignInCalendar
import com.yy.myuko.shared.domain.welfare.model.SignInDayInfo
import com.yy.myuko.shared.domain.welfare.model.SignInMilestoneRewardDetail
import com.yy.myuko.shared.domain.welfare.model.TaskReward
import com.yy.myuko.shared.domain.welfare.model.TaskRewardType
import com.yy.myuko.shared.domain.welfare.model.TaskType
import com.yy.myuko.shared.domain.welfare.model.WelfareTask
import kotlinx.datetime.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The welfare page's own rules: reward overlays, the cross-day sign-in template and the visible tasks. */
class WelfareRulesUiTest {
    /**
     * Only id and type vary; every other field is fixed, with a 5-coin reward, so the visibility
     * checks below depend on the task type alone.
     */
    private fun task(id: String, type: TaskType) = WelfareTask(
        id = id, name = id, tag = "", taskType = type, rewardType = TaskRewardType.Coin, rewardAmount = 5f,
        dailyLimit = 1, totalLimit = 0, icon = "", description = "", extendConfig = "", sortOrder = 0,
        status = 0, completedCount = 0,
    )

    /**
     * Nine days at 10 coins each: days 1 to 3 signed, day 2 a makeup, and day 3 today and doubled,
     * which matches makeupTargetDay 2 and a streak of 3.
     */
    private val calendar = SignInCalendar(
        todaySigned = true,
        continuousSignDays = 3,
        signedDates = emptyList(),
        nextReward = 10,
        totalSignedThisMonth = 3,
        days = (1..9).map { SignInDayInfo(day = it, coins = 10, signed = it <= 3, isToday = it == 3, isMakeup = it == 2, doubled = it == 3) },
        todaySignCoin = 10,
        makeupTargetDay = 2,
        doubleCoin = 10,
    )

    @Test
    fun taskRewardOverlayShowsCoinsOrTheMembershipLine() {
        val coins = taskRewardOverlay("任务完成", TaskRewardType.Coin, 2.5, serverMessage = "任务完成")!!
        // Coins round half up; a stock server line adds nothing.
        assertEquals(3L, coins.coins)
        assertTrue(coins.subtitles.isEmpty())
        // Under one coin after rounding there is no overlay, nor for an unknown type.
        assertNull(taskRewardOverlay("任务完成", TaskRewardType.Coin, 0.4))
        assertNull(taskRewardOverlay("任务完成", TaskRewardType.Unknown, 5.0))
        // A VipHours reward yields no coin count but one line beginning with 会员, and a server
        // message that differs from the title becomes the only subtitle.
        val vip = taskRewardOverlay("任务完成", TaskRewardType.VipHours, 2.0, levelName = null, serverMessage = "多看多得")!!
        assertNull(vip.coins)
        assertTrue(vip.otherRewards.single(), vip.otherRewards.single().startsWith("会员 "))
        assertEquals(listOf("多看多得"), vip.subtitles)
    }

    @Test
    fun signInOverlaysKeepOnlyPositiveCoinsAndTheMilestoneLine() {
        // A milestone whose reward is 50 coins; signInRewardOverlay keeps the 10 signed coins as
        // the count and turns the milestone into the subtitle 另得 50金币.
        val milestone = SignInMilestoneRewardDetail(7, TaskReward(TaskRewardType.Coin, 50f), null, false, null, null)
        val signIn = signInRewardOverlay(10L, milestone)
        assertEquals(10L, signIn.coins)
        assertEquals(listOf("另得 50金币"), signIn.subtitles)
        // Zero double coins and a makeup with nulls still give an overlay, only with no coin
        // count.
        assertNull(signInDoubleRewardOverlay(0L).coins)
        assertNull(signInMakeupRewardOverlay(null, null).coins)
    }

    @Test
    fun crossDayTemplateClearsTodayAndCarriesOnlyYesterdaysStreak() {
        val today = LocalDate(2026, 12, 17)
        // Saved on 16 December with today the 17th carries the streak of 3; saved on the 15th, two
        // days back, carries 0.
        assertEquals(3, calendar.crossDayCarriedSignDays(savedOn = LocalDate(2026, 12, 16), today = today))
        assertEquals(0, calendar.crossDayCarriedSignDays(savedOn = LocalDate(2026, 12, 15), today = today))
        val template = calendar.asCrossDaySignInTemplate(continuousSignDays = 3)
        assertFalse(template.todaySigned)
        assertNull(template.todaySignCoin)
        assertNull(template.makeupTargetDay)
        // Cycle days wrap into 1..7 and lose today's, makeup and double marks.
        assertEquals((1..7).toList() + listOf(1, 2), template.days.map { it.day })
        assertTrue(template.days.none { it.isToday || it.isMakeup || it.doubled })
    }

    @Test
    fun visibleTasksHideRegisterWhenLoggedInAndAdsWhenUnavailable() {
        val tasks = listOf(task("sign", TaskType.SignIn), task("ad", TaskType.WatchAd), task("reg", TaskType.Register))
        val loggedIn = WelfareState(isLoggedIn = true, tasks = tasks, isRewardedAdAvailable = false)
        assertEquals(listOf("sign"), loggedIn.visibleTasks.map { it.id })
        val loggedOut = loggedIn.copy(isLoggedIn = false, isRewardedAdAvailable = true)
        assertEquals(listOf("sign", "ad", "reg"), loggedOut.visibleTasks.map { it.id })
    }

    @Test
    fun onlyYesterdaysMakeupCellIsAMakeupTarget() {
        // Day 2 is the calendar's makeupTargetDay, so selecting it gives 2; selecting day 1, or
        // being a guest, gives null.
        val state = WelfareState(isLoggedIn = true, calendar = calendar, selectedSignInDay = 2)
        assertEquals(2, state.selectedMakeupTargetDay)
        assertNull(state.copy(selectedSignInDay = 1).selectedMakeupTargetDay)
        assertNull(state.copy(isLoggedIn = false).selectedMakeupTargetDay)
    }
}
