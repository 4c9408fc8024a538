package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.feature.videoplayer.player.PlayerErrorKind
import com.yy.myuko.shared.domain.episode.model.EpisodeKey
import com.yy.myuko.shared.presentation.screen.episode.statemachine.playback.FinishNetworkHold

sealed interface EpisodeAction {
    /**
     * Only message and resumePositionMs are required; every other field defaults to null, false or
     * 0, so a sender sets only the signals it has. mediaDurationMs is 0 when not supplied.
     */
    data class ReportPlaybackError(
        val message: String,
        val resumePositionMs: Long,
        val kind: PlayerErrorKind? = null,
        val decoderReclaimDelayMs: Long? = null,
        val httpStatusCode: Int? = null,
        val decodeCapabilityExceeded: Boolean = false,
        val networkHold: FinishNetworkHold? = null,
        val startupTimeoutBeforeFirstFrame: Boolean = false,
        val slowBlockRepeat: Boolean = false,
        val renderedBeforeFailure: Boolean = false,
        val failedQualityLabel: String? = null,
        val decoderSideFailure: Boolean = false,
        val mediaLibMissing: Boolean = false,
        val tailLost: Boolean = false,
        val sourceFailing: Boolean = false,
        val bufferTimeoutAfterFirstFrame: Boolean = false,
        val mediaDurationMs: Long = 0L,
        val manifestInvalid: Boolean = false,
        val stallRecoveryExhausted: Boolean = false,
    ) : EpisodeAction

    /**
     * cloudFlush defaults to force, so a forced report also asks for a cloud flush unless the
     * caller overrides it; force = true alone gives cloudFlush = true.
     */
    data class ReportPlaybackProgress(
        val episodeKey: EpisodeKey,
        val positionMs: Long,
        val durationMs: Long,
        val force: Boolean = false,
        val cloudFlush: Boolean = force,
    ) : EpisodeAction

    data class RequestOpenDanmakuInput(
        val token: DanmakuInputRequestToken,
    ) : EpisodeAction

    data object ResetDanmakuSettings : EpisodeAction

    data class ResumeOffscreenReclaimed(
        val selection: EpisodeSelection,
        val positionMs: Long,
        val resumePaused: Boolean,
    ) : EpisodeAction

    data object RetryLoad : EpisodeAction

    data class RetryRecommendations(
        val auto: Boolean = false,
    ) : EpisodeAction

    data object ReturnToCastRemote : EpisodeAction
}
