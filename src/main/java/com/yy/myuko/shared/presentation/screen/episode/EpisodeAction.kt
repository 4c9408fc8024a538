package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.domain.cast.CastMedia
import com.yy.myuko.shared.domain.cast.CastPlaybackQueue
import com.yy.myuko.shared.domain.danmaku.error.DanmakuError
import com.yy.myuko.shared.domain.report.BlockedAuthorEntry
import com.yy.myuko.shared.domain.report.ContentReportResult
import com.yy.myuko.shared.presentation.report.AccountSessionSnapshot
import com.yy.myuko.shared.presentation.screen.episode.model.DanmakuUiModel
import com.yy.myuko.shared.presentation.screen.episode.model.VideoQualityUi

/**
 * Sealed, so a when over these actions must cover every subtype or have an else branch.
 */
sealed interface EpisodeAction {
    /**
     * Lets a handler match every playback-affecting action in one branch; InternalCodecLineSwitch
     * is one of them.
     */
    sealed interface PlaybackIntent : EpisodeAction

    data object InternalClearDanmakuSendSkin : EpisodeAction

    data object InternalCatalogEndRefresh : EpisodeAction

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
     * Only toString is overridden; equals and hashCode still compare the whole danmaku list.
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

    data class InternalAutoQualitySwitch(
        val quality: VideoQualityUi,
        val source: PlaybackQualitySelectionSource,
    ) : EpisodeAction {
        /**
         * Also runs for copy(), so copy(source = Manual) fails the same way.
         */
        init {
            // Constructing this with the Manual source throws IllegalArgumentException, so an
            // automatic switch can never be recorded as a user pick.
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

    data class InternalCastResolved(
        val request: EpisodeCastRequest,
        val media: CastMedia?,
        val queue: CastPlaybackQueue?,
    ) : EpisodeAction
}
