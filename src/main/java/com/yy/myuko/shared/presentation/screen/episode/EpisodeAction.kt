/*
 * Declares every message the episode screen's state handling can be sent, as one sealed hierarchy.
 * A nested sealed PlaybackIntent marks the subset that starts, switches or resumes playback. Each
 * member is an immutable value: data objects for payload-free signals, data classes carrying ids,
 * millisecond positions, account snapshots or results, and two plain classes. Because the
 * hierarchy is sealed, a when over EpisodeAction or over PlaybackIntent can be exhaustive without
 * an else branch. Adding a member makes such exhaustive whens fail to compile until they handle
 * it. Only one member checks its own arguments, in an init block.
 */
package com.yy.myuko.shared.presentation.screen.episode

import androidx.compose.runtime.internal.StabilityInferred
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import com.yy.myuko.feature.danmaku.config.DanmakuConfig
import com.yy.myuko.feature.videoplayer.player.PlayerErrorKind
import com.yy.myuko.feature.videoplayer.ui.pip.PipAspectRatio
import arrow.core.Either
import com.yy.myuko.shared.domain.cast.CastMedia
import com.yy.myuko.shared.domain.cast.CastPlaybackQueue
import com.yy.myuko.shared.domain.danmaku.error.DanmakuError
import com.yy.myuko.shared.domain.danmaku.model.DanmakuBlockType
import com.yy.myuko.shared.domain.danmaku.model.DanmakuType
import com.yy.myuko.shared.domain.episode.model.EpisodeKey
import com.yy.myuko.shared.domain.report.BlockedAuthorEntry
import com.yy.myuko.shared.domain.report.ContentReportResult
import com.yy.myuko.shared.domain.video.error.VideoError
import com.yy.myuko.shared.domain.video.model.VideoDetailWithPlayers
import com.yy.myuko.shared.presentation.report.AccountSessionSnapshot
import com.yy.myuko.shared.presentation.screen.episode.comment.ReportReason
import com.yy.myuko.shared.presentation.screen.episode.component.DanmakuSendConfig
import com.yy.myuko.shared.presentation.screen.episode.model.DanmakuUiModel
import com.yy.myuko.shared.presentation.screen.episode.model.SkipConfigurationUpdate
import com.yy.myuko.shared.presentation.screen.episode.model.VideoQualityUi
import com.yy.myuko.shared.presentation.screen.episode.statemachine.playback.FinishNetworkHold
import com.yy.myuko.shared.presentation.widget.film.FilmUiModel
import org.openani.mediamp.features.AspectRatioMode

sealed interface EpisodeAction {
    /**
     * Membership is by declaration alone. A member implementing PlaybackIntent is still an
     * EpisodeAction, so a when over EpisodeAction can handle all intents in one branch.
     * PreviousEpisode is an intent, while NextEpisode, PlayNextEpisode and PlayPreviousEpisode are
     * not.
     */
    sealed interface PlaybackIntent : EpisodeAction

    /**
     * A data object has a single instance, prints as its bare name and compares equal by type, so
     * repeated sends of it cannot be told apart.
     */
    data object InternalClearDanmakuSendSkin : EpisodeAction

    /** Danmaku switched on or off by the page itself (picture-in-picture), not by the user: nothing is persisted. */
    data class InternalSetDanmakuEnabled(val enabled: Boolean) : EpisodeAction

    data object InternalCatalogEndRefresh : EpisodeAction

    /**
     * Both nullable fields may be left out by the sender. Because this is a data class, two
     * switches to the same player with different reasons or resume positions compare unequal.
     */
    data class InternalCodecLineSwitch(
        val playerCode: String,
        val reason: String,
        val resumePositionMs: Long?,
        val historyLookupSelection: EpisodeSelection?,
    ) : PlaybackIntent

    data class InternalDanmakuAccountSessionChanged(
        val accountSession: AccountSessionSnapshot,
    ) : EpisodeAction

    data class InternalDanmakuBlockedAuthorsLoaded(
        val entries: List<BlockedAuthorEntry>,
    ) : EpisodeAction

    data class InternalDanmakuLikeFinished(
        val danmakuId: String,
        val accountId: String,
        val succeeded: Boolean,
    ) : EpisodeAction

