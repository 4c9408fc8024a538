package com.yy.myuko.shared.presentation.screen.download

import co.touchlab.kermit.Logger
import com.yy.myuko.business.videodownload.VideoDownloadManager
import com.yy.myuko.core.ui.foundation.viewmodel.AbsMviViewModel
import com.yy.myuko.feature.storagemanager.StorageManager
import com.yy.myuko.shared.data.app.local.AppSettings
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.benefit.BenefitRepository
import com.yy.myuko.shared.domain.cache.repository.CachedPlayRepository
import com.yy.myuko.shared.domain.download.BatchDownloadControl
import com.yy.myuko.shared.domain.download.BatchDownloadStarter
import com.yy.myuko.shared.domain.download.ijkBlocksDownload
import com.yy.myuko.shared.domain.download.usecase.DownloadSpaceEstimator
import com.yy.myuko.shared.domain.download.usecase.GetCacheListUseCase
import com.yy.myuko.shared.domain.download.usecase.GetDownloadEpisodeQualitiesUseCase
import com.yy.myuko.shared.domain.download.usecase.GetDownloadEpisodesUseCase
import com.yy.myuko.shared.domain.download.usecase.GetDownloadQuotaUseCase
import com.yy.myuko.shared.domain.playback.usecase.QualitySelectionHelper
import com.yy.myuko.shared.domain.video.usecase.LoadVideoDetailWithPlayersUseCase
import com.yy.myuko.shared.domain.welfare.usecase.GetVipCenterInfoUseCase
import com.yy.myuko.shared.domain.welfare.usecase.GetVipPlansUseCase
import com.yy.myuko.shared.presentation.ad.AdTaskRewardRunner
import kotlin.Lazy
import org.koin.core.component.KoinComponent

/**
 * Dependencies arrive as Lazy and are built only on first use through the delegated properties
 * below.
 */
class DownloadSelectViewModel(
    private val videoId: Long,
    private val getDownloadEpisodesUseCaseDelegate: Lazy<GetDownloadEpisodesUseCase>,
    private val getDownloadQuotaUseCaseDelegate: Lazy<GetDownloadQuotaUseCase>,
    private val getCacheListUseCaseDelegate: Lazy<GetCacheListUseCase>,
    private val loadVideoDetailWithPlayersUseCaseDelegate: Lazy<LoadVideoDetailWithPlayersUseCase>,
    private val cachedPlayRepositoryDelegate: Lazy<CachedPlayRepository>,
    private val getDownloadEpisodeQualitiesUseCaseDelegate: Lazy<GetDownloadEpisodeQualitiesUseCase>,
    private val batchDownloadStarterDelegate: Lazy<BatchDownloadStarter>,
    private val qualitySelectionHelperDelegate: Lazy<QualitySelectionHelper>,
    private val authRepositoryDelegate: Lazy<AuthRepository>,
    private val storageManagerDelegate: Lazy<StorageManager>,
    private val videoDownloadManagerDelegate: Lazy<VideoDownloadManager>,
    private val batchDownloadControlDelegate: Lazy<BatchDownloadControl>,
    private val appSettingsDelegate: Lazy<AppSettings>,
    private val benefitRepositoryDelegate: Lazy<BenefitRepository>,
    private val getVipPlansUseCaseDelegate: Lazy<GetVipPlansUseCase>,
    private val getVipCenterInfoUseCaseDelegate: Lazy<GetVipCenterInfoUseCase>,
    private val adTaskRewardRunnerDelegate: Lazy<AdTaskRewardRunner>,
    val log: Logger,
) : AbsMviViewModel<
    DownloadSelectState,
    DownloadSelectAction,
    DownloadSelectEffect
