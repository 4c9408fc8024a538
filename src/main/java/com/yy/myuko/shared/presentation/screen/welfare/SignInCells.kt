/*
 * Turns the sign-in calendar model into UI cells and related display values for the welfare
 * screen. buildSignInCells picks either a server layout, driven by the stored rows and currentDay,
 * or a preview layout computed from the streak count. Both switch to a window ending at today once
 * the streak outruns the stored days. enrichSignInCellsWithV2 can then rebuild the cells from rows
 * that carry server today flags, adding a classified state and a selection. The remaining
 * functions derive header, button, card-entry and text-segment values from the same calendar,
 * claimedToday and signed-day inputs, and no state is kept between calls.
 */
package com.yy.myuko.shared.presentation.screen.welfare

import com.yy.myuko.shared.domain.welfare.SignInCellState
import com.yy.myuko.shared.domain.welfare.classifySignInCell
import com.yy.myuko.shared.domain.welfare.defaultSelectedSignInIndex
import com.yy.myuko.shared.domain.welfare.resolveSignInHeader
import com.yy.myuko.shared.domain.welfare.signInCellClickable
import com.yy.myuko.shared.domain.welfare.model.LadderStepStatus
import com.yy.myuko.shared.domain.welfare.model.SignInCalendar
import com.yy.myuko.shared.domain.welfare.model.SignInDayInfo
import com.yy.myuko.shared.domain.welfare.model.SignInDoubleStatus
import com.yy.myuko.shared.domain.welfare.model.SignInLadderMode
import com.yy.myuko.shared.domain.welfare.model.SignInMilestone
import com.yy.myuko.shared.domain.welfare.model.TaskReward
import com.yy.myuko.shared.domain.welfare.model.TaskRewardType

/**
 * Builds the sign-in calendar cells. While the server calendar is absent/empty, or when [placeholder]
 * is set, a preview laid out from today is built; otherwise the server days are rendered according
 * to the calendar's ladder mode.
 */
fun buildSignInCells(
    calendar: SignInCalendar?,
    claimedToday: Boolean,
    signedDay: Int,
    extra: Int = 0,
    milestonesByDay: Map<Int, SignInMilestone> = emptyMap(),
    placeholder: Boolean = false
): List<SignInCellUi> =
    if (calendar != null && calendar.days.isNotEmpty() && !placeholder) {
        // Sustain calendars go through the sustain builder, and every other ladder mode is treated
        // as a repeating cycle.
        if (calendar.ladderMode == SignInLadderMode.Sustain) {
            buildServerSustainSignInCells(calendar, claimedToday, signedDay, milestonesByDay)
        } else {
            buildServerCycleSignInCells(calendar, claimedToday, signedDay, milestonesByDay)
        }
    } else {
        // Reached for a null or empty calendar, or when placeholder is forced, so a non-empty
        // server calendar can still be drawn as a preview.
        buildPlaceholderSignInCells(calendar, claimedToday, signedDay, milestonesByDay)
    }

/**
 * The sustain preview needs stored rows to read coins from, so a null or empty calendar always
 * gets the seven-day cycle preview.
 */
private fun buildPlaceholderSignInCells(
    calendar: SignInCalendar?,
    claimedToday: Boolean,
    signedDay: Int,
    milestonesByDay: Map<Int, SignInMilestone>,
): List<SignInCellUi> =
    if (calendar?.ladderMode == SignInLadderMode.Sustain && calendar.days.isNotEmpty()) {
        buildSustainSignInCells(calendar, claimedToday, signedDay, milestonesByDay)
    } else {
        buildCycleSignInCells(calendar, claimedToday, signedDay, milestonesByDay)
    }

/**
 * Builds seven cells starting at today. Day numbers wrap a seven-day cycle for the coin lookup,
 * while milestones are keyed by absolute day.
 */
