package com.yy.myuko.shared.presentation.screen.episode

import androidx.compose.ui.graphics.Color
import com.yy.myuko.feature.danmaku.config.DanmakuConfig
import com.yy.myuko.shared.domain.danmaku.model.DanmakuBlockType
import com.yy.myuko.shared.presentation.screen.episode.component.DanmakuSendConfig
import com.yy.myuko.shared.presentation.screen.episode.model.SkipConfigurationUpdate
import com.yy.myuko.shared.presentation.widget.film.FilmUiModel

/**
 * Sealed, so every when over EpisodeAction must list each action below or carry an else branch.
 */
sealed interface EpisodeAction {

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

    /**
     * A nested sealed subtype, so a when over PlaybackIntent must handle StartPlayback and
     * WatchAdToContinue, and both still match EpisodeAction.
     */
    sealed interface PlaybackIntent : EpisodeAction

    data object StartPlayback : PlaybackIntent

    data object WatchAdToContinue : PlaybackIntent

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
     * A plain class, not a data class, so equality is by identity: two instances carrying the same
     * Color never compare equal.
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
     * Also a plain class, so each seek request stays a distinct value even when its request
     * matches an earlier one.
     */
    class SubmitCoordinatedSeek(
        val request: CoordinatedPlaybackSeekRequest,
    ) : EpisodeAction

    data object StaleBarRefreshClicked : EpisodeAction
}
