/*
 * Draws the welfare page from a single WelfareState and keeps no state of its own. Each tap
 * becomes a WelfareAction that passes the act gate before it reaches onAction. A loading state
 * with no tasks shows only a spinner. Otherwise a lazy list holds the balance card, the sign-in or
 * login card, the task header and the task rows. The sign-in card derives its cells, header and
 * entry through a chain of helper functions. Dialogs are drawn from flags in state, and only while
 * the tab is active.
 */
package com.yy.myuko.shared.presentation.screen.welfare

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.domain.welfare.model.SignInDoubleStatus
import com.yy.myuko.shared.domain.welfare.model.TaskType
import com.yy.myuko.shared.domain.welfare.model.WelfareTask
import com.yy.myuko.shared.presentation.component.exchange.ExchangeBottomSheet
import com.yy.myuko.shared.presentation.screen.welfare.component.SignInDoubleDialogContent
import com.yy.myuko.shared.presentation.screen.welfare.component.SignInMakeupDialogContent
import com.yy.myuko.shared.presentation.screen.welfare.component.SignInRewardDialogContent
import com.yy.myuko.shared.presentation.widget.AppDialog
import com.yy.myuko.shared.presentation.widget.PageLoadingIndicator
import com.yy.myuko.shared.presentation.widget.SingleText
import com.yy.myuko.shared.presentation.widget.SmallButton
import com.yy.myuko.shared.presentation.widget.UniversalButton

/**
 * The welfare page: coin balance with its detail and exchange entries, the daily sign-in card,
 * the task list, and the sign-in dialogs. Every tap goes out through [onAction]; [onSignIn] opens
 * the login for logged-out users, [onTask] the task tab and [onWelfareHub] the welfare hub.
 */
@Composable
fun WelfareContent(
    uiState: WelfareState,
    onAction: (WelfareAction) -> Unit,
    onSignIn: () -> Unit,
    onTask: () -> Unit = {},
    onWelfareHub: () -> Unit = {},
    bottomInset: Dp = 0.dp,
    interactionEnabled: Boolean = true,
    currentTabActive: Boolean = true,
    onFirstContentRendered: (allTasksDrawn: Boolean) -> Unit = {},
) {
    // Taps count while the page is the shown one: a standalone entry or the active main tab.
    val act: (WelfareAction) -> Unit = { action -> if (interactionEnabled || currentTabActive) onAction(action) }
    Box(Modifier.fillMaxSize().background(MyukoTheme.colorScheme.bgColorPage)) {
        // The spinner needs both loading and an empty task list, so a refresh over tasks already
        // loaded keeps the list on screen.
        if (uiState.isLoading && uiState.tasks.isEmpty()) {
            PageLoadingIndicator(Modifier.fillMaxSize())
            // return@Box leaves only the Box content, so the dialogs below the Box still compose
            // during this loading state.
            return@Box
        }
        // The spinner check reads tasks but the list draws visibleTasks, so when every task is
        // hidden the page shows an empty list rather than the spinner.
        val tasks = uiState.visibleTasks
        // Reruns whenever the loading flag or the visible task count changes and reports true each
        // time loading is false, so the callback can fire more than once per page.
        LaunchedEffect(uiState.isLoading, tasks.size) {
            if (!uiState.isLoading) onFirstContentRendered(true)
        }
        // bottomInset is added to the usual 16dp, for example 56dp gives 72dp, so the last task
        // row can scroll clear of whatever overlaps the page bottom.
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 12.dp, bottom = bottomInset + 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Stable string keys keep each fixed item's state in place as task rows come and go
            // around them.
            item(key = "balance") { WelfareBalanceCard(uiState, act, onWelfareHub) }
            item(key = "signin") {
                if (uiState.isLoggedIn) {
                    WelfareSignInCard(uiState, act)
                } else {
                    // onSignIn is called directly, so this tap does not pass through the act gate.
                    WelfareLoginCard(onSignIn)
                }
            }
            item(key = "tasks-title") {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    SingleText(
                        "每日任务",
                        Modifier.weight(1f),
                        color = MyukoTheme.colorScheme.textAndIconColorPrimary,
                        fontWeight = FontWeight.Medium,
                    )
                    // The retry link shows only after a failed task list load and sends Refresh
                    // through the gate.
                    if (uiState.isTaskListLoadFailed) {
                        SingleText(
                            "加载失败，点击重试",
                            Modifier.clickable { act(WelfareAction.Refresh) },
                            color = MyukoTheme.colorScheme.brandColor,
                        )
                    }
                }
            }
            items(tasks, key = { it.id }) { task ->
                WelfareTaskRow(task, uiState, act, onTask)
            }
        }
    }
    // While the tab is inactive the dialog flags stay in state but nothing is drawn, so an open
    // dialog shows again when the tab becomes active.
    if (currentTabActive) {
        WelfareSignInDialogs(uiState, act)
    }
}

