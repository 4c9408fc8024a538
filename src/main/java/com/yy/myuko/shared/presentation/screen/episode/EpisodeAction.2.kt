package com.yy.myuko.shared.presentation.screen.episode

/**
 * Sealed, so every action is one of the types below and a `when` over EpisodeAction needs no else
 * branch.
 */
sealed interface EpisodeAction {
    // 播放目标生命周期
    sealed interface PlaybackIntent : EpisodeAction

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

    data class InternalPlaybackSourceRejected(
        val httpStatusCode: Int,
        val resumePositionMs: Long,
        val rejectedResourceKey: String? = null,
    ) : PlaybackIntent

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
}
