/*
 * Defines the closed set of actions that the episode screen's playback state machine accepts, so a
 * `when` over `PlaybackAction` must handle every case or use an else branch. Parameterless actions
 * are data objects: each is a singleton, so they compare by identity and print their own name.
 * Actions that carry values are mostly data classes with structural equality. `SelectQuality` and
 * `SubmitCoordinatedSeek` are plain classes, so two instances with equal arguments are still
 * different values.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.yy.myuko.feature.videoplayer.player.PlayerErrorKind
import com.yy.myuko.shared.domain.episode.model.EpisodeKey
import com.yy.myuko.shared.presentation.screen.episode.CoordinatedPlaybackSeekRequest
import com.yy.myuko.shared.presentation.screen.episode.EpisodeSelection
import com.yy.myuko.shared.presentation.screen.episode.PlaybackLoginRequest
import com.yy.myuko.shared.presentation.screen.episode.PlaybackQualitySelectionRequest
import com.yy.myuko.shared.presentation.screen.episode.PlaybackQualitySelectionSource
import com.yy.myuko.shared.presentation.screen.episode.PlaybackSeekOrigin
import com.yy.myuko.shared.presentation.screen.episode.model.VideoQualityUi
import org.openani.mediamp.features.AspectRatioMode

sealed interface PlaybackAction {

    data object StartPlayback : PlaybackAction

    data class ReportFirstFrameRendered(val qualityCode: String) : PlaybackAction

    /**
     * None of these fields has a default, so every error report must set every Boolean flag. The
     * nullable fields are null when no value was supplied.
     */
    data class ReportPlaybackError(
        val message: String,
        val kind: PlayerErrorKind?,
        val resumePositionMs: Long,
        val decoderReclaimDelayMs: Long?,
        val httpStatusCode: Int?,
        val decodeCapabilityExceeded: Boolean,
        val networkHold: FinishNetworkHold?,
        val startupTimeoutBeforeFirstFrame: Boolean,
        val slowBlockRepeat: Boolean,
        val renderedBeforeFailure: Boolean,
        val failedQualityLabel: String?,
        val decoderSideFailure: Boolean,
        val mediaLibMissing: Boolean,
        val tailLost: Boolean,
        val sourceFailing: Boolean,
        val bufferTimeoutAfterFirstFrame: Boolean,
        val mediaDurationMs: Long,
        val manifestInvalid: Boolean,
        val stallRecoveryExhausted: Boolean,
    ) : PlaybackAction

    /**
     * Unlike most position-bearing actions here, this one names its episode through `episodeKey`.
     * The code does not require `positionMs` to be within `durationMs`.
     */
    data class ReportProgress(
        val episodeKey: EpisodeKey,
        val positionMs: Long,
        val durationMs: Long,
        val force: Boolean,
        val cloudFlush: Boolean,
    ) : PlaybackAction

    data object PlaybackFinished : PlaybackAction
    data object PlaybackLeftFinished : PlaybackAction

    data class RetryStartPlayback(val request: PlaybackLoginRequest) : PlaybackAction
    data object AutoRetryStartPlayback : PlaybackAction

    data class FallbackToRemote(
        val selection: EpisodeSelection,
        val resumePositionMs: Long,
    ) : PlaybackAction
    data class SourceRejected(
        val httpStatusCode: Int,
        val resumePositionMs: Long,
        val rejectedResourceKey: String?,
    ) : PlaybackAction
    data class AutoReopenPlayback(
        val leg: String,
        val source: String,
        val attempt: Int,
    ) : PlaybackAction
    /**
     * `attempt` is nullable while `total` is not, so a schedule report can carry a total with no
     * attempt number.
     */
    data class AutoReopenScheduled(
        val attempt: Int?,
        val total: Int,
    ) : PlaybackAction
    data class SetPlaybackSpeed(val speed: Float) : PlaybackAction
    data class SyncPlaybackSpeed(val speed: Float) : PlaybackAction
    data object SelectAutoQuality : PlaybackAction
    /**
     * This is not a data class, so it has no copy or component functions and compares by identity.
     * Every constructor argument except `quality` is private, and callers see those arguments only
     * through `request`.
     */
    class SelectQuality(
        val quality: VideoQualityUi,
        private val loginRetryRequest: PlaybackLoginRequest? = null,
        private val source: PlaybackQualitySelectionSource = PlaybackQualitySelectionSource.Manual,
        private val keepPreference: Boolean = false,
    ) : PlaybackAction {
        /**
         * The request is built once when the action is constructed, from the arguments passed in.
         * With all defaults it is a Manual-source request with no login retry and `keepPreference`
         * false.
         */
        val request = PlaybackQualitySelectionRequest(
            quality = quality,
            loginRetryRequest = loginRetryRequest,
            source = source,
            keepPreference = keepPreference,
        )
    }
    data class SetAspectRatioMode(val mode: AspectRatioMode) : PlaybackAction
    data object WatchAdToContinue : PlaybackAction
    /**
     * This data class holds a callback. Its equals and hashCode include the lambda, so two seeks
     * to the same position with different callbacks are not equal.
     */
    data class SeekTo(
        val positionMs: Long,
        val origin: PlaybackSeekOrigin,
        val onFinished: ((Boolean) -> Unit)?,
    ) : PlaybackAction
    /**
     * This is a plain class, so two submissions wrapping the same request are still distinct
     * values.
     */
    class SubmitCoordinatedSeek(val request: CoordinatedPlaybackSeekRequest) : PlaybackAction
    data object PreviousEpisode : PlaybackAction
    data class SelectEpisodeBeforeGate(
        val episodeName: String,
        val episodeNumber: Int,
    ) : PlaybackAction
    data class SelectEpisode(
        val episodeName: String,
        val episodeNumber: Int,
    ) : PlaybackAction
    data object NextEpisode : PlaybackAction
    data class NextEpisodeAfterFinish(
        val finishedEpisodeName: String,
        val finishedEpisodeNum: Int,
        val stayAtEnd: Boolean,
    ) : PlaybackAction
    data object StopForBrowse : PlaybackAction

    data class LineSwitchFallbackFailed(
        val message: String,
        val resumePositionMs: Long?,
    ) : PlaybackAction

    data class ResumeOffscreenReclaimed(
        val selection: EpisodeSelection,
        val positionMs: Long,
        val resumePaused: Boolean,
    ) : PlaybackAction

    data object ReplayTrial : PlaybackAction

    data object Reset : PlaybackAction
}
