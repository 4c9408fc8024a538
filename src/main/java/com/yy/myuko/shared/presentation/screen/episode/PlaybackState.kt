/*
 * Models the episode player's playback as a closed set of immutable states, each carrying the
 * current EpisodeSelection. Each state also holds the request settings it needs, such as start
 * position, speed, aspect ratio, local/server flags, recovery checkpoint and ResolveCause, so a
 * transition can copy them forward without losing them. Playing derives its loaded and carried
 * quality from its option list, selected index and any in-flight quality switch. Error splits into
 * Retryable variants (Source, Playback), which hold retry and auto-reopen context, and terminal
 * variants that keep only what is needed to try again.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.feature.videoplayer.player.Playable
import com.yy.myuko.feature.videoplayer.player.isOnline
import com.yy.myuko.shared.domain.playback.model.PlaybackMembershipRequirement
import com.yy.myuko.shared.domain.playback.model.ResolvedParseMode
import com.yy.myuko.shared.domain.playback.usecase.PreparedPlaySource
import com.yy.myuko.shared.presentation.screen.episode.model.QualityOptionUiModel
import com.yy.myuko.shared.presentation.screen.episode.model.VideoQualityUi
import com.yy.myuko.shared.presentation.screen.episode.statemachine.playback.FinishNetworkHold
import org.openani.mediamp.features.AspectRatioMode

/**
 * selection is nullable at this level because Idle and the Error variants may have none;
 * AccessPending, AdPending, Preparing, AwaitingLogin and Playing all require a non-null one.
 */
sealed interface PlaybackState {
    val selection: EpisodeSelection?

    data class Idle(
        override val selection: EpisodeSelection? = null,
        val targetQuality: VideoQualityUi? = null,
        val playbackSpeed: Float = 1.0f,
        val aspectRatioMode: AspectRatioMode = AspectRatioMode.FIT,
        val provisionalSelection: Boolean = false,
    ) : PlaybackState {
        companion object {
            /**
             * Shared all-defaults instance: no selection, no target quality, speed 1.0, FIT, not
             * provisional. Because Idle is a data class, comparing against Empty checks field
             * equality, not identity.
             */
            val Empty = Idle()
        }
    }

    /**
     * Holds everything needed to begin resolving access for the selection. Apart from selection,
     * cause is the only parameter without a default, so every creator must state why resolving
     * starts; counters such as resolveAttempt and retryDelayMs start at 0.
     */
    data class AccessPending(
        override val selection: EpisodeSelection,
        val targetQuality: VideoQualityUi? = null,
        val startWith: Long = 0L,
        val playbackSpeed: Float = 1.0f,
        val aspectRatioMode: AspectRatioMode = AspectRatioMode.FIT,
        val forceResolve: Boolean = false,
        val skipLocal: Boolean = false,
        val allowServerPlaylist: Boolean = true,
        val adGateRetried: Boolean = false,
        val sourceRecoveryCheckpointMs: Long? = null,
        val loginRetryRequest: PlaybackLoginRequest? = null,
        val cause: ResolveCause,
        val historyLookupSelection: EpisodeSelection? = null,
        val lookupHistoryOnRetry: Boolean = false,
        val resumePaused: Boolean = false,
        val retryDelayMs: Long = 0L,
        val preGrantedAdGate: PreGrantedAdGate? = null,
        val silentAdCheck: Boolean = false,
        val recoverySkipAdGate: Boolean = false,
        val prefetchReuseGate: Boolean = false,
        val resolveAttempt: Int = 0,
        val networkHold: FinishNetworkHold? = null,
        val awaitForeground: Boolean = false,
        val autoStartAd: Boolean = false,
    ) : PlaybackState

    /**
     * Requires a PreparedPlaySource.Remote, so a local preparation can never sit in this state. It
     * repeats most AccessPending request fields and adds afterSkippedAdGate/afterSigPendingGate,
     * which record which gate path led here.
     */
    data class AdPending(
        override val selection: EpisodeSelection,
        val preparation: PreparedPlaySource.Remote,
        val targetQuality: VideoQualityUi? = null,
        val startWith: Long = 0L,
        val playbackSpeed: Float = 1.0f,
        val aspectRatioMode: AspectRatioMode = AspectRatioMode.FIT,
        val forceResolve: Boolean = false,
        val skipLocal: Boolean = false,
        val allowServerPlaylist: Boolean = true,
        val adGateRetried: Boolean = false,
        val exchangeTokenRefreshed: Boolean = false,
        val sourceRecoveryCheckpointMs: Long? = null,
        val loginRetryRequest: PlaybackLoginRequest? = null,
        val cause: ResolveCause,
        val historyLookupSelection: EpisodeSelection? = null,
        val lookupHistoryOnRetry: Boolean = false,
        val resumePaused: Boolean = false,
        val preGrantedAdGate: PreGrantedAdGate? = null,
        val afterSkippedAdGate: Boolean = false,
        val afterSigPendingGate: Boolean = false,
    ) : PlaybackState

