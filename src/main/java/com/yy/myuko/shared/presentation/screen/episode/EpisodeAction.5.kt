package com.yy.myuko.shared.presentation.screen.episode

import androidx.compose.runtime.internal.StabilityInferred
import androidx.compose.ui.geometry.Rect
import com.yy.myuko.feature.videoplayer.ui.pip.PipAspectRatio
import com.yy.myuko.shared.domain.danmaku.model.DanmakuType
import com.yy.myuko.shared.presentation.screen.episode.comment.ReportReason
import com.yy.myuko.shared.presentation.screen.episode.model.VideoQualityUi
import org.tallator.mediamp.features.AspectRatioMode

/**
 * Sealed, so every action is declared here and a `when` over EpisodeAction needs no else branch;
 * PlaybackIntent groups the episode, player and quality choices.
 */
sealed interface EpisodeAction {
    sealed interface PlaybackIntent : EpisodeAction

    data class SelectEpisode(
        val episodeName: String,
        val episodeNum: Int,
    ) : PlaybackIntent

    /**
     * Every field but playerCode has a default, so a plain player switch needs only the code.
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
     * onFinished is part of the generated equals and hashCode, so two seeks to the same position
     * with different callbacks compare unequal.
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
}
