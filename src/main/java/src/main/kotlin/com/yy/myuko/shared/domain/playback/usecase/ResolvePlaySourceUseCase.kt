/*
 * Turns a playback request into a prepared source: it looks up the player and episode in a
 * PlayCatalog, then picks either a locally cached source or the remote quality list from
 * PlaybackResolveRepository. Errors flow through Arrow's either block, where each bind or raise
 * stops the call with a PlaybackError. Only a local hit or a non-empty quality list yields a
 * PreparedPlaySource.
 */
package com.yy.myuko.shared.domain.playback.usecase

import arrow.core.Either
import arrow.core.raise.either
import com.yy.myuko.core.platform.currentTimeMillis
import com.yy.myuko.shared.domain.episode.model.EpisodeKey
import com.yy.myuko.shared.domain.playback.PlaybackResolveRepository
import com.yy.myuko.shared.domain.playback.error.PlaybackError
import com.yy.myuko.shared.domain.playback.model.PlayCatalog
import com.yy.myuko.shared.domain.playback.model.VideoQuality

class ResolvePlaySourceUseCase(
    private val playbackResolveRepository: PlaybackResolveRepository,
) {
    /**
     * Resolves a play source: local-only players use the local cache alone; other players
     * try the local source first (unless [strictLocal]), then the remote quality list,
     * and fall back to the local source when the remote lookup fails.
     */
    private suspend fun prepareInternal(
        catalog: PlayCatalog,
        key: EpisodeKey,
        requestedQuality: VideoQuality?,
        strictLocal: Boolean,
        source: String,
    ): Either<PlaybackError, PreparedPlaySource> = either {
        // Both lookups bind, so a missing player or episode ends the call with the catalog's error
        // before any cache or network work.
        val player = catalog.getPlayerOrError(key.playerCode).bind()
        val episode = catalog.getEpisodeOrError(key.playerCode, key.episodeName, key.episodeNum).bind()
        if (player.isLocalOnly) {
            // A strict-local request for a local-only player fails at once, with unitId -1 rather
            // than a real unit.
            if (strictLocal) {
                raise(
                    PlaybackError.Load.LocalSourceFailed(
                        unitId = -1L,
                        message = "本地独有源无在线兜底",
                    ),
                )
            }
            // Unlike the strict-local failure above, a cache miss here is marked recoverable.
            val localSrc = tryResolveLocalOnly(
                key,
                episode.episodeNum,
                requestedQuality,
                recordSuccessHistory = true,
                recordSuccessDiagnostics = false,
            ) ?: raise(
                PlaybackError.Load.LocalSourceFailed(
                    unitId = -1L,
                    message = "本地缓存不可用: ${episode.episodeName}",
                    recoverable = true,
                ),
            )
            return@either PreparedPlaySource.Ready(localSrc)
        }

        // When strictLocal is set, this probe is skipped and a remote failure is raised unchanged,
        // so the result can only come from the remote list. The probe passes recordSuccessHistory
        // = false, while both other local paths pass true.
        if (!strictLocal) {
            tryResolveLocalOnly(key, episode.episodeNum, requestedQuality, recordSuccessHistory = false)
                ?.let { return@either PreparedPlaySource.Ready(it) }
        }

        val qualityStart = currentTimeMillis()
        // The call is timed and logged with ok=true or ok=false. On failure, the fallback bypasses
        // the player's local-only cache and records any hit unit via onLocalHit. If it still
        // returns null, a seen unit plus a plain load failure becomes a handled LocalSourceFailed
        // for that unit; otherwise the original error is raised.
        playbackResolveRepository.getQualities(
            sourceId = key.videoId,
            playerCode = key.playerCode,
            episodeNum = episode.episodeNum,
            source = source,
        ).onRight { logResolvePhase("qualities", currentTimeMillis() - qualityStart, "ok=true") }
            .onLeft { logResolvePhase("qualities", currentTimeMillis() - qualityStart, "ok=false") }
            .fold(
                ifLeft = { err ->
                    if (strictLocal) raise(err)
                    var localUnitId: Long? = null
                    val localSrc = tryResolveLocalOnly(
                        key,
                        episode.episodeNum,
                        requestedQuality,
                        recordSuccessHistory = true,
                        usePlayerLocalOnlyCache = false,
                        onLocalHit = { u -> localUnitId = u },
                    ) ?: raise(
                        localUnitId
                            ?.takeIf { err.isPlainLoadFailure() }
                            ?.let { uid ->
                                PlaybackError.Load.LocalSourceFailed(
                                    unitId = uid,
                                    message = "local_source_changed: ${err.message}",
                                    handled = true,
                                )
                            }
                            ?: err,
                    )
                    PreparedPlaySource.Ready(localSrc)
                },
                ifRight = { qualityList ->
                    if (qualityList.qualities.isEmpty()) raise(PlaybackError.Quality.NoAvailable)
                    PreparedPlaySource.Remote(qualityList)
                },
            )
    }
}
