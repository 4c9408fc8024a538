/*
 * Declares the download selection screen's one-off effects, each meant to be acted on once by the
 * screen.
 */
package com.yy.myuko.shared.presentation.screen.download

/**
 * One-shot events of the download-selection screen: messages, navigation and the one-time
 * notification permission request.
 */
sealed interface DownloadSelectEffect {
    data class ShowMessage(val message: String) : DownloadSelectEffect

    /**
     * ShowMessage and ShowSuccess both carry plain text and differ only in their type.
     */
    data class ShowSuccess(val message: String) : DownloadSelectEffect

    /** 服务端拒绝原因，原样展示。 */
    data class ShowServerReason(val message: String) : DownloadSelectEffect

    data object NavigateBack : DownloadSelectEffect

    data object NavigateToCacheList : DownloadSelectEffect

    data object NavigateToWelfare : DownloadSelectEffect

    data object NavigateToLogin : DownloadSelectEffect

    data class NavigateToEpisode(val episodeNum: Int) : DownloadSelectEffect

    data object RequestNotificationPermission : DownloadSelectEffect
}