private fun buildCycleSignInCells(
    calendar: SignInCalendar?,
    claimedToday: Boolean,
    signedDay: Int,
    milestonesByDay: Map<Int, SignInMilestone>,
): List<SignInCellUi> {
    val todayAbsoluteDay = signInTodayAbsoluteDay(claimedToday, signedDay)
    val dayMap = calendar?.days?.associateBy { it.day }
    return List(7) { index ->
        val absoluteDay = todayAbsoluteDay + index
        // Maps the absolute streak day onto 1..7; for example, absolute day 9 gives ((9 - 1) % 7)
        // + 1 = 2, so it takes the coins of stored day 2.
        val day = ((absoluteDay - 1) % 7) + 1
        val isToday = index == 0
        val custom = milestonesByDay[absoluteDay]
        // After today's claim, the server-reported coin wins over the table. A missing row leaves
        // coin null, which hasCoinReward reports and the reward draws as 0.
        val coin = claimedTodayCoin(calendar, isToday, claimedToday)
            ?: dayMap?.get(day)?.coins?.toFloat()
        // Only the first cell can be acted on, and every later cell is Locked.
        val status = when {
            isToday && claimedToday -> LadderStepStatus.Claimed
            isToday -> LadderStepStatus.Claimable
            else -> LadderStepStatus.Locked
        }
        SignInCellUi(
            absoluteDay = absoluteDay,
            reward = custom?.reward ?: TaskReward(TaskRewardType.Coin, amount = coin ?: 0f),
            isDone = isToday,
            isToday = isToday,
            status = status,
            isCustom = custom != null,
            hasCoinReward = custom != null || coin != null,
        )
    }
}

/**
 * Shows the stored rows while the streak fits within one cycle, and an overflow window ending at
 * today otherwise.
 */
private fun buildServerCycleSignInCells(
    calendar: SignInCalendar,
    claimedToday: Boolean,
    signedDay: Int,
    milestonesByDay: Map<Int, SignInMilestone>,
): List<SignInCellUi> {
    val todayAbsoluteDay = signInTodayAbsoluteDay(claimedToday, signedDay)
    // The cycle length is the largest stored day number, not the row count.
    val cycleDays = calendar.days.maxOfOrNull { it.day } ?: 0
    // A negative currentDay, a non-positive cycle length or a streak still inside the first cycle
    // keeps the rows as stored.
    if (calendar.currentDay < 0 || cycleDays <= 0 || todayAbsoluteDay <= cycleDays) {
        return buildServerCycleWindowCells(calendar, claimedToday, milestonesByDay)
    }
    // Overflow coins repeat the cycle; with a 7-day cycle, absolute day 10 reads stored day ((10 -
    // 1) % 7) + 1 = 3.
    val dayMap = calendar.days.associate { it.day to it.coins }
    return buildStreakOverflowSignInCells(
        calendar = calendar,
        claimedToday = claimedToday,
        previousSignedDay = signedDay,
        todayAbsoluteDay = todayAbsoluteDay,
        absoluteCount = calendar.days.size,
        milestonesByDay = milestonesByDay,
        rotateCoinAfterToday = false,
    ) { absoluteDay -> dayMap[((absoluteDay - 1) % cycleDays) + 1] }
}

/**
 * Renders the stored rows one to one. Here currentDay is read as a zero-based row index, so a
 * value outside the row range marks no cell as today.
 */
private fun buildServerCycleWindowCells(
    calendar: SignInCalendar,
    claimedToday: Boolean,
    milestonesByDay: Map<Int, SignInMilestone>,
): List<SignInCellUi> {
    return calendar.days.mapIndexed { index, day ->
        val isToday = index == calendar.currentDay
        val canClaimToday = isToday && !claimedToday
        // A milestone reward replaces coins only on rows the server flags as milestones.
        val custom = if (day.isMilestone) milestonesByDay[day.day] else null
        SignInCellUi(
            absoluteDay = day.day,
            reward = custom?.reward ?: TaskReward(
                type = TaskRewardType.Coin,
                amount = day.coins.toFloat(),
            ),
            isDone = canClaimToday,
            isToday = isToday,
            status = when {
                // An unclaimed today takes precedence over the server's signed flag.
                canClaimToday -> LadderStepStatus.Claimable
                day.signed -> LadderStepStatus.Claimed
                else -> LadderStepStatus.Locked
            },
            isCustom = custom != null,
        )
    }
}

