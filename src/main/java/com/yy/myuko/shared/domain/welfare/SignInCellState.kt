/*
 * Maps a sign-in row's flags to a cell state, decides which states can be tapped, picks the
 * default selected cell, and tests for the cell just before today.
 */
package com.yy.myuko.shared.domain.welfare

/** 签到格的状态：补签、今日（未签 / 已签可翻倍 / 已签）、已签、未来（普通 / 里程碑）。 */
enum class SignInCellState { Makeup, TodayUnsigned, TodaySignedNotDoubled, TodaySigned, Signed, FutureNormal, FutureMilestone }

/**
 * 由一行的标志得出格子状态。[doubleFlag] 只对今日行有意义：今日已签且还可翻倍；
 * [notSignedOther] 为既非今日也非补签的未签行。补签优先，其次今日，再次已签。
 */
fun classifySignInCell(
    isMakeup: Boolean,
    isToday: Boolean,
    signed: Boolean,
    doubleFlag: Boolean,
    notSignedOther: Boolean,
    isMilestone: Boolean,
): SignInCellState = when {
    // A makeup row only counts while unsigned. Once signed, it falls through to the today or
    // signed branches.
    isMakeup && !signed -> SignInCellState.Makeup
    isToday && !signed -> SignInCellState.TodayUnsigned
    isToday -> if (doubleFlag) SignInCellState.TodaySignedNotDoubled else SignInCellState.TodaySigned
    signed -> SignInCellState.Signed
    // An unsigned row becomes a milestone only when notSignedOther is set. Any other remaining row
    // is FutureNormal.
    notSignedOther && isMilestone -> SignInCellState.FutureMilestone
    else -> SignInCellState.FutureNormal
}

/** 可点的格子：补签、今日未签、今日可翻倍。 */
fun signInCellClickable(state: SignInCellState): Boolean =
    state == SignInCellState.Makeup || state == SignInCellState.TodayUnsigned || state == SignInCellState.TodaySignedNotDoubled

/** 默认选中：第一个可点的格子，否则今日格，都没有为 -1。 */
fun defaultSelectedSignInIndex(states: List<SignInCellState>): Int =
    states.indexOfFirst(::signInCellClickable).takeIf { it >= 0 }
        ?: states.indexOfFirst { it == SignInCellState.TodaySigned }

/** [index] 是否为今日格的前一格（昨日）。 */
fun isYesterdayCellIndex(todayIndex: Int, index: Int): Boolean = todayIndex >= 1 && index == todayIndex - 1