    /**
     * Unlike AdPending, this accepts any PreparedPlaySource, local or remote. adToken and
     * adSignature stay null unless a creator sets them, and stuckLevel starts at None.
     */
    data class Preparing(
        override val selection: EpisodeSelection,
        val preparation: PreparedPlaySource,
        val startWith: Long = 0L,
        val currentQuality: VideoQualityUi? = null,
        val stuckLevel: StuckLevel = StuckLevel.None,
        val playbackSpeed: Float = 1.0f,
        val aspectRatioMode: AspectRatioMode = AspectRatioMode.FIT,
        val forceResolve: Boolean = false,
        val skipLocal: Boolean = false,
        val allowServerPlaylist: Boolean = true,
        val adToken: String? = null,
        val adSignature: String? = null,
        val adGateRetried: Boolean = false,
        val exchangeTokenRefreshed: Boolean = false,
        val sourceRecoveryCheckpointMs: Long? = null,
        val loginRetryRequest: PlaybackLoginRequest? = null,
        val cause: ResolveCause,
        val historyLookupSelection: EpisodeSelection? = null,
        val lookupHistoryOnRetry: Boolean = false,
        val resumePaused: Boolean = false,
        val adGateSkipped: Boolean = false,
    ) : PlaybackState

    /**
     * Keeps the request parameters while waiting for login; retry defaults to StartPlayback, so a
     * creator that omits it resumes by starting playback again.
     */
    data class AwaitingLogin(
        override val selection: EpisodeSelection,
        val targetQuality: VideoQualityUi? = null,
        val startWith: Long = 0L,
        val playbackSpeed: Float = 1.0f,
        val aspectRatioMode: AspectRatioMode = AspectRatioMode.FIT,
        val forceResolve: Boolean = false,
        val skipLocal: Boolean = false,
        val allowServerPlaylist: Boolean = true,
        val sourceRecoveryCheckpointMs: Long? = null,
        val loginRetryRequest: PlaybackLoginRequest? = null,
        val retry: PlaybackLoginRetry = PlaybackLoginRetry.StartPlayback,
        val cause: ResolveCause,
    ) : PlaybackState