/**
 * Coin balance with the detail link and the exchange, mall and hub buttons; the hub button calls
 * onWelfareHub directly, outside the act gate.
 */
@Composable
private fun WelfareBalanceCard(uiState: WelfareState, onAction: (WelfareAction) -> Unit, onWelfareHub: () -> Unit) {
    Column(
        Modifier.fillMaxWidth()
            .background(MyukoTheme.colorScheme.bgColorContainer, RoundedCornerShape(12.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SingleText("我的金币", Modifier.weight(1f), color = MyukoTheme.colorScheme.textAndIconColorSecondary)
            SingleText(
                "金币明细",
                Modifier.clickable { onAction(WelfareAction.NavigateToGoldCoinDetail) },
                color = MyukoTheme.colorScheme.textAndIconColorSecondary,
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only the first candidate's text and font size are used; the balance is passed on as
            // is, null included.
            val candidate = coinBalanceCandidates(uiState.coinBalance).first()
            SingleText(
                candidate.text,
                Modifier.weight(1f),
                color = MyukoTheme.colorScheme.textAndIconColorPrimary,
                fontSize = candidate.fontSizeSp.sp,
                fontWeight = FontWeight.Bold,
            )
            SmallButton(onClick = { onAction(WelfareAction.ShowExchangeSheet()) }, text = "兑换会员")
            Spacer(Modifier.padding(start = 8.dp))
            SmallButton(onClick = { onAction(WelfareAction.OpenMall) }, text = "商城")
            Spacer(Modifier.padding(start = 8.dp))
            SmallButton(onClick = onWelfareHub, text = "福利中心")
        }
    }
}

@Composable
private fun WelfareLoginCard(onSignIn: () -> Unit) {
    Row(
        Modifier.fillMaxWidth()
            .background(MyukoTheme.colorScheme.bgColorContainer, RoundedCornerShape(12.dp))
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SingleText("登录后签到领金币", Modifier.weight(1f), color = MyukoTheme.colorScheme.textAndIconColorPrimary)
        SmallButton(onClick = onSignIn, text = "去登录")
    }
}

/**
 * The cells come from the inputs resolved below, while the header and the button read todaySigned
 * and continuousSignDays straight from state.
 */
@Composable
private fun WelfareSignInCard(uiState: WelfareState, onAction: (WelfareAction) -> Unit) {
    val milestones = uiState.signInMilestonesByDay
    // liveProgress is false while today's sign-in awaits confirmation; the returned calendar,
    // claimed flag and streak are what the cells are built from.
    val inputs = resolveSignInCardInputs(
        liveProgress = !uiState.isSignInTodayPendingConfirm,
        calendar = uiState.displaySignInCalendar,
        claimedToday = uiState.todaySigned,
        signedDay = uiState.continuousSignDays,
    )
    // The base cells are enriched with milestones, the selected day and the double offer, which
    // counts as available only when the status is Granted; the pending-confirm mark is applied
    // last.
    val cells = enrichSignInCellsWithV2(
        cells = buildSignInCells(inputs.calendar, inputs.todaySigned, inputs.continuousSignDays, milestonesByDay = milestones),
        calendar = inputs.calendar,
        milestonesByDay = milestones,
        claimedToday = inputs.todaySigned,
        doubleAvailable = uiState.signInDoubleStatus == SignInDoubleStatus.Granted,
        selectedDay = uiState.selectedSignInDay,
    ).markTodayPendingConfirm(uiState.isSignInTodayPendingConfirm)
    // headerEnded is always false on this page, and a null double status is passed as Unavailable.
    val header = resolveDailySignInHeaderUi(
        headerClaimed = uiState.todaySigned,
        headerEnded = false,
        signedDays = uiState.continuousSignDays,
        doubleStatus = uiState.signInDoubleStatus ?: SignInDoubleStatus.Unavailable,
        milestonesByDay = milestones,
        headerDoubled = uiState.signInDoubleStatus == SignInDoubleStatus.Granted,
        remainDays = uiState.calendar?.nextMilestoneRemainDays,
    )
    // A non-null entry, chosen from login, pending, failure and calendar presence, replaces the
    // sign-in button with a text link.
    val entry = resolveSignInCardEntry(
        active = uiState.isLoggedIn,
        loading = uiState.isSignInStatusPending,
        loadFailed = uiState.isCalendarLoadFailed,
        hasCalendar = uiState.calendar != null,
    )
    Column(
        Modifier.fillMaxWidth()
            .background(MyukoTheme.colorScheme.bgColorContainer, RoundedCornerShape(12.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SingleText(
                header.title,
                Modifier.weight(1f),
                color = MyukoTheme.colorScheme.textAndIconColorPrimary,
                fontWeight = FontWeight.Medium,
            )
            SingleText(header.statusText, color = MyukoTheme.colorScheme.textAndIconColorSecondary)
        }
        SignInCellRow(cells, onAction)
        if (entry != null) {
            SingleText(
                entry.text,
                Modifier.fillMaxWidth().clickable(enabled = entry.enabled) { entry.action?.let(onAction) },
                color = MyukoTheme.colorScheme.brandColor,
            )
        } else {
            // With an empty reward text the label would end in a space, which trim removes.
            val reward = resolveSignInButtonRewardText(uiState.calendar, uiState.todaySigned)
            // Once today is signed, the same button opens the double-reward dialog instead of
            // signing in again. While a sign-in is in flight it is disabled and shows a spinner,
            // so repeated taps send nothing.
            UniversalButton(
                onClick = {
                    if (uiState.todaySigned) onAction(WelfareAction.ShowSignInDoubleDialogFromTaskRow)
                    else onAction(WelfareAction.SignInFromPage)
                },
                modifier = Modifier.fillMaxWidth(),
                text = if (uiState.todaySigned) "今日已签到 $reward".trim() else "立即签到 $reward".trim(),
                enabled = !uiState.isSigningIn,
                isLoading = uiState.isSigningIn,
            )
        }
    }
}

/**
 * Each cell gets weight(1f), so all cells share the row width equally after the 4dp gaps.
 */
@Composable
private fun SignInCellRow(cells: List<SignInCellUi>, onAction: (WelfareAction) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // clickable comes before padding, so the padded area of the cell is tappable too; the
        // action carries the cell's absoluteDay.
        cells.forEach { cell ->
            Column(
                Modifier.weight(1f)
                    .background(
                        if (cell.isToday) MyukoTheme.colorScheme.bgColorSecondaryContainer else MyukoTheme.colorScheme.bgColorSecondaryPage,
                        RoundedCornerShape(8.dp),
                    )
                    .clickable { onAction(WelfareAction.SelectSignInCellFromPage(cell.absoluteDay)) }
                    .padding(vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                SingleText(
                    cell.valueText,
                    color = if (cell.isDone) MyukoTheme.colorScheme.textAndIconColorDisabled else MyukoTheme.colorScheme.brandColor,
                    fontSize = 12.sp,
                )
                Spacer(Modifier.height(4.dp))
                SingleText(cell.label, color = MyukoTheme.colorScheme.textAndIconColorSecondary, fontSize = 11.sp)
            }
        }
    }
}

@Composable
private fun WelfareTaskRow(
    task: WelfareTask,
    uiState: WelfareState,
    onAction: (WelfareAction) -> Unit,
    onTask: () -> Unit,
) {
    // A sign-in task counts as done as soon as state says today is signed, even before the task
    // itself reports completion.
    val done = task.isCompleted || (task.taskType == TaskType.SignIn && uiState.todaySigned)
    Row(
        Modifier.fillMaxWidth()
            .background(MyukoTheme.colorScheme.bgColorContainer, RoundedCornerShape(12.dp))
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            SingleText(task.name, color = MyukoTheme.colorScheme.textAndIconColorPrimary, fontWeight = FontWeight.Medium)
            // The reward line joins the reward text and the description with two spaces and drops
            // blank parts; a blank reward leaves only the description.
            val rewardText = ladderStepRewardText(
                com.yy.myuko.shared.domain.welfare.model.TaskReward(task.rewardType, task.rewardAmount),
            )
            SingleText(
                listOf(rewardText, task.description).filter { it.isNotBlank() }.joinToString("  "),
                color = MyukoTheme.colorScheme.textAndIconColorSecondary,
                fontSize = 12.sp,
            )
        }
        // The button is disabled when the task is done, on every row while an ad is loading, and
        // on watch-ad rows while the task reward is withheld.
        SmallButton(
            onClick = {
                when (task.taskType) {
                    // Sign-in and register tasks open their own flows; every other type goes out
                    // as CompleteTask with the whole task.
                    TaskType.SignIn -> onAction(WelfareAction.ShowSignInDialog)
                    TaskType.Register -> onAction(WelfareAction.NavigateToRegister)
                    else -> onAction(WelfareAction.CompleteTask(task))
                }
            },
            text = if (done) "已完成" else "去完成",
            enabled = !done && !uiState.isAdLoading && !(task.taskType == TaskType.WatchAd && uiState.isTaskRewardWithheld),
        )
    }
}

@Composable
private fun WelfareSignInDialogs(uiState: WelfareState, onAction: (WelfareAction) -> Unit) {
    // Confirm closes the dialog once today is signed and signs in otherwise. Before signing it
    // also needs the calendar loaded, and it is off while a sign-in is in flight.
    AppDialog(
        visible = uiState.isSignInDialogVisible,
        title = "每日签到",
        confirmText = if (uiState.todaySigned) "知道了" else "签到",
        confirmEnabled = !uiState.isSigningIn && (uiState.todaySigned || uiState.calendar != null),
        onConfirm = {
            if (uiState.todaySigned) onAction(WelfareAction.DismissSignInDialog) else onAction(WelfareAction.SignIn)
        },
        onDismiss = { onAction(WelfareAction.DismissSignInDialog) },
        dismissText = "关闭",
    ) {
        SingleText(
            "已连续签到 ${uiState.continuousSignDays} 天",
            color = MyukoTheme.colorScheme.textAndIconColorSecondary,
        )
    }
    // These dialogs are composed only while their flags are set; each dismiss path sends an
    // action, so closing is decided by state.
    if (uiState.isSignInResultVisible) {
        WelfareDialogHost(onDismiss = { onAction(WelfareAction.DismissSignInResult) }) {
            // Without a calendar totalRewardDays is 0, which makes the content drop the total.
            // isAdLoading is the same flag that disables the task rows.
            SignInRewardDialogContent(
                currentClaimedDays = uiState.continuousSignDays,
                totalRewardDays = uiState.calendar?.days?.size ?: 0,
                doubleStatus = uiState.signInDoubleStatus ?: SignInDoubleStatus.Unavailable,
                isClaimingDouble = uiState.isAdLoading,
                onDoubleClaim = { onAction(WelfareAction.WatchSignInDoubleAd) },
                onDismiss = { onAction(WelfareAction.DismissSignInResult) },
            )
        }
    }
    if (uiState.isSignInDoubleDialogVisible) {
        WelfareDialogHost(onDismiss = { onAction(WelfareAction.DismissSignInDoubleDialog) }) {
            SignInDoubleDialogContent(
                currentClaimedDays = uiState.continuousSignDays,
                doubleStatus = uiState.signInDoubleStatus ?: SignInDoubleStatus.Unavailable,
                isClaimingDouble = uiState.isAdLoading,
                onDoubleClaim = { onAction(WelfareAction.WatchSignInDoubleAd) },
                onDismiss = { onAction(WelfareAction.DismissSignInDoubleDialog) },
            )
        }
    }
    // pendingMakeupDays is 1 when a target day is selected and 0 otherwise, and 0 leaves the claim
    // button disabled.
    if (uiState.isSignInMakeupDialogVisible) {
        WelfareDialogHost(onDismiss = { onAction(WelfareAction.DismissSignInMakeupDialog) }) {
            SignInMakeupDialogContent(
                pendingMakeupDays = if (uiState.selectedMakeupTargetDay != null) 1 else 0,
                isClaiming = uiState.isSignInMakeupLoading,
                onClaim = { onAction(WelfareAction.WatchSignInMakeupAd) },
                onDismiss = { onAction(WelfareAction.DismissSignInMakeupDialog) },
            )
        }
    }
}

/**
 * visible is always true here; whether the dialog shows depends only on the caller composing it.
 */
@Composable
private fun WelfareDialogHost(onDismiss: () -> Unit, content: @Composable () -> Unit) {
    com.yy.myuko.core.ui.foundation.widgets.AnimatedDialog(visible = true, onDismissRequest = onDismiss) {
        Box(
            Modifier.background(MyukoTheme.colorScheme.bgColorContainer, RoundedCornerShape(12.dp)).padding(20.dp),
        ) {
            content()
        }
    }
}

/** The coin-to-membership exchange sheet of the welfare page, fed from the page's own plans. */
@Composable
fun WelfareExchangeSheet(
    uiState: WelfareState,
    onAction: (WelfareAction) -> Unit,
    visible: Boolean,
) {
    // An empty group list is passed as null and a null balance as 0; a coin exchange triggers
    // RefreshAfterExchange.
    ExchangeBottomSheet(
        visible = visible,
        preferredLevelId = uiState.exchangePreferredLevelId,
        groups = uiState.exchangeGroups.takeIf { it.isNotEmpty() },
        coinBalance = uiState.coinBalance ?: 0L,
        activeLevelId = uiState.membershipStatus.levelId,
        onDismiss = { onAction(WelfareAction.DismissExchangeSheet) },
        onAfterCoinExchange = { onAction(WelfareAction.RefreshAfterExchange) },
    )
}