    data class InternalDanmakuLikeStarted(
        val danmakuId: String,
        val accountId: String,
        val like: Boolean,
    ) : EpisodeAction

    data class InternalDanmakuReportFinished(
        val danmakuId: String,
        val accountSession: AccountSessionSnapshot,
        val result: ContentReportResult?,
        val error: DanmakuError?,
    ) : EpisodeAction

    /**
     * Only toString is shortened below. equals and hashCode are still generated over all five
     * properties, so two segments with the same count but different items, or a different
     * playheadSegment, compare unequal.
     */
    data class InternalAppendDanmakuSegment(
        val episodeTag: String,
        val danmaku: List<DanmakuUiModel>,
        val segmentIndex: Int,
        val accountSession: AccountSessionSnapshot,
        val playheadSegment: Int,
    ) : EpisodeAction {
        // Prints only the danmaku count instead of the whole list.
        override fun toString(): String =
            "InternalAppendDanmakuSegment(episodeTag=$episodeTag, danmaku=${danmaku.size} 条, " +
                "segmentIndex=$segmentIndex, playheadSegment=$playheadSegment, accountSession=$accountSession)"
    }

    /**
     * Carries a quality picked by the automatic controller. The source may be any
     * PlaybackQualitySelectionSource except Manual.
     */
    data class InternalAutoQualitySwitch(
        val quality: VideoQualityUi,
        val source: PlaybackQualitySelectionSource,
    ) : EpisodeAction {
        init {
            // The check runs in the constructor. So InternalAutoQualitySwitch(q,
            // PlaybackQualitySelectionSource.Manual) and copy(source = Manual) both throw
            // IllegalArgumentException before any handler can receive the action.
            require(source != PlaybackQualitySelectionSource.Manual) {
                "自动清晰度控制器不能以用户点档来源切档"
            }
        }
    }

    data class InternalCastLoginDismissed(
        val request: EpisodeCastRequest,
    ) : EpisodeAction

    data class InternalCastLoginSucceeded(
        val request: EpisodeCastRequest,
    ) : EpisodeAction

    /**
     * media and queue are each nullable on their own, giving four possible shapes of result under
     * one request.
     */
    data class InternalCastResolved(
        val request: EpisodeCastRequest,
        val media: CastMedia?,
        val queue: CastPlaybackQueue?,
    ) : EpisodeAction

    data class InternalPlaybackLoginRequired(
        val retry: PlaybackLoginRetry,
    ) : EpisodeAction

    data class InternalPlaybackLoginRetryRequested(
        val request: PlaybackLoginRequest,
    ) : EpisodeAction

    data class InternalPlaybackLoginRetryFinished(
        val request: PlaybackLoginRequest,
    ) : EpisodeAction

    data object InternalPlaybackFinished : EpisodeAction

    data object InternalPlaybackLeftFinished : EpisodeAction

    data object InternalDanmakuSendStarted : EpisodeAction

    data class InternalDanmakuSendFinished(
        val content: String,
        val sent: Boolean,
    ) : EpisodeAction

    data object InternalReloadDanmakuAfterUnblock : EpisodeAction

    data class InternalRemoveDanmaku(
        val danmakuId: String,
    ) : EpisodeAction

    data class InternalMarkDanmakuPlaybackStarted(
        val sessionKey: String,
    ) : EpisodeAction

    data class InternalFallbackToRemote(
        val selection: EpisodeSelection,
        val resumePositionMs: Long,
    ) : PlaybackIntent

    /**
     * Only the status code and resume position are required. rejectedResourceKey defaults to null
     * when the caller names no resource.
     */
    data class InternalPlaybackSourceRejected(
        val httpStatusCode: Int,
        val resumePositionMs: Long,
        val rejectedResourceKey: String? = null,
    ) : PlaybackIntent

    /**
     * playerName is private, so code outside the class cannot read it. As a primary-constructor
     * property of a data class, it still takes part in equals, hashCode and toString.
     */
    data class InternalOfflineSwitchToCachedPlayer(
        val playerCode: String,
        private val playerName: String,
    ) : EpisodeAction

    data class InternalLineSwitchFallbackFailed(
        val message: String,
        val resumePositionMs: Long?,
    ) : PlaybackIntent

    data class InternalFavoriteApplied(
        val videoId: String,
        val isFavorited: Boolean,
        val favoriteId: String?,
        val base: ToggleCountBase?,
    ) : EpisodeAction

