package com.yy.myuko.shared.presentation.screen.episode.diagnostic

import com.yy.myuko.feature.videoplayer.player.PlayerErrorDetailsAware
import com.yy.myuko.feature.videoplayer.player.PlayerFailedResourceKind
import com.yy.myuko.shared.domain.playback.model.PlaybackDiagnosticFailedResourceKind
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import org.openani.mediamp.MediampPlayer
import org.openani.mediamp.PlaybackState as MediampPlaybackState

/** The details of [player]'s last failure, for the diagnostic report; null when it keeps none. */
fun readPlaybackDiagnosticError(player: MediampPlayer): PlaybackDiagnosticErrorDetails? =
    (player as? PlayerErrorDetailsAware)?.lastErrorDetails?.value?.let { details ->
        PlaybackDiagnosticErrorDetails(
            code = details.errorCodeName,
            message = details.errorMessage,
            httpStatusCode = details.httpStatusCode,
            causeClass = details.errorCauseClass,
            failedResourceKind = when (details.failedResourceKind) {
                PlayerFailedResourceKind.Manifest -> PlaybackDiagnosticFailedResourceKind.Manifest
                PlayerFailedResourceKind.Segment -> PlaybackDiagnosticFailedResourceKind.Segment
                PlayerFailedResourceKind.Key -> PlaybackDiagnosticFailedResourceKind.Key
                else -> PlaybackDiagnosticFailedResourceKind.Other
            },
            failedResourceUrl = details.failedResourceUrl,
            requestAttempt = details.requestAttempt,
            requestDurationMs = details.requestDurationMs,
            requestTtfbMs = details.requestTtfbMs,
            requestBytesLoaded = details.requestBytesLoaded,
            mediaStartTimeMs = details.mediaStartTimeMs,
            mediaEndTimeMs = details.mediaEndTimeMs,
            trackBitrateBps = details.trackBitrateBps,
            trackWidth = details.trackWidth,
            trackHeight = details.trackHeight,
            cdnRequestId = details.cdnRequestId,
            clientRequestId = details.clientRequestId,
        )
    }

/** The first frame of a playback: the player's state and the media's duration (null while unknown) when it rendered. */
data class PlaybackDiagnosticFirstFrame(val playerState: MediampPlaybackState, val durationMs: Long?)

/**
 * Emits when the player of the session bound to the playback renders its first frame. Without a
 * first-frame signal ([firstFrameProvider] gives null) a playing player counts as rendered. A
 * session not bound to the playback emits nothing until a bound one comes.
 */
@OptIn(ExperimentalCoroutinesApi::class)
fun <P, S> observePlaybackDiagnosticFirstFrame(
    playbackState: Flow<P>,
    activePlayerSession: Flow<S>,
    isBoundToPlayback: (P, S) -> Boolean,
    playerStateProvider: (S) -> Flow<MediampPlaybackState>,
    mediaPropertiesProvider: (S) -> Flow<Long?>,
    firstFrameProvider: (S) -> Flow<Boolean>?,
): Flow<PlaybackDiagnosticFirstFrame> =
    combine(playbackState, activePlayerSession) { playback, session -> session.takeIf { isBoundToPlayback(playback, it) } }
        .flatMapLatest { session ->
            if (session == null) return@flatMapLatest emptyFlow()
            val playerState = playerStateProvider(session)
            val rendered = firstFrameProvider(session) ?: playerState.map { it == MediampPlaybackState.PLAYING }
            combine(rendered, playerState, mediaPropertiesProvider(session)) { isRendered, state, durationMs ->
                PlaybackDiagnosticFirstFrame(state, durationMs).takeIf { isRendered }
            }
        }
        .filter { it != null }
        .map { it!! }
