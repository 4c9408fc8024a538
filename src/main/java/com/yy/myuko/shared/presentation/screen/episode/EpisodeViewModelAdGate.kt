package com.yy.myuko.shared.presentation.screen.episode

import arrow.core.Either
import com.yy.myuko.shared.domain.ad.AdError
import com.yy.myuko.shared.domain.ad.AdRequest
import com.yy.myuko.shared.domain.ad.AdSlot.PlayerInterstitial
import com.yy.myuko.shared.domain.ad.AdSuccess
import com.yy.myuko.shared.presentation.ad.PageAdGateOptions
import kotlin.coroutines.cancellation.CancellationException

/** The detail page's player interstitial, released before it shows once the page's wait runs out. */
internal suspend fun EpisodeViewModel.prefetchAdFreeForInterstitial(): Either<AdError, AdSuccess> =
    adOverlay.request(AdRequest(slot = PlayerInterstitial, preShowReleaseAfterMs = PageAdGateOptions.current.releaseAfterMs))

/**
 * The ad-free prompt after the interstitial: shows it on the episode page, resumes the player it held
 * meanwhile, and lets the ad gate of [videoId]'s load [loadEpoch] go on.
 */
internal suspend fun launchAdFreeIncentive(viewModel: EpisodeViewModel, videoId: String, loadEpoch: Int) {
    val result = try {
        viewModel.adFreeIncentiveOverlay.show(page = "episode")
    } catch (e: CancellationException) {
        viewModel.incentivePromptHold.onPromptCancelled()
        throw e
    }
    viewModel.logger.i { "AdFreeIncentive｜播放页免广告激励结束 result=$result" }
    val session = viewModel._activePlayerSession.value
    if (viewModel.incentivePromptHold.onPromptFinished(session.episodeTag)) {
        resumeLoadedPlayer(session.player)
    }
    viewModel.dispatchAction(EpisodeAction.AdFreeIncentiveOverlayFinished(videoId, loadEpoch))
}