    data class InternalEpisodeItemLikeApplied(
        val videoId: String,
        val episodeNum: Int,
        val isLiked: Boolean,
        val base: ToggleCountBase?,
    ) : EpisodeAction

    data class InternalPlaybackSpeedClamped(
        val applied: Float,
    ) : EpisodeAction

    data object RefreshPlayCatalog : EpisodeAction

    data object RefreshVideoDetailScore : EpisodeAction

    data object RefreshVideoEngagement : EpisodeAction

    data class RefreshDanmakuDecoration(
        val danmakuId: String,
    ) : EpisodeAction

    data object RefreshDanmakuBlockedAuthors : EpisodeAction

    data object RefreshDanmakuBlockedWords : EpisodeAction

    data class RemoveDanmakuBlockedWord(
        val word: String,
    ) : EpisodeAction

    data class ReportFirstFrameRendered(
        val qualityCode: String,
    ) : EpisodeAction

    /**
     * onResult is a function value compared by reference. Two actions with equal content but
     * separately created callbacks are therefore unequal, and toString prints the lambda object
     * rather than anything about its behaviour.
     */
    data class PlusOneFoldDanmaku(
        val content: String,
        val onResult: (Boolean) -> Unit,
    ) : EpisodeAction

    data class OpenMemberGuideForBenefit(
        val levelIds: List<String>,
    ) : EpisodeAction

    data object ReapplyScreenMode : EpisodeAction

    data object ReconnectCast : EpisodeAction

    data object DisconnectCast : EpisodeAction

    data class PlaybackPausedByUser(
        val fromPlayerUi: Boolean,
    ) : EpisodeAction

    data object PlaybackResumedByUser : EpisodeAction

    data class QualityMenuConfigLoaded(
        val showSingle: Boolean,
    ) : EpisodeAction

    data object PullRefreshDetail : EpisodeAction


    data object PlayClicked : PlaybackIntent

    data object PreviousEpisode : PlaybackIntent

    data object ReplayTrial : PlaybackIntent

    data object OpenVipExchange : EpisodeAction

    data object PressBack : EpisodeAction

    data object RecommendationsReloading : EpisodeAction

    data class RecommendationsLoadFailed(
        val videoId: String,
    ) : EpisodeAction

    /**
     * Only message and resumePositionMs are required. Every other field defaults to null, false or
     * 0L, so a caller names just what it knows. For example, ReportPlaybackError(msg, 12000L,
     * httpStatusCode = 403) leaves kind, networkHold and failedQualityLabel null, every Boolean
     * flag false and mediaDurationMs at 0.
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
     * cloudFlush defaults to whatever was passed for force, worked out at each call. Passing force
     * = true alone gives cloudFlush true, passing neither gives both false, and passing force =
     * true, cloudFlush = false sets them separately.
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

    data class SelectEpisode(
        val episodeName: String,
        val episodeNum: Int,
    ) : PlaybackIntent

    /**
     * Only playerCode is required. The three Boolean options default to false, and switchedTip and
     * resumePositionMs default to null.
     */
    data class SelectPlayer(
        val playerCode: String,
        val switchedTip: String? = null,
        val resumePositionMs: Long? = null,
        val strictEpisode: Boolean = false,
        val applyNow: Boolean = false,
    ) : PlaybackIntent

    data class SelectSeason(
        val videoId: String,
        val startFromFirstEpisode: Boolean = false,
    ) : EpisodeAction

    data class SelectTab(val tab: EpisodeTab) : EpisodeAction

    /**
     * origin defaults to PlaybackSeekOrigin.User. onFinished is an optional callback taking a
     * Boolean, and when present it makes equality depend on which function object was passed.
     */
    data class SeekTo(
        val positionMs: Long,
        val origin: PlaybackSeekOrigin = PlaybackSeekOrigin.User,
        val onFinished: ((Boolean) -> Unit)? = null,
    ) : EpisodeAction

    data class SetAutoEnterPip(
        val enabled: Boolean,
        val aspectRatio: PipAspectRatio?,
        val screenMode: ScreenMode,
        val sourceRect: Rect,
    ) : EpisodeAction

    data class SetAspectRatioMode(val mode: AspectRatioMode) : EpisodeAction

