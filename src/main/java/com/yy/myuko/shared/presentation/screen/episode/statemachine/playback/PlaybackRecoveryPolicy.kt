/*
 * Maps a playback failure and its RecoveryContext to one RecoveryDecision. Player failures become
 * playback errors directly. Resolve failures branch on the error type; the remaining case folds
 * several signals into one offline flag, then chooses among a foreground hold, a single retry, and
 * a source failure. In this file, nextLineCode, userPickedLine and the line-recovery switch are
 * read only in sourceFailure, where they decide lineBroken.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.shared.domain.playback.error.PlaybackError
import com.yy.myuko.shared.domain.playback.error.isOffline
import com.yy.myuko.shared.domain.playback.error.toFriendlyMessage
import com.yy.myuko.shared.domain.playback.model.PlaybackMembershipRequirement

/** 把解析线路的标量并入恢复上下文。 */
fun RecoveryContext.withResolveLineContext(line: ResolveLineContext): RecoveryContext = copy(
    nextLineCode = line.nextLineCode,
    codecLineSwitched = line.codecLineSwitched,
    resolveRetried = line.resolveRetried,
    networkOnline = line.networkOnline,
    userPickedLine = line.userPickedLine,
    resolveFailureLineRecovery = line.enabled,
)

/**
 * 解析链失败后的恢复决策：
 * - 要登录 → [RecoveryDecision.LoginRequired]；
 * - 要看广告、或兑换令牌过期 → 广告闸还没重试过时重走一次闸（[RecoveryDecision.AdGateRetry]），否则终态；
 * - 要会员 → [RecoveryDecision.Fail.VipRequired]；线路/剧集不可用 → [RecoveryDecision.Fail.Unavailable]；
 * - 断网：在后台时等回前台，否则是离线的源错误；
 * - 其余加载失败：在线且还没重试过时延迟重解析一次，否则为源错误；开着线路恢复、还有下一条线路且线路
 *   不是用户手选的，标成断线（lineBroken），由外层换线。
 *
 * 播放器侧的失败（本地 / 远端播放器报错）没有解析层面的恢复，直接是播放错误。
 */
fun decidePlaybackRecovery(failure: PlaybackFailure, context: RecoveryContext): RecoveryDecision = when (failure) {
    is PlaybackFailure.Resolve -> decideResolveRecovery(failure.error, context)
    is PlaybackFailure.LocalPlayer -> RecoveryDecision.Fail.Playback(failure.message)
    is PlaybackFailure.RemotePlayer -> RecoveryDecision.Fail.Playback(failure.message)
}

private fun decideResolveRecovery(error: PlaybackError, context: RecoveryContext): RecoveryDecision {
    val message = error.toFriendlyMessage()
    return when (error) {
        PlaybackError.LoginRequired -> RecoveryDecision.LoginRequired
        is PlaybackError.AdRequired ->
            if (!context.adGateRetried) RecoveryDecision.AdGateRetry else RecoveryDecision.Fail.AdRequired(message)
        is PlaybackError.Load.ExchangeTokenExpired ->
            if (!context.adGateRetried && !context.exchangeTokenRefreshed) {
                RecoveryDecision.AdGateRetry
            } else {
                sourceFailure(message, context, offline = false)
            }
        is PlaybackError.MembershipRequired -> RecoveryDecision.Fail.VipRequired(message, error.requirement)
        is PlaybackError.Quality.VipRequired ->
            RecoveryDecision.Fail.VipRequired(message, PlaybackMembershipRequirement.Unknown)
        is PlaybackError.Availability,
        is PlaybackError.Load.Unavailable -> RecoveryDecision.Fail.Unavailable(message)
        is PlaybackError.Config,
        is PlaybackError.History -> RecoveryDecision.Fail.Playback(message)
        else -> {
            // Any one signal makes the failure offline, including a context reporting no network
            // when the error itself is not a network error.
            val offline = error.isOffline ||
                (error is PlaybackError.Load.PlayersFailed && error.offline) ||
                (error is PlaybackError.Generic && error.error == GenericError.Network.DNS) ||
                !context.networkOnline
            // Branch order matters. Offline in the background holds; online on a first try
            // retries; everything else fails. For example, an offline error in the foreground with
            // resolveRetried false becomes Fail.Source with offline true, not a retry.
            when {
                offline && !context.appForeground -> RecoveryDecision.HoldUntilForeground
                !offline && !context.resolveRetried -> RecoveryDecision.ResolveRetry()
                else -> sourceFailure(message, context, offline)
            }
        }
    }
}

/**
 * An offline failure is never line-broken. A user-picked line, line recovery being off, or no next
 * line also keeps lineBroken false.
 */
private fun sourceFailure(message: String, context: RecoveryContext, offline: Boolean): RecoveryDecision.Fail.Source =
    RecoveryDecision.Fail.Source(
        message = message,
        lineBroken = !offline &&
            context.resolveFailureLineRecovery &&
            context.nextLineCode != null &&
            !context.userPickedLine,
        offline = offline,
    )