    /**
     * qualityOptions must be non-empty, because selectedQuality falls back to first(), which
     * throws NoSuchElementException on an empty list. The switch fields (qualitySwitchApplying,
     * qualitySelectionRequest/Outcome) drive the derived loadedQuality and qualityCarriedOnSwitch
     * below.
     */
    data class Playing(
        override val selection: EpisodeSelection,
        val qualityOptions: List<QualityOptionUiModel>,
        val selectedQualityIndex: Int,
        val currentPlayable: Playable,
        val playbackGeneration: Long = 0L,
        val continueWatchingResolution: ContinueWatchingResolution = ContinueWatchingResolution.Completed,
        val playbackSpeed: Float = 1.0f,
        val aspectRatioMode: AspectRatioMode = AspectRatioMode.FIT,
        val pendingMembershipQuality: VideoQualityUi? = null,
        val qualitySelectionRequest: PlaybackQualitySelectionRequest? = null,
        val qualitySelectionOutcome: PlaybackQualitySelectionOutcome? = null,
        val qualitySwitchApplying: PlaybackQualitySelectionOutcome.Success? = null,
        val queuedQualityRequest: PlaybackQualitySelectionRequest? = null,
        val keepPausedOnEnter: Boolean = false,
        val sourceRecoveryCheckpointMs: Long? = null,
        val allowServerPlaylist: Boolean = true,
        val skipLocal: Boolean = false,
        val sourceRejectedAfterRenew: Boolean = false,
        val finishedWithoutNextEpisode: Boolean = false,
        val autoReopened: Boolean = false,
        val autoReopenRendered: Boolean = false,
        val firstFrameRendered: Boolean = false,
        val autoReopenFromPositionMs: Long? = null,
        val autoReopenRenderedAtMs: Long? = null,
        val qualityBeforeSwitch: PlaybackQualityBeforeSwitch? = null,
        val autoQuality: Boolean = false,
        val autoQualityDecided: Boolean = false,
        val userQualityPickSeq: Int = 0,
        val autoQualityCapRank: Int = 1080,
        val autoQualityEnabled: Boolean = false,
        val pendingUserSeek: PendingUserSeekTarget? = null,
    ) : PlaybackState {
        /** 当前选中的画质档；索引越界时回退到第一个画质档。 */
        val selectedQuality: QualityOptionUiModel
            get() = if (selectedQualityIndex >= 0 && selectedQualityIndex < qualityOptions.size) {
                // With three options, index 2 returns options[2]; index 3 or -1 takes the fallback
                // branch.
                qualityOptions[selectedQualityIndex]
            } else {
                // Reached for any out-of-range index; with an empty list this call throws instead
                // of falling back.
                qualityOptions.first()
            }

        /** 在线播放且所选画质档为试用档时为 true。 */
        val isTrial: Boolean
            get() = currentPlayable.isOnline && selectedQuality.isTrial

        /** 播的是本地整集缓存（本地文件或本地 HLS），不是在线片源。 */
        val isFullCache: Boolean
            get() = !currentPlayable.isOnline

        /** 正在应用且未回退的软切换画质优先，否则为当前选中画质。 */
        val loadedQuality: VideoQualityUi?
            get() {
                // Only a soft switch that is not reverting counts here. A switch with softSwitch
                // == null falls through to selectedQuality, unlike qualityCarriedOnSwitch.
                val applying = qualitySwitchApplying
                val pendingSoftSwitch = applying?.softSwitch
                if (applying != null && pendingSoftSwitch != null && !pendingSoftSwitch.reverting) {
                    // getOrNull guards newQualityIndex against the applying switch's own option
                    // list. If it is out of range, the result drops to selectedQuality.
                    val applyingQuality = applying.qualityOptions.getOrNull(applying.newQualityIndex)?.quality
                    if (applyingQuality != null) return applyingQuality
                }
                return selectedQuality.quality
            }

        /** 已选画质档的 [ResolvedParseMode]。 */
        val parseMode: ResolvedParseMode
            get() = selectedQuality.parseMode

        /**
         * 切集时沿用的画质：正在应用（未回退）的切换目标优先；无切换应用时取画质选择请求
         * （或成功结果中的请求）的画质；都没有则为当前选中画质。
         */
        val qualityCarriedOnSwitch: VideoQualityUi?
            get() {
                // Priority order: an applying switch (hard, or soft and not reverting), then the
                // request or successful outcome when nothing is applying, then selectedQuality.
                val applying = qualitySwitchApplying
                val applyingSoft = applying?.softSwitch
                // Example: a hard switch to index 1 of [480, 720] returns 720 even before
                // selectedQualityIndex changes. A reverting soft switch fails this check.
                if (applying != null && (applyingSoft == null || !applyingSoft.reverting)) {
                    val applyingQuality = applying.qualityOptions.getOrNull(applying.newQualityIndex)?.quality
                    if (applyingQuality != null) return applyingQuality
                    // An applying switch with an out-of-range index returns the current quality
                    // directly and never consults the pending request.
                    return selectedQuality.quality
                }
                // False when a reverting soft switch is applying, so in that case request and
                // outcome are ignored and selectedQuality is returned.
                if (applying == null) {
                    val outcome = qualitySelectionOutcome
                    // No outcome yet means the request is still pending, so its quality is used. A
                    // Success reuses its original request's quality. Any other outcome yields null
                    // and falls back to selectedQuality.
                    val requestedQuality = when (outcome) {
                        null -> qualitySelectionRequest?.quality
                        is PlaybackQualitySelectionOutcome.Success -> outcome.request.quality
                        else -> null
                    }
                    if (requestedQuality != null) return requestedQuality
                }
                return selectedQuality.quality
            }
    }

    /**
     * Every error carries a user-facing message; selection stays nullable because an error can
     * occur before an episode is selected.
     */
    sealed interface Error : PlaybackState {
        val message: String