    data object SelectAutoQuality : PlaybackIntent

    data class SelectQuality(
        val quality: VideoQualityUi,
        val keepPreference: Boolean = false,
    ) : PlaybackIntent

    data class SetAutoPlay(val enabled: Boolean) : EpisodeAction
    data class SetDanmakuEnabledByUser(val enabled: Boolean) : EpisodeAction

    data class SetDanmakuBlockedWordsEnabled(val enabled: Boolean) : EpisodeAction

    data class SelectDanmakuReportReason(val reason: ReportReason) : EpisodeAction
    data class SendDanmaku(
        val content: String,
        val type: DanmakuType,
        val color: String?,
        val fontSize: Int,
        val skinId: String?,
    ) : EpisodeAction

    data class UpdateSkipConfiguration(
        val update: SkipConfigurationUpdate,
    ) : EpisodeAction

    data class SetFullscreen(
        val isWide: Boolean,
        val isFull: Boolean,
    ) : EpisodeAction

    data class SetRecommendations(
        val films: List<FilmUiModel>,
        val videoId: String,
    ) : EpisodeAction


    data object StartPlayback : PlaybackIntent

    data object WatchAdToContinue : PlaybackIntent

    /**
     * entryVisible is a nullable Boolean, so it has three states (true, false, null), while
     * exhausted has two.
     */
    data class VipAdQuotaLoaded(
        val exhausted: Boolean,
        val entryVisible: Boolean?,
    ) : EpisodeAction

    data object VipAdQuotaLoadFailed : EpisodeAction

    data object WatchVipAdClicked : EpisodeAction

    data object ToggleDanmaku : EpisodeAction

    data object ToggleVideoLike : EpisodeAction

    data object ToggleFavorite : EpisodeAction

    data class ToggleEpisodeItemLike(
        val episodeNum: Int,
        val playerCode: String?,
    ) : EpisodeAction

    data class UpdateDanmakuDraft(
        val text: String,
    ) : EpisodeAction

    data class UpdateDanmakuConfig(
        val config: DanmakuConfig,
    ) : EpisodeAction

    data class UpdateDanmakuSendConfig(
        val config: DanmakuSendConfig,
    ) : EpisodeAction

    /**
     * A plain class, not a data class. equals is identity, so two instances holding the same Color
     * are unequal, and toString shows no field values.
     */
    class UpdateDanmakuSendColor(
        val color: Color,
    ) : EpisodeAction

    data object SubmitDanmakuReport : EpisodeAction

    data class SetDanmakuTypeBlocked(
        val type: DanmakuBlockType,
        val blocked: Boolean,
    ) : EpisodeAction

    data class UnblockDanmakuAuthor(
        val authorId: String,
    ) : EpisodeAction

    data class UnlikeDanmaku(
        val danmakuId: String,
    ) : EpisodeAction

    data class SetPlaybackSpeed(
        val speed: Float,
    ) : EpisodeAction

    data object Share : EpisodeAction

    /**
     * Also a plain class, so each instance is distinct even when built from an equal
     * CoordinatedPlaybackSeekRequest, and it cannot be destructured or copied.
     */
    class SubmitCoordinatedSeek(
        val request: CoordinatedPlaybackSeekRequest,
    ) : EpisodeAction

    data object StaleBarRefreshClicked : EpisodeAction

    /**
     * Carries the video id together with an Int load epoch, the same pair MergeRemoteDetail
     * carries.
     */
    data class AdFreeIncentiveOverlayFinished(
        val videoId: String,
        val loadEpoch: Int,
    ) : EpisodeAction

    data class AddDanmakuBlockedWord(val input: String) : EpisodeAction

    /**
     * leg and source are free-form Strings, while attempt is a plain Int. All three take part in
     * equality.
     */
    data class AutoReopenPlayback(
        val leg: String,
        val source: String,
        val attempt: Int,
    ) : EpisodeAction

    /**
     * attempt is nullable while total is always present, so the action can report a total without
     * naming a current attempt.
     */
    data class AutoReopenScheduled(
        val attempt: Int?,
        val total: Int,
    ) : EpisodeAction

    data object AutoRetryPlayClicked : EpisodeAction

    data object AutoRetryStartPlayback : EpisodeAction

    data class BlockDanmakuAuthor(
        val authorId: String,
        val displayName: String,
    ) : EpisodeAction