/**
 * Server sustain ladder: the stored days are shown as-is, with today's cell found from `currentDay`.
 * Once the streak runs past the last stored day, the overflow window ending at today is shown instead.
 */
private fun buildServerSustainSignInCells(
    calendar: SignInCalendar,
    claimedToday: Boolean,
    signedDay: Int,
    milestonesByDay: Map<Int, SignInMilestone>,
): List<SignInCellUi> {
    // Overflow applies only when the server supplies a positive currentDay; otherwise the stored
    // rows are shown even if the streak is longer.
    val todayAbsoluteDay = signInTodayAbsoluteDay(claimedToday, signedDay)
    if (calendar.currentDay > 0) {
        // The rows are non-empty because buildSignInCells calls this only when days are present,
        // so maxOf has a row to read.
        val finalAbsoluteDay = calendar.days.maxOf { it.day }
        if (todayAbsoluteDay > finalAbsoluteDay) {
            return buildStreakOverflowSignInCells(
                calendar = calendar,
                claimedToday = claimedToday,
                previousSignedDay = signedDay,
                todayAbsoluteDay = todayAbsoluteDay,
                absoluteCount = calendar.days.size,
                milestonesByDay = milestonesByDay,
                rotateCoinAfterToday = false,
            ) { absoluteDay -> sustainCoinOfDay(calendar, absoluteDay) }
        }
    }
    // Here currentDay is a day number rather than an index. Today is the first row whose day is at
    // or past it, or the last row if all rows are earlier; rows 1, 3, 7 with currentDay 5 put
    // today on day 7.
    val pathAnchorDay = calendar.currentDay.takeIf { it > 0 }
    val sustainTodayIndex = pathAnchorDay?.let { today ->
        calendar.days.indexOfFirst { it.day >= today }.takeIf { it >= 0 } ?: calendar.days.lastIndex
    } ?: -1
    // The value -1 matches no index, so nothing is Claimable once today is claimed.
    val sustainClaimable = if (claimedToday) -1 else sustainTodayIndex
    // isDone needs a row whose day equals currentDay exactly, so in the example above no cell is
    // done even though day 7 is today.
    return calendar.days.mapIndexed { index, day ->
        val custom = milestonesByDay[day.day]
        SignInCellUi(
            absoluteDay = day.day,
            reward = custom?.reward
                ?: TaskReward(TaskRewardType.Coin, day.coins.toFloat()),
            isDone = !claimedToday && pathAnchorDay != null && day.day == pathAnchorDay,
            isToday = index == sustainTodayIndex,
            status = when {
                index == sustainClaimable -> LadderStepStatus.Claimable
                day.signed -> LadderStepStatus.Claimed
                else -> LadderStepStatus.Locked
            },
            isCustom = custom != null,
        )
    }
}

/**
 * Builds the preview sustain ladder from non-empty rows. Unlike the server version, it overflows
 * without needing currentDay, and it keeps the done marker on today after claiming.
 */
private fun buildSustainSignInCells(
    calendar: SignInCalendar,
    claimedToday: Boolean,
    signedDay: Int,
    milestonesByDay: Map<Int, SignInMilestone>,
): List<SignInCellUi> {
    val todayAbsoluteDay = signInTodayAbsoluteDay(claimedToday, signedDay)
    val finalAbsoluteDay = calendar.days.maxOf { it.day }
    if (todayAbsoluteDay > finalAbsoluteDay) {
        return buildStreakOverflowSignInCells(
            calendar = calendar,
            claimedToday = claimedToday,
            previousSignedDay = signedDay,
            todayAbsoluteDay = todayAbsoluteDay,
            absoluteCount = calendar.days.size,
            milestonesByDay = milestonesByDay,
            rotateCoinAfterToday = true,
        ) { absoluteDay -> sustainCoinOfDay(calendar, absoluteDay) }
    }
    // Falls back to the computed streak day when the server gives no positive currentDay.
    val anchorDay = calendar.currentDay.takeIf { it > 0 } ?: todayAbsoluteDay
    val sustainTodayIndex = calendar.days.indexOfFirst { it.day >= anchorDay }.takeIf { it >= 0 }
        ?: calendar.days.lastIndex
    val sustainClaimable = if (claimedToday) -1 else sustainTodayIndex
    return calendar.days.mapIndexed { index, day ->
        val custom = milestonesByDay[day.day]
        // This local today matches the computed streak day and drives coin and isDone, while the
        // cell's isToday follows the anchored row index.
        val isToday = day.day == todayAbsoluteDay
        SignInCellUi(
            absoluteDay = day.day,
            reward = custom?.reward ?: TaskReward(
                type = TaskRewardType.Coin,
                amount = claimedTodayCoin(calendar, isToday, claimedToday) ?: day.coins.toFloat(),
            ),
            isDone = isToday,
            isToday = index == sustainTodayIndex,
            status = when {
                index == sustainClaimable -> LadderStepStatus.Claimable
                // Rows at or before the local signed day count as claimed even when the server has
                // not flagged them.
                day.signed || day.day <= signedDay -> LadderStepStatus.Claimed
                else -> LadderStepStatus.Locked
            },
            isCustom = custom != null,
        )
    }
}

