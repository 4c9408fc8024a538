/*
 * Declares, as one sealed interface, every action the download selection screen can send. Variants
 * that need input carry it as data-class fields, while the others are payload-free singleton data
 * objects. Because the interface is sealed, a `when` over it can cover all variants without an
 * else branch.
 */
package com.yy.myuko.shared.presentation.screen.download

import com.yy.myuko.shared.domain.download.model.DownloadEpisode
import com.yy.myuko.shared.domain.playback.model.VideoQuality
import com.yy.myuko.shared.domain.welfare.model.ExchangePlan
import com.yy.myuko.shared.domain.welfare.model.ExchangePlanGroup

/**
 * Data objects compare equal by type alone, whereas data classes compare by their fields, so two
 * RequestDownload values with the same episodeNum are equal.
 */
sealed interface DownloadSelectAction {
    data class RequestDownload(val episodeNum: Int) : DownloadSelectAction

    data object RequestBatchDownload : DownloadSelectAction

    data class SelectPlaySource(val code: String) : DownloadSelectAction

    data class SelectEpisodePage(val pageIndex: Int) : DownloadSelectAction

    data class ToggleEpisodeSelection(val episodeNum: Int) : DownloadSelectAction

    /**
     * One action sets a whole span of episodes to the same selected value, and the type does not
     * require fromEpisodeNum to be at most toEpisodeNum.
     */
    data class UpdateEpisodeSelectionRange(
        val fromEpisodeNum: Int,
        val toEpisodeNum: Int,
        val selected: Boolean,
    ) : DownloadSelectAction

    /**
     * Plans, coin balance, a nullable level id and plan groups travel together, so they arrive as
     * one update.
     */
    data class UpdateExchangeData(
        val plans: List<ExchangePlan>,
        val coinBalance: Long,
        val currentLevelId: String?,
        val exchangeGroups: List<ExchangePlanGroup>,
    ) : DownloadSelectAction

    data class ConfirmQualityInSheet(val quality: VideoQuality) : DownloadSelectAction

    data object ConfirmIncompleteRedownload : DownloadSelectAction

    data object DismissIncompleteRedownload : DownloadSelectAction

    data object ConfirmFailedRetryCharge : DownloadSelectAction

    data object DismissFailedRetryCharge : DownloadSelectAction

    data object PrivilegeGranted : DownloadSelectAction

    data object WatchAdForPrivilege : DownloadSelectAction

    data object ShowQuotaExhaustedSheet : DownloadSelectAction

    data object DismissQuotaExhaustedSheet : DownloadSelectAction

    data object NavigateToWelfare : DownloadSelectAction

    /**
     * Carries the episode together with a precheck's results: the nullable source code, the gate,
     * the failure count on that source and whether a retry went uncharged.
     */
    data class FailedRetryPrechecked(
        val episode: DownloadEpisode,
        val sourceCode: String?,
        val gate: FailedDownloadRetryGate,
        val failedOnSourceCount: Int,
        val retriedWithoutCharge: Boolean,
    ) : DownloadSelectAction

    data object RetryEpisodeLoad : DownloadSelectAction

    data object RetryQualityLoad : DownloadSelectAction

    data object NavigateBack : DownloadSelectAction

    data class PlayDownloadedEpisode(val episodeNum: Int) : DownloadSelectAction

    data object ToggleSelectAll : DownloadSelectAction

    data object ToggleEpisodeSort : DownloadSelectAction

    data object NavigateToCacheList : DownloadSelectAction

    data object TogglePlaySourcePanel : DownloadSelectAction

    data object LoadExchangeData : DownloadSelectAction

    data object GoToLogin : DownloadSelectAction

    data object DismissLoginRequiredSheet : DownloadSelectAction

    data object DismissQualitySheet : DownloadSelectAction

    data object ToggleMultiSelect : DownloadSelectAction
}
