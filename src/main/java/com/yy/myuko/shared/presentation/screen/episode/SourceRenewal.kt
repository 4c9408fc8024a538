package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.core.platform.currentTimeMillis
import com.yy.myuko.feature.videoplayer.player.Playable
import com.yy.myuko.feature.videoplayer.player.PlayerCredentialRefreshAware
import com.yy.myuko.shared.domain.playback.usecase.RenewPlaybackSourceUseCase
import com.yy.myuko.shared.domain.playback.usecase.ResolvePlaySourceUseCase
import com.yy.myuko.shared.presentation.screen.episode.mapper.toDomain
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.core.component.get
import org.openani.mediamp.MediampPlayer

/** A source renewed for a playback is not renewed again for this long; a rejection within it goes on as a rejection. */
private const val SOURCE_RENEWAL_COOLDOWN_MS = 30_000L

/**
 * Renews the remote source [player] plays for [playing] in place after the server turned it away
 * with [rejectionStatus]: the episode's qualities are fetched again (a new exchange) and the
 * selected quality resolved anew through [RenewPlaybackSourceUseCase]; its fresh address goes to
 * the player ([PlayerCredentialRefreshAware.refreshSource]), which keeps its position. True when
 * the renewal took over; false when the player cannot renew, the same playback was renewed within
 * [SOURCE_RENEWAL_COOLDOWN_MS], the renewal failed, or the player was replaced meanwhile.
 */
internal suspend fun EpisodeViewModel.renewPlaybackSource(
    active: EpisodeState.Active,
    playing: PlaybackState.Playing,
    player: MediampPlayer,
    rejectionStatus: Int,
): Boolean {
    val refresher = player as? PlayerCredentialRefreshAware ?: return false
    val remote = playing.currentPlayable as? Playable.Remote ?: return false
    val catalog = active.currentCatalog ?: return false
    val selection = playing.selection
    val tag = EpisodeViewModel.episodeTag(selection.episodeName, selection.episodeNum)
    val nowMs = currentTimeMillis()
    val last = sourceRenewalCooldown
    if (last != null && last.episodeTag == tag && last.playbackGeneration == playing.playbackGeneration &&
        last.playlistUrl == remote.url && nowMs - last.renewedAtMs < SOURCE_RENEWAL_COOLDOWN_MS
    ) {
        EpisodeViewModel.playbackLogger.i { "event=source_renew_cooldown tag=$tag status=$rejectionStatus" }
        return false
    }
    sourceRenewalCooldown = SourceRenewalCooldown(tag, playing.playbackGeneration, remote.url, nowMs)
    val domainCatalog = catalog.toDomain()
    val key = selection.toEpisodeKey(active.videoId)
    val quality = playing.selectedQuality.quality.toDomain()
    var renewed = false
    refresher.beginSourceRenewal()
    try {
        val freshUrl = get<ResolvePlaySourceUseCase>().prepare(domainCatalog, key, quality).fold(
            ifLeft = { null },
            ifRight = { prepared ->
                get<RenewPlaybackSourceUseCase>()(prepared, domainCatalog, key, quality).fold(
                    ifLeft = { null },
                    ifRight = { source -> (source.currentPlayable as? Playable.Remote)?.url },
                )
            },
        )?.takeIf { it.isNotBlank() && it != remote.url }
        if (freshUrl != null) {
            renewed = withContext(Dispatchers.Main.immediate) {
                val current = (state.value as? EpisodeState.Active)?.playback as? PlaybackState.Playing
                if (current == null || !isPlayerBoundToPlayback(player, current)) return@withContext false
                refresher.refreshSource(freshUrl)
                true
            }
        }
    } finally {
        refresher.endSourceRenewal(renewed)
    }
    EpisodeViewModel.playbackLogger.i {
        "event=source_renew tag=$tag status=$rejectionStatus generation=${playing.playbackGeneration} renewed=$renewed"
    }
    return renewed
}