/** Coins the server returned for today's claim, once today has been claimed. */
private fun claimedTodayCoin(
    calendar: SignInCalendar?,
    isToday: Boolean,
    claimedToday: Boolean,
): Float? = if (isToday && claimedToday) calendar?.todaySignCoin?.toFloat() else null

/**
 * Lays out the streak window ending at today once the streak runs past the stored days;
 * [coinOf] supplies the coins of each absolute day.
 */
private fun buildStreakOverflowSignInCells(
    calendar: SignInCalendar,
    claimedToday: Boolean,
    previousSignedDay: Int,
    todayAbsoluteDay: Int,
    absoluteCount: Int,
    milestonesByDay: Map<Int, SignInMilestone>,
    rotateCoinAfterToday: Boolean,
    coinOf: (Int) -> Int?,
): List<SignInCellUi> =
    ((todayAbsoluteDay - absoluteCount.coerceAtLeast(1) + 1)..todayAbsoluteDay).map { absoluteDay ->
        val isToday = absoluteDay == todayAbsoluteDay
        // The window covers absoluteCount days ending at today, at least one; for example, today
        // 12 with 7 rows spans days 6..12. Milestones are matched by absolute day.
        val custom = milestonesByDay[absoluteDay]
        // Coin precedence matches the other builders: the claimed coin for today first, then
        // coinOf, else null, which is drawn as 0.
        val coin = claimedTodayCoin(calendar, isToday, claimedToday) ?: coinOf(absoluteDay)?.toFloat()
        // With rotateCoinAfterToday set, today stays done after claiming; otherwise only an
        // unclaimed today is done.
        SignInCellUi(
            absoluteDay = absoluteDay,
            reward = custom?.reward ?: TaskReward(
                type = TaskRewardType.Coin,
                amount = coin ?: 0f,
            ),
            isDone = isToday && (rotateCoinAfterToday || !claimedToday),
            isToday = isToday,
            status = when {
                isToday && !claimedToday -> LadderStepStatus.Claimable
                // Past days beyond previousSignedDay are Locked, and all others, including a
                // claimed today, are Claimed.
                !isToday && absoluteDay > previousSignedDay -> LadderStepStatus.Locked
                else -> LadderStepStatus.Claimed
            },
            isCustom = custom != null,
            hasCoinReward = custom != null || coin != null,
        )
    }

/** Coins of the latest stored day at or before [day]. */
private fun sustainCoinOfDay(calendar: SignInCalendar, day: Int): Int? =
    calendar.days.filter { it.day <= day }.maxByOrNull { it.day }?.coins

/** Absolute streak day of today: the signed day once claimed, otherwise the day after it. */
private fun signInTodayAbsoluteDay(claimedToday: Boolean, signedDay: Int): Int =
    if (claimedToday) signedDay.coerceAtLeast(1) else signedDay.coerceAtLeast(0) + 1

/**
 * A server day counts as signed when the server flags it, or when it is today and today's
 * sign-in is known to be done.
 */
private fun isServerSignInDaySigned(
    calendar: SignInCalendar,
    day: SignInDayInfo,
    claimedToday: Boolean,
): Boolean = day.signed || (day.isToday && (claimedToday || calendar.todaySigned))

