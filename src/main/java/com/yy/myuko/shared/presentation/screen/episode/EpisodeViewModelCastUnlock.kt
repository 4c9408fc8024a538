package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.core.system.launchInBackground
import com.yy.myuko.shared.domain.cast.CastSessionNotice
import com.yy.myuko.shared.domain.cast.CastSessionSnapshot
import com.yy.myuko.shared.domain.welfare.model.AdTaskCode
import com.yy.myuko.shared.presentation.ad.AdTaskOutcome
import com.yy.myuko.shared.presentation.ad.AdTaskRewardRunner
import kotlinx.coroutines.Dispatchers

/** The cast time ran out while the session reconnected: the notice the page asks to unlock with; null otherwise. */
fun castReconnectUnlockNoticeOrNull(snapshot: CastSessionSnapshot): CastSessionNotice.EntitlementRequired? =
    snapshot.notice as? CastSessionNotice.EntitlementRequired

/** Watching an ad unlocks cast time only when the server offers it and an ad can be shown. */
fun castReconnectUnlockCanWatchAd(requirement: CastSessionNotice.EntitlementRequired, isAdAvailable: Boolean): Boolean =
    requirement.entitlement.watchAdAvailable && isAdAvailable

/** True when a rewarded ad can be shown on this device. */
fun EpisodeViewModel.isCastRewardedAdAvailable(): Boolean =
    getKoin().getOrNull<AdTaskRewardRunner>()?.isRewardedAdAvailable() == true

/** The user leaves the cast time notice: the session stops asking. */
fun EpisodeViewModel.dismissCastReconnectUnlock() {
    castPlaybackSession.dismissEntitlement()
}

/** Unlock through membership: the notice gives way to the membership exchange. */
fun EpisodeViewModel.unlockCastReconnectWithVip() {
    castPlaybackSession.dismissEntitlement()
    poseEffect(EpisodeEffect.ShowVipExchange(preferredLevelId = null))
}

/** Unlock by watching the cast ad: once the reward is granted the session asks for the cast time again. */
fun EpisodeViewModel.watchCastReconnectAd() {
    val runner = getKoin().getOrNull<AdTaskRewardRunner>() ?: return
    val notice = castReconnectUnlockNoticeOrNull(castPlaybackSession.snapshot.value)
    val taskCode = AdTaskCode.fromCode(notice?.entitlement?.adTaskCode) ?: AdTaskCode.WatchAdCasting
    launchInBackground(Dispatchers.Main.immediate) {
        runner.run(taskCode, withLoadingToast = true).collect { outcome ->
            when (outcome) {
                is AdTaskOutcome.Granted -> castPlaybackSession.retryPendingEntitlementRequest().onLeft { error ->
                    logger.w { "event=cast_reconnect_unlock_retry_failed error=$error" }
                }
                is AdTaskOutcome.Failed -> showToast(outcome.message)
                is AdTaskOutcome.Pending -> outcome.message?.let(::showToast)
                is AdTaskOutcome.TimedOut -> outcome.message?.let(::showToast)
                is AdTaskOutcome.Watched, AdTaskOutcome.GuestWatched, AdTaskOutcome.Abandoned -> Unit
            }
        }
    }
}
