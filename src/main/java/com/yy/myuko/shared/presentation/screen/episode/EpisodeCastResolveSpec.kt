/*
 * Carries a cast request of the episode page on to the cast page. While a request stands, the
 * page's playing episode is resolved for the TV (the cast queue of its catalog and the media the
 * cast resolver gives for it) and the result comes back as InternalCastResolved. A resolved
 * request that is still the current one is prepared on the cast session and the page navigates to
 * the cast page with its id; either way the request is used up.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.freeletics.flowredux2.State
import com.yy.myuko.shared.domain.cast.CastPlaybackQueue
import com.yy.myuko.shared.domain.cast.usecase.CastQueueMediaResolver
import com.yy.myuko.shared.presentation.screen.episode.mapper.toDomain
import org.koin.core.component.get

internal class EpisodeCastResolveSpec(private val viewModel: EpisodeViewModel) {

    /** Resolves the current [EpisodeState.Active.castRequest] and dispatches [EpisodeAction.InternalCastResolved]. */
    suspend fun resolve(state: State<EpisodeState.Active>) {
        val active = state.snapshot
        val request = active.castRequest ?: return
        val queue = castQueueOf(active, request)
        val resolved = queue?.let { viewModel.get<CastQueueMediaResolver>().resolve(it, null).getOrNull() }
        if (queue != null && resolved == null) viewModel.logger.w { "event=cast_resolve_failed videoId=${active.videoId}" }
        // The position the phone played to wins over the continue-watching record the resolver read.
        val media = resolved?.media?.let { media -> request.resumePositionMs?.let { media.copy(startPositionMillis = it) } ?: media }
        viewModel.dispatchAction(EpisodeAction.InternalCastResolved(request, media, resolved?.queue ?: queue))
    }

    suspend operator fun invoke(
        state: ChangeableState<EpisodeState.Active>,
        action: EpisodeAction.InternalCastResolved,
    ): ChangedState<EpisodeState> {
        // An answer to a request that was replaced or dropped meanwhile changes nothing.
        if (state.snapshot.castRequest != action.request) return state.noChange()
        val media = action.media
        if (media == null) {
            val message = castEntryBlockedHintOrNull(state.snapshot) ?: "请先开始在线播放再投屏"
            viewModel.poseEffect(EpisodeEffect.ShowMessage(message, null, topic = EpisodeMessageTopic.Cast))
        } else if (action.request.isCurrentFor(state.snapshot)) {
            val sessionId = viewModel.castPlaybackSession.prepare(media, action.queue, fromPhonePlayback = true)
            viewModel.poseEffect(EpisodeEffect.NavigateToCast(sessionId = sessionId, videoUrl = media.url))
        }
        return state.mutate { copy(castRequest = null) }
    }

    /** The cast queue of the request's episode, from the page's catalog and playback; null unless it plays online or from cache. */
    private fun castQueueOf(active: EpisodeState.Active, request: EpisodeCastRequest): CastPlaybackQueue? {
        val playing = active.playback as? PlaybackState.Playing ?: return null
        val catalog = active.currentCatalog ?: return null
        val selection = request.identity.selection
        val detail = active.videoDetailData
        return CastPlaybackQueue(
            videoId = request.identity.videoId,
            videoTitle = detail?.title.orEmpty(),
            coverUrl = detail?.coverUrl.orEmpty(),
            playCatalog = catalog.toDomain(),
            playerCode = selection.playerCode,
            episodeName = selection.episodeName,
            episodeNum = selection.episodeNum,
            quality = playing.selectedQuality.quality.toDomain(),
            qualities = playing.qualityOptions.map { it.quality.toDomain() },
            playbackSpeed = playing.playbackSpeed,
        )
    }
}