/**
 * Feeds the shared classifier with flags derived from one server row. The doubled flag is raised
 * only on the today row, either from the row or from doubleAvailable. The fifth flag holds for
 * rows that are unsigned, not today and not makeup.
 */
private fun classifyServerSignInDay(
    calendar: SignInCalendar,
    day: SignInDayInfo,
    claimedToday: Boolean,
    doubleAvailable: Boolean,
): SignInCellState {
    val signed = isServerSignInDaySigned(calendar, day, claimedToday)
    return classifySignInCell(
        day.isMakeup,
        day.isToday,
        signed,
        day.isToday && (day.doubled || doubleAvailable),
        !signed && !day.isToday && !day.isMakeup,
        day.isMilestone,
    )
}

/**
 * Rebuilds the cells from the server calendar rows, with their sign-in state and selection, once the
 * calendar marks a row as today; otherwise [cells] are returned unchanged.
 */
fun enrichSignInCellsWithV2(
    cells: List<SignInCellUi>,
    calendar: SignInCalendar?,
    milestonesByDay: Map<Int, SignInMilestone>,
    claimedToday: Boolean,
    doubleAvailable: Boolean,
    selectedDay: Int?,
): List<SignInCellUi> {
    // Both checks return the caller's cells when no server row carries a today flag to anchor
    // state and selection on.
    if (calendar == null || calendar.days.isEmpty()) return cells
    if (calendar.days.none { it.isToday }) return cells
    // Each row is rebuilt from server flags alone; the incoming cells are replaced, not merged.
    val enriched = calendar.days.map { day ->
        val signed = isServerSignInDaySigned(calendar, day, claimedToday)
        val state = classifyServerSignInDay(calendar, day, claimedToday, doubleAvailable)
        // A milestone row uses its configured custom reward when one exists. Otherwise a signed
        // today shows the server's claimed coin, and other rows show their stored coins.
        SignInCellUi(
            absoluteDay = day.day,
            reward = if (day.isMilestone) milestonesByDay[day.day]?.reward
                ?: TaskReward(TaskRewardType.Coin, claimedTodayCoin(calendar, day.isToday, signed) ?: day.coins.toFloat()) else TaskReward(TaskRewardType.Coin, claimedTodayCoin(calendar, day.isToday, signed) ?: day.coins.toFloat()),
            isDone = day.isToday,
            isToday = day.isToday,
            status = when {
                // The signed check comes first, so a signed today row is Claimed rather than
                // Claimable.
                signed -> LadderStepStatus.Claimed
                day.isToday -> LadderStepStatus.Claimable
                else -> LadderStepStatus.Locked
            },
            isCustom = day.isMilestone,
            signInState = state,
            isMakeup = state == SignInCellState.Makeup,
        )
    }
    // signInState is always set above, so the FutureNormal fallback only satisfies the nullable
    // type.
    val states = enriched.map { it.signInState ?: SignInCellState.FutureNormal }
    val days = enriched.map { it.absoluteDay }
    // A negative result leaves every cell unselected.
    val selected = resolveSelectedSignInIndex(states, days, selectedDay)
    return if (selected < 0) enriched else enriched.mapIndexed { index, cell ->
        if (index == selected) cell.copy(isSelected = true) else cell
    }
}

/** Whole-number amounts render as integers; other amounts keep their decimals. */
internal fun formatSignInRewardAmount(amount: Float): String {
    // For example, 5.0f gives "5" and 2.5f gives "2.5".
    val whole = amount.toInt()
    return if (amount == whole.toFloat()) whole.toString() else amount.toString()
}

/** Finds a numeric token not embedded in a larger number (`1` inside `10`, or `1` inside `10.5`). */
private fun indexOfWholeNumber(text: String, number: String, start: Int): Int {
    var search = start
    // Stops once too few characters remain for a match, and each rejected hit resumes one
    // character later.
    while (search <= text.length - number.length) {
        val index = text.indexOf(number, search)
        if (index < 0) return -1
        val end = index + number.length
        // With text "10 days, 1 left" and number "1", the hit at 0 is rejected because '0'
        // follows, and the search goes on to the standalone 1 at index 9.
        val prefixDigit = index > 0 && text[index - 1].isDigit()
        val suffixDigit = end < text.length && text[end].isDigit()
        if (!prefixDigit && !suffixDigit) return index
        search = index + 1
    }
    return -1
}

