package com.yy.myuko.shared.domain.welfare

/** 签到头部的状态分支。 */
enum class SignInHeaderKind { NotLoggedIn, SignedNotDoubled, SignedDoubledMakeup, HasNextMilestone, PlainStreak }

/**
 * 签到头部状态派生。
 *
 * 分支顺序：
 * 1) `loggedIn=false` → NotLoggedIn；
 * 2) `signedToday && doubleAvailable` → SignedNotDoubled；
 * 3) `signedToday && makeupAvailable` → SignedDoubledMakeup（副标题带 N 即将断签）；
 * 4) `nextMilestoneDays != null && nextMilestoneDays > 0` → HasNextMilestone；
 * 5) 兜底 → PlainStreak。
 *
 * Branch order matters. Signed today with both double and makeup available, the double branch
 * wins. A null, zero or negative nextMilestoneDays falls through to the plain streak.
 */
fun resolveSignInHeader(
    loggedIn: Boolean,
    signedToday: Boolean,
    doubleAvailable: Boolean,
    makeupAvailable: Boolean,
    streakDays: Int,
    nextMilestoneDays: Int?,
): SignInHeaderUi {
    if (!loggedIn) {
        return SignInHeaderUi(SignInHeaderKind.NotLoggedIn, "登录后可签到", "连续签到领取金币、礼包与惊喜奖励")
    }
    if (signedToday && doubleAvailable) {
        return SignInHeaderUi(SignInHeaderKind.SignedNotDoubled, "每日签到", "今日已签到，可观看视频金币翻倍领取")
    }
    // makeupAvailable only counts when signed today.
    if (signedToday && makeupAvailable) {
        return SignInHeaderUi(
            SignInHeaderKind.SignedDoubledMakeup,
            "每日签到",
            "已连签 $streakDays 天，即将断签，可观看视频完成补签",
            listOf(streakDays),
        )
    }
    if (nextMilestoneDays != null && nextMilestoneDays > 0) {
        return SignInHeaderUi(
            SignInHeaderKind.HasNextMilestone,
            "每日签到",
            "已连签 $streakDays 天，距离下个奖励还差 $nextMilestoneDays 天",
            listOf(streakDays, nextMilestoneDays),
        )
    }
    return SignInHeaderUi(SignInHeaderKind.PlainStreak, "每日签到", "已连续签到 $streakDays 天", listOf(streakDays))
}
