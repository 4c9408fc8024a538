package com.yy.myuko.shared.presentation.screen.episode

/**
 * Sealed, so an exhaustive when over actions stops compiling until every new variant is handled.
 */
internal sealed interface EpisodeAction {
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
     * Equality and hashCode include the onResult function reference, so two actions with the same
     * content but different callbacks are never equal.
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

    data class PlaybackPausedByUser(
        val fromPlayerUi: Boolean,
    ) : EpisodeAction

    data object PlaybackResumedByUser : EpisodeAction

    data class QualityMenuConfigLoaded(
        val showSingle: Boolean,
    ) : EpisodeAction

    data object PullRefreshDetail : EpisodeAction

    /**
     * Nested sealed group, so a handler can match PlayClicked, PreviousEpisode and ReplayTrial
     * together while each remains an EpisodeAction.
     */
    sealed interface PlaybackIntent : EpisodeAction

    data object PlayClicked : PlaybackIntent

    data object PreviousEpisode : PlaybackIntent

    data object ReplayTrial : PlaybackIntent

    data object OpenVipExchange : EpisodeAction

    data object PressBack : EpisodeAction

    data object RecommendationsReloading : EpisodeAction

    data class RecommendationsLoadFailed(
        val videoId: String,
    ) : EpisodeAction
}