/** Days left until the next milestone strictly after [signedDays], preferring a positive [remainDays]. */
private fun nextSignInMilestoneRemainDays(
    signedDays: Int,
    milestonesByDay: Map<Int, SignInMilestone>,
    remainDays: Int?,
): Int? =
    remainDays?.takeIf { it > 0 } ?: milestonesByDay.values
        .asSequence()
        .filter { it.day > signedDays }
        .minByOrNull { it.day }
        ?.let { milestone -> milestone.day - signedDays }

/** Header state for the daily sign-in section. */
fun resolveDailySignInHeaderUi(
    headerClaimed: Boolean,
    headerEnded: Boolean,
    signedDays: Int,
    doubleStatus: SignInDoubleStatus,
    milestonesByDay: Map<Int, SignInMilestone>,
    headerDoubled: Boolean,
    remainDays: Int?,
): DailySignInHeaderUi {
    // Negative counts are clamped to 0 before reaching both the header and the milestone distance.
    val normalizedSignedDays = signedDays.coerceAtLeast(0)
    // Remaining days come from the server when positive, else from the nearest later milestone; 5
    // signed days with milestones on days 3, 7 and 14 give 2.
    val header = resolveSignInHeader(
        headerClaimed,
        headerEnded,
        doubleStatus == SignInDoubleStatus.Claimable,
        headerDoubled,
        normalizedSignedDays,
        nextSignInMilestoneRemainDays(
            signedDays = normalizedSignedDays,
            milestonesByDay = milestonesByDay,
            remainDays = remainDays,
        ),
    )
    return DailySignInHeaderUi(header.status, header.title, header.emphasisNumbers)
}

/**
 * Returns the index of [selectedDay] when that cell is clickable, otherwise the default selection
 * for [states].
 */
fun resolveSelectedSignInIndex(
    states: List<SignInCellState>,
    days: List<Int>,
    selectedDay: Int?,
): Int {
    // An unknown or null day yields -1, and getOrNull(-1) is null, so the default selection is
    // used. With duplicate days, the first match wins.
    val selectedIndex = selectedDay?.let(days::indexOf) ?: -1
    return if (states.getOrNull(selectedIndex)?.let(::signInCellClickable) == true) {
        selectedIndex
    } else {
        defaultSelectedSignInIndex(states)
    }
}

/**
 * Main-button reward text: the next reward before claiming and today's coins after it; blank
 * without a calendar.
 */
fun resolveSignInButtonRewardText(
    calendar: SignInCalendar?,
    claimedToday: Boolean,
): String = if (claimedToday) {
    // Gives empty text when there is no calendar or no claimed coin.
    calendar?.todaySignCoin?.let { "+$it" }.orEmpty()
} else {
    calendar?.let { "+${it.nextReward}" }.orEmpty()
}

/** Loading or retry entry for the sign-in card, or null when neither applies. */
fun resolveSignInCardEntry(
    active: Boolean,
    loading: Boolean,
    loadFailed: Boolean,
    hasCalendar: Boolean,
): SignInCardEntryUi? {
    // Loading is checked first, so a loading card never shows the retry entry, and inactive cards
    // get no entry at all.
    if (active && loading) {
        // This entry is not clickable and carries no action.
        return SignInCardEntryUi("\u52a0\u8f7d\u4e2d\u2026", false, null)
    }
    if (active && (loadFailed || !hasCalendar)) {
        // This entry is clickable and dispatches RetryLoadSignIn, either after a failure or when
        // loading ended without a calendar.
        return SignInCardEntryUi("\u91cd\u8bd5", true, WelfareAction.RetryLoadSignIn)
    }
    return null
}

