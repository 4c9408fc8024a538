package com.yy.myuko.shared.presentation.screen.welfare

import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.membership.model.MembershipCatalog
import com.yy.myuko.shared.domain.membership.model.MembershipStatus
import com.yy.myuko.shared.domain.membership.model.MembershipTierFallbackLog
import com.yy.myuko.shared.domain.membership.model.resolveCurrentTierFallback
import com.yy.myuko.shared.domain.membership.model.toFallbackLevel
import com.yy.myuko.shared.domain.welfare.model.SignInCalendar
import com.yy.myuko.shared.domain.welfare.model.SignInMilestoneRewardDetail
import com.yy.myuko.shared.domain.welfare.model.VipCenterInfo
import com.yy.myuko.shared.domain.welfare.model.displayTiers
import com.yy.myuko.shared.domain.welfare.model.parseVipExpireTime
import com.yy.myuko.shared.presentation.ad.AdTaskOutcome
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.onEmpty
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Instant

/**
 * Business dates follow UTC+8 whatever the device zone, so 16:30 UTC is 00:30 the next day here.
 */
private val WelfareBusinessTimeZone = TimeZone.of("Asia/Shanghai")

/** 看广告失败的吐司文案：SDK 文案为空白时回退统一文案，否则原样输出。 */
fun watchAdFailedToastText(message: String): String {
    // Whitespace-only messages also fall back.
    if (message.isBlank()) return "暂无可看的视频，稍后再试"
    return message
}

fun welfareBusinessDateAt(instant: Instant): LocalDate =
    instant.toLocalDateTime(WelfareBusinessTimeZone).date

/** 含数字（有实质奖励信息）才视为奖励句，否则返回 null。 */
internal fun rewardSentenceOrNull(message: String): String? {
    // "签到成功" has no digit and returns null, while "+10 池币" is kept.
    if (!message.any { it.isDigit() }) return null
    return message
}

/**
 * 把会员中心信息折算成福利页的会员状态：是会员且能解析出当前档位回退时按回退档位（并上报），
 * 否则按当前等级 id 与到期时间。
 */
private fun toWelfareMembershipStatus(vipCenter: VipCenterInfo, catalog: MembershipCatalog?): MembershipStatus {
    val fallback = if (vipCenter.isVip) {
        resolveCurrentTierFallback(
            topLevelId = vipCenter.currentLevelId,
            tiers = vipCenter.displayTiers(),
            findLevel = { levelId -> catalog?.findById(levelId) },
        )
    } else {
        null
    }
    if (fallback != null) {
        MembershipTierFallbackLog.report(fallback, "welfare")
        val effectiveTier = fallback.tier
        return MembershipStatus(
            levelId = effectiveTier.levelId,
            expireTime = fallback.expireTime,
            level = catalog?.findById(effectiveTier.levelId)
                ?: effectiveTier.toFallbackLevel(catalog?.paidLevels()?.lastOrNull()),
        )
    }

    // A non-VIP gets a null level id, and with it a null expire time and level.
    val levelId = vipCenter.currentLevelId.takeIf { vipCenter.isVip }
    return MembershipStatus(
        levelId = levelId,
        expireTime = levelId?.let { vipCenter.expireTime.parseVipExpireTime() },
        level = levelId?.let { catalog?.findById(it) },
    )
}

fun Map<Int, Long>.withConfirmedMilestone(
    detail: SignInMilestoneRewardDetail?,
    expectedDay: Int,
): Map<Int, Long> {
    if (detail?.isMembership != true) return this
    // Missing or non-positive minutes leave the map unchanged.
    val exactMinutes = detail.reward.exactMinutes?.takeIf { it > 0L } ?: return this
    // A non-positive day falls back to expectedDay and replaces any entry for it. For day 0,
    // expectedDay 7 and 1440 minutes, this adds 7 to 1440.
    return this + ((detail.day.takeIf { it > 0 } ?: expectedDay) to exactMinutes)
}

/**
 * onEmpty runs only when the flow completes normally without emitting, so a failing flow skips
 * onNone.
 */
fun Flow<AdTaskOutcome>.withNoOutcomeFallback(
    onNone: suspend () -> Unit,
): Flow<AdTaskOutcome> = onEmpty { onNone() }

private fun canSubmitSignIn(state: WelfareState): Boolean =
    state.calendar != null &&
        !state.todaySigned &&
        !state.isSigningIn &&
        !state.isCalendarLoading &&
        !state.isCalendarLoadFailed &&
        !state.isSignInFromCache

private fun hasPageSignInDoubleContext(state: WelfareState): Boolean =
    state.isLoggedIn && state.todaySigned

private fun hasSignInDoubleContext(state: WelfareState): Boolean =
    hasVisibleSignInContext(state) || hasPageSignInDoubleContext(state)

private fun hasVisibleSignInContext(state: WelfareState): Boolean =
    state.isSignInDialogVisible || state.isSignInResultVisible || state.isSignInDoubleDialogVisible

/**
 * 合并本地签到状态：已签到取两者之一，连续天数取较大值；今日池币与翻倍池币缺失时，
 * 仅在已签到且上一份日历也是已签到时沿用上一份的值。
 */
private fun mergeWithSignInState(
    calendar: SignInCalendar,
    previous: SignInCalendar?,
    locallySigned: Boolean,
    locallyContinuousDays: Int,
): SignInCalendar {
    val signed = locallySigned || calendar.todaySigned
    val continuousDays = maxOf(locallyContinuousDays, calendar.continuousSignDays)
    val todaySignCoin = if (signed) {
        calendar.todaySignCoin ?: previous?.takeIf { it.todaySigned }?.todaySignCoin
    } else {
        null
    }
    // Unlike todaySignCoin, the calendar's own doubleCoin is kept even when unsigned. Only the
    // fallback to previous needs both to be signed.
    val doubleCoin = calendar.doubleCoin ?: previous?.takeIf { signed && it.todaySigned }?.doubleCoin
    return calendar.copy(
        todaySigned = signed,
        continuousSignDays = continuousDays,
        todaySignCoin = todaySignCoin,
        doubleCoin = doubleCoin,
    )
}

/**
 * && binds tighter than ||, so a logged-out user reloads only on a task-list failure or a stale
 * cache.
 */
private fun needsReloadAfterNetworkRecovery(state: WelfareState): Boolean =
    state.isTaskListLoadFailed ||
        state.isLoggedIn && (state.walletInfo == null || state.isCalendarLoadFailed) ||
        state.isStaleFromCache

/** 日历缓存归属键：登录态按用户与会话代次区分；登录状态未知时无归属。 */
private fun signInCalendarOwnerKey(state: LoginState): String? = when (state) {
    is LoginState.LoggedIn -> "user:${state.userId ?: ""}:session:${state.sessionGeneration}"
    LoginState.LoggedOut -> "logged-out"
    LoginState.Unknown -> null
}

/** 签到提示归属键：只对有非空白用户 id 的登录用户生成。 */
private fun signInPromptOwnerKey(state: LoginState): String? =
    (state as? LoginState.LoggedIn)?.userId
        ?.takeIf { !it.isBlank() }
        ?.let { "user:$it" }

/**
 * Unknown gets its own "unknown" key here, whereas the calendar owner key is null for it.
 */
private fun welfareSessionKey(state: LoginState): String = when (state) {
    is LoginState.LoggedIn -> "logged-in:${state.userId ?: ""}:session:${state.sessionGeneration}"
    LoginState.LoggedOut -> "logged-out"
    LoginState.Unknown -> "unknown"
}