        /** 可重试的错误态：带重试上下文与自动重开信息。 */
        sealed interface Retryable : Error {
            /**
             * Context used to rebuild the playback request when a retry is triggered.
             */
            val retryContext: PlaybackRetryContext
            /**
             * Auto-reopen bookkeeping shared by both retryable variants; each defaults to null or
             * false in the implementations.
             */
            val autoReopenPending: PlaybackAutoReopenPending?
            val autoReexchange: Boolean
            /**
             * The auto-retry flags default to false in both implementations, so automatic retry
             * happens only when a creator sets them.
             */
            val autoRetryPreFirstFrame: Boolean
            val autoReopen: PlaybackAutoReopen?
            val autoRetryUnbounded: Boolean
        }

        /**
         * Source-stage failure. It can keep the quality list so a retry can target a specific
         * option. qualityOptions defaults to empty, with selectedQualityIndex and
         * retryQualityIndex at -1, and offline and lineBroken mark the kind of source failure.
         */
        data class Source(
            override val selection: EpisodeSelection?,
            override val message: String,
            val retryCount: Int = 0,
            override val retryContext: PlaybackRetryContext = PlaybackRetryContext(),
            val qualityOptions: List<QualityOptionUiModel> = emptyList(),
            val selectedQualityIndex: Int = -1,
            val lineBroken: Boolean = false,
            override val autoReopen: PlaybackAutoReopen? = null,
            override val autoReopenPending: PlaybackAutoReopenPending? = null,
            override val autoReexchange: Boolean = false,
            val offline: Boolean = false,
            override val autoRetryPreFirstFrame: Boolean = false,
            override val autoRetryUnbounded: Boolean = false,
            val retryQualityIndex: Int = -1,
            val serverExchange: Boolean = false,
            val programCheckpoint: Boolean = false,
        ) : Retryable

        /**
         * Terminal error. playbackSpeed and aspectRatioMode have no defaults, so the creator must
         * pass the current values explicitly.
         */
        data class Unavailable(
            override val selection: EpisodeSelection?,
            override val message: String,
            val playbackSpeed: Float,
            val aspectRatioMode: AspectRatioMode,
        ) : Error

        /**
         * Not retryable in the Retryable sense, but it keeps targetQuality, startWith, skipLocal
         * and the checkpoint so playback can be re-requested. cause defaults to Retry, unlike the
         * pending states where it is required.
         */
        data class AdRequired(
            override val selection: EpisodeSelection?,
            override val message: String,
            val targetQuality: VideoQualityUi? = null,
            val startWith: Long = 0L,
            val playbackSpeed: Float = 1.0f,
            val aspectRatioMode: AspectRatioMode = AspectRatioMode.FIT,
            val skipLocal: Boolean = false,
            val sourceRecoveryCheckpointMs: Long? = null,
            val cause: ResolveCause = ResolveCause.Retry,
        ) : Error

        /**
         * Same re-request fields as AdRequired, plus membershipRequirement, which defaults to
         * Unknown when the creator does not know which tier is required.
         */
        data class VipRequired(
            override val selection: EpisodeSelection?,
            override val message: String,
            val membershipRequirement: PlaybackMembershipRequirement = PlaybackMembershipRequirement.Unknown,
            val targetQuality: VideoQualityUi? = null,
            val startWith: Long = 0L,
            val playbackSpeed: Float = 1.0f,
            val aspectRatioMode: AspectRatioMode = AspectRatioMode.FIT,
            val skipLocal: Boolean = false,
            val sourceRecoveryCheckpointMs: Long? = null,
            val cause: ResolveCause = ResolveCause.Retry,
        ) : Error

        /**
         * Failure after a source was obtained. It has the same retry and auto-reopen fields as
         * Source but no quality list, offline or lineBroken flags.
         */
        data class Playback(
            override val selection: EpisodeSelection?,
            override val message: String,
            val retryCount: Int = 0,
            override val retryContext: PlaybackRetryContext = PlaybackRetryContext(),
            override val autoReopen: PlaybackAutoReopen? = null,
            override val autoReopenPending: PlaybackAutoReopenPending? = null,
            override val autoReexchange: Boolean = false,
            override val autoRetryPreFirstFrame: Boolean = false,
            override val autoRetryUnbounded: Boolean = false,
            val serverExchange: Boolean = false,
            val programCheckpoint: Boolean = false,
        ) : Retryable
    }
}
