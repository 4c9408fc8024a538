/*
 * Defines the closed set of one-shot events the caching episode detail screen emits: messages,
 * delete and retry confirmation dialogs, VIP exchange, player navigation and download concurrency
 * hint texts. Because the interface is sealed, handlers can match every case exhaustively.
 */
package com.yy.myuko.shared.presentation.screen.download

sealed interface CachingEpisodeDetailEffect {
    data class ShowMessage(val message: String) : CachingEpisodeDetailEffect

    data object ShowDeleteConfirmDialog : CachingEpisodeDetailEffect

    /**
     * Carries the part to retry once the user confirms.
     */
    data class ShowRetryConfirmDialog(val partId: Long) : CachingEpisodeDetailEffect

    data class ShowVipExchange(val preferredLevelId: String?) : CachingEpisodeDetailEffect

    data class NavigateToPlayer(
        val partId: Long,
        val videoId: String,
        val episodeNum: Int,
        val playerCode: String,
        val quality: String,
    ) : CachingEpisodeDetailEffect

    /** 下载并发提示文案。 */
    data class DownloadConcurrencyHint(val text: String) : CachingEpisodeDetailEffect

    /** 下载并发选择后的提示文案。 */
    data class DownloadConcurrencySelected(val text: String) : CachingEpisodeDetailEffect
}