>(), KoinComponent {
    private suspend fun fetchQualitiesInto() {
        // The sheet is captured once as q so that, after the suspending fetch, each result can be
        // checked against the sheet that asked for it.
        val q = getState().value.qualitySheet ?: return
        val eps = q.episodes.map { it.episodeNumber }
        // The preferred quality is read before the fetch and keyed by the video id as text; the
        // default pick below falls back on it.
        val preferredQuality = qualitySelectionHelper.getPreferredQuality(videoId.toString())
        val result = when (q.submissionMode) {
            // Single mode expects exactly one episode on the sheet; single() throws if the list is
            // empty or holds more than one.
            DownloadSubmissionMode.Single -> getDownloadEpisodeQualitiesUseCase(
                videoId,
                q.playerCode,
                episodeNumber = eps.single(),
            )
            // A batch asks for qualities of its first episode only and applies them to the whole
            // set; first() throws on an empty episode list.
            DownloadSubmissionMode.Batch -> getDownloadEpisodeQualitiesUseCase(
                videoId,
                q.playerCode,
                episodeNumber = eps.first(),
            )
        }
        result.fold(
            ifLeft = { err ->
                updateState { current ->
                    current.qualitySheet?.takeIf { it.matches(q) }?.let { sheet ->
                        current.copy(
                            qualitySheet = sheet.copy(
                                isLoadingQualities = false,
                                qualityLoadError = qualitySheetErrorText(err),
                            ),
                        )
                    } ?: current
                }
            },
            ifRight = { options ->
                if (ijkBlocksDownload(getState().value.ijkKernelAvailable, options)) {
                    // The source can only be handled by the ijk kernel: remember it and close the sheet.
                    var blocked = false
                    // blocked is set only when this update really changes the state, so the log
                    // line and message below fire once and only for the sheet that asked.
                    updateState { current ->
                        val sheet = current.qualitySheet ?: return@updateState current
                        if (!sheet.matches(q)) return@updateState current
                        blocked = true
                        current.copy(
                            ijkOnlySourceCodes = current.ijkOnlySourceCodes + q.playerCode,
                            qualitySheet = null,
                        )
                    }
                    // If the sheet changed during the fetch, nothing is logged or shown and the
                    // current state stays as it is.
                    if (blocked) {
                        log.i { "ijk_only_source_blocked source=${q.playerCode} episodes=$eps" }
                        poseEffect(DownloadSelectEffect.ShowMessage("当前设备不支持此格式下载"))
                    }
                    return@fold
                }
                updateState { current ->
                    val sheet = current.qualitySheet ?: return@updateState current
                    // A stale response must not overwrite options or the selection of a newer
                    // sheet.
                    if (!sheet.matches(q)) return@updateState current
                    current.copy(
                        qualitySheet = sheet.copy(
                            isLoadingQualities = false,
                            qualityLoadError = null,
                            options = options,
                            selectedQualityCode = selectDefaultQualityCode(options, preferredQuality),
                        ),
                    )
                }
            },
        )
    }

    // Returns null when no shortfall is found. Both byte counts are passed as lambdas so
    // findShortfall decides when to read them.
    private suspend fun findSpaceShortfall(sources: List<Long>): DownloadSpaceEstimator.Shortfall? {
        return DownloadSpaceEstimator.findShortfall(
            sourceIds = sources,
            estimateBytes = { videoDownloadManager.pendingRemainingBytes() },
            availableBytes = { storageManager.getAvailableSpace() },
        )
    }

    private val adTaskRewardRunner: AdTaskRewardRunner by adTaskRewardRunnerDelegate

    private val appSettings: AppSettings by appSettingsDelegate

    private val authRepository: AuthRepository by authRepositoryDelegate

    private val batchDownloadControl: BatchDownloadControl by batchDownloadControlDelegate

    private val batchDownloadStarter: BatchDownloadStarter by batchDownloadStarterDelegate

    private val benefitRepository: BenefitRepository by benefitRepositoryDelegate

    private val cachedPlayRepository: CachedPlayRepository by cachedPlayRepositoryDelegate

    private val getCacheListUseCase: GetCacheListUseCase by getCacheListUseCaseDelegate

    private val getDownloadEpisodeQualitiesUseCase: GetDownloadEpisodeQualitiesUseCase by getDownloadEpisodeQualitiesUseCaseDelegate

    private val getDownloadEpisodesUseCase: GetDownloadEpisodesUseCase by getDownloadEpisodesUseCaseDelegate

    private val getDownloadQuotaUseCase: GetDownloadQuotaUseCase by getDownloadQuotaUseCaseDelegate

    private val getVipCenterInfoUseCase: GetVipCenterInfoUseCase by getVipCenterInfoUseCaseDelegate

    private val getVipPlansUseCase: GetVipPlansUseCase by getVipPlansUseCaseDelegate

    private val loadVideoDetailWithPlayersUseCase: LoadVideoDetailWithPlayersUseCase by loadVideoDetailWithPlayersUseCaseDelegate

    private val qualitySelectionHelper: QualitySelectionHelper by qualitySelectionHelperDelegate

    private val storageManager: StorageManager by storageManagerDelegate

    private val videoDownloadManager: VideoDownloadManager by videoDownloadManagerDelegate

}