    data object BrowseRecommendations : EpisodeAction

    data object Cast : EpisodeAction

    data class ChangeAppForeground(val foreground: Boolean) : EpisodeAction

    data class ChangeDanmakuReportBlockUser(val blockUser: Boolean) : EpisodeAction

    data class ChangeDanmakuReportDetail(val detail: String) : EpisodeAction

    data class ChangeScreenActive(val active: Boolean) : EpisodeAction

    data class ChangeViewportRatio(val isWide: Boolean) : EpisodeAction

    data class DeleteDanmaku(val danmakuId: String) : EpisodeAction

    data object DismissDanmakuReport : EpisodeAction

    data class EnterPip(
        val danmakuEnabled: Boolean,
        val sourceRect: Rect,
        val aspectRatio: PipAspectRatio?,
    ) : EpisodeAction

    data class EpisodeItemClicked(
        val episodeName: String,
        val episodeNum: Int,
    ) : EpisodeAction

    data class InternalAddSentDanmaku(val danmaku: DanmakuUiModel) : EpisodeAction

    data class InternalRemoveDanmakuByAuthor(val authorId: String) : EpisodeAction

    data class InternalSelectDanmakuSendSkin(val skinId: String) : EpisodeAction

    data class InternalVideoLikeApplied(
        val videoId: String,
        val isLiked: Boolean,
        val base: ToggleCountBase?,
    ) : EpisodeAction

    data class LikeDanmaku(val danmakuId: String) : EpisodeAction

    /** 载入 [videoId]，从路由带来的集、播放器、进度与画质起播；选季时锁定当前播放器并带上系列路由 id。 */
    data class Load(
        val videoId: String,
        val startEpisode: Int? = null,
        val episodeName: String? = null,
        val lockPlayerCode: String? = null,
        val playPositionMs: Long? = null,
        val quality: String? = null,
        val autoPlay: Boolean = true,
        val seriesRouteVideoId: String? = null,
    ) : EpisodeAction

    /**
     * The episode is always identified, but the duration may be null when the sender has none to
     * give.
     */
    data class LoadEpisodeDanmaku(
        val episodeKey: EpisodeKey,
        val durationMillis: Long?,
    ) : EpisodeAction

    data class LoadEpisodeItemLikeStatus(val episodeNum: Int) : EpisodeAction

    /**
     * remote is Arrow's Either: Left holds the VideoError of a failed fetch and Right the
     * VideoDetailWithPlayers. Success and failure therefore arrive through one action type, tagged
     * with videoId and loadEpoch.
     */
    data class MergeRemoteDetail(
        val videoId: String,
        val loadEpoch: Int,
        val remote: Either<VideoError, VideoDetailWithPlayers>,
    ) : EpisodeAction

    data object NavigateBack : EpisodeAction

    data object NextEpisode : EpisodeAction

    /**
     * Names the episode that just ended by both its name and its number, together with the
     * stayAtEnd flag.
     */
    data class NextEpisodeAfterFinish(
        val finishedEpisodeName: String,
        val finishedEpisodeNum: Int,
        val stayAtEnd: Boolean,
    ) : EpisodeAction

    /**
     * The permission flags and the account snapshot travel with the action as fixed values. As a
     * data class, all six fields, the snapshot included, take part in equality.
     */
    data class OpenDanmakuReport(
        val id: String,
        val content: String,
        val canDelete: Boolean,
        val isOwner: Boolean,
        val isLoggedIn: Boolean,
        val accountSession: AccountSessionSnapshot,
    ) : EpisodeAction

    data object PlayNextEpisode : EpisodeAction

    /**
     * PlayPreviousEpisode and PlayNextEpisode are plain EpisodeActions, separate from the
     * PreviousEpisode and NextEpisode objects. A when over PlaybackIntent matches PreviousEpisode
     * but neither of these.
     */
    data object PlayPreviousEpisode : EpisodeAction

    data object RefreshCommentCount : EpisodeAction

    data object RefreshReview : EpisodeAction

    data object RetryDetailLoad : EpisodeAction

    data object RetryPlayCatalog : EpisodeAction

    /**
     * Carries no target state, so the receiver works out the direction. As a data object, every
     * send is the same instance.
     */
    data object TogglePlayback : EpisodeAction
}