/** Without live progress the card shows the calendar with its sign-in progress cleared. */
fun resolveSignInCardInputs(
    liveProgress: Boolean,
    calendar: SignInCalendar?,
    claimedToday: Boolean,
    signedDay: Int,
): SignInCardInputs {
    if (liveProgress) {
        return SignInCardInputs(calendar, claimedToday, signedDay)
    }
    // Keeps the day layout and rewards while dropping every signed, makeup, doubled and claim
    // figure; a null calendar stays null.
    val clearedCalendar = calendar?.copy(
        todaySigned = false,
        continuousSignDays = 0,
        days = calendar.days.map { day -> day.copy(signed = false, isMakeup = false, doubled = false) },
        todaySignCoin = null,
        nextMilestoneRemainDays = null,
        doubleCoin = null,
    )
    // Claim state and signed day are reset too, so builders fed these inputs treat the streak as
    // not started.
    return SignInCardInputs(clearedCalendar, false, 0)
}

/**
 * Builds the streak header for the sign-in dialog with the same milestone-distance rule as the
 * daily header. The four flags are fixed in the daily header's order as claimed, not ended, no
 * claimable double and not doubled.
 */
fun resolveSignInDialogStreakUi(
    signedDays: Int,
    milestonesByDay: Map<Int, SignInMilestone>,
    remainDays: Int?,
): DailySignInHeaderUi {
    val normalizedSignedDays = signedDays.coerceAtLeast(0)
    val header = resolveSignInHeader(
        true,
        false,
        false,
        false,
        normalizedSignedDays,
        nextSignInMilestoneRemainDays(
            signedDays = normalizedSignedDays,
            milestonesByDay = milestonesByDay,
            remainDays = remainDays,
        ),
    )
    return DailySignInHeaderUi(header.status, header.title, header.emphasisNumbers)
}

/** State of the server row for [day], once the calendar marks a row as today. */
fun signInCellStateOfDay(
    calendar: SignInCalendar?,
    day: Int,
    claimedToday: Boolean,
    doubleAvailable: Boolean,
): SignInCellState? {
    // Returns null when there is no calendar, no row marked today, or no row for day; otherwise
    // the first row with that day is used.
    if (calendar == null || calendar.days.none { it.isToday }) return null
    val info = calendar.days.firstOrNull { it.day == day } ?: return null
    return classifyServerSignInDay(calendar, info, claimedToday, doubleAvailable)
}

/** Splits [text] into plain and emphasized segments, emphasizing each of [emphasisNumbers] found as a whole number. */
fun splitSignInStatusSegments(
    text: String,
    emphasisNumbers: List<Int>,
): List<SignInStatusSegment> = buildList {
    // start advances only past emphasized matches, so numbers are searched in list order, each
    // after the previous match. A number not found after that point stays plain.
    var start = 0
    for (number in emphasisNumbers) {
        val token = number.toString()
        // For example, "Signed 3 days, 4 to go" with [3, 4] yields "Signed ", 3, " days, ", 4 and
        // " to go", with the numbers emphasized; with [4, 3], the 3 comes before the 4 and stays
        // plain.
        val index = indexOfWholeNumber(text, token, start)
        if (index >= 0) {
            if (index > start) {
                add(SignInStatusSegment(text.substring(start, index), false))
            }
            add(SignInStatusSegment(token, true))
            start = index + token.length
        }
    }
    if (start < text.length) {
        add(SignInStatusSegment(text.substring(start), false))
    }
}

/** Today's cell, or a stand-in built from the calendar's reward when no cell is marked as today. */
fun List<SignInCellUi>.taskRowTodaySignInCell(
    calendar: SignInCalendar?,
    claimedToday: Boolean,
): SignInCellUi? {
    todaySignInCell()?.let { return it }
    val coins: Long? = when {
        calendar == null -> null
        !claimedToday -> calendar.nextReward.toLong()
        else -> calendar.todaySignCoin
    }
    return coins?.let {
        SignInCellUi(
            absoluteDay = 0,
            reward = TaskReward(TaskRewardType.Coin, it.toFloat()),
            isDone = true,
            isToday = true,
            status = if (claimedToday) LadderStepStatus.Claimed else LadderStepStatus.Claimable,
            isCustom = false,
        )
    }
}

/**
 * Returns the first cell flagged as today, or null when none is.
 */
fun List<SignInCellUi>.todaySignInCell(): SignInCellUi? = firstOrNull { it.isToday }
