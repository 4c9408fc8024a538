/*
 * Holds the immutable UI state of the episode download picker and derives everything the screen
 * shows from its raw fields. Episodes flow through displayEpisodes, which deduplicates, sorts and
 * flags them. They are then split into 50-item pages in episodePages, and visibleEpisodes picks
 * the page at selectedPageIndex. The quota sets maxSelectionCount, and together with the
 * selectable set that count drives the full-selection flags and hints. Every derived value is a
 * getter recomputed on each read, and changes are made through copy(), as toggleEpisodeSort does.
 */
package com.yy.myuko.shared.presentation.screen.download

import androidx.compose.runtime.Stable
import com.yy.myuko.shared.domain.benefit.BenefitSku
import com.yy.myuko.shared.domain.download.model.BatchEpisodeReason
import com.yy.myuko.shared.domain.download.model.DownloadEpisode
import com.yy.myuko.shared.domain.download.model.DownloadQuota
import com.yy.myuko.shared.domain.download.model.EpisodeDownloadStatus
import com.yy.myuko.shared.domain.welfare.model.ExchangePlan
import com.yy.myuko.shared.domain.welfare.model.ExchangePlanGroup
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.VerticalPlaySourcePanelItem

/**
 * Derived getters are not cached, so reading several of them, such as visibleEpisodes inside
 * isCurrentPageFullySelected, rebuilds displayEpisodes and episodePages each time.
 */
@Stable
data class DownloadSelectState(
    private val videoId: Long = 0L,
    val videoTitle: String = "",
    val episodes: List<DownloadEpisode> = emptyList(),
    val quota: DownloadQuota? = null,
    val isLoading: Boolean = true,
    val isEpisodeLoadFailed: Boolean = false,
    val isLoggedIn: Boolean = true,
    /** 是否展示「看广告领次数」入口 */
    val isRewardedAdAvailable: Boolean = false,
    val playSources: List<VerticalPlaySourcePanelItem> = emptyList(),
    /** sourceCode -> 该播放源更新到的最新集号；用于在选择线路时标注"更新至第N集" */
    val playSourceEpisodeCounts: Map<String, Int> = emptyMap(),
    val selectedSourceCode: String? = null,
    val ijkKernelAvailable: Boolean = true,
    /**
     * 当前视频下"只有 IJK 一种解码器"的源码集合。
     * ijk 内核不可用时据此判断所选线路是否不可用。空集合表示没有这类源。
     */
    val ijkOnlySourceCodes: Set<String> = emptySet(),
    val showPlaySourcePanel: Boolean = false,
    val showQuotaExhaustedSheet: Boolean = false,
    val quotaSheetReason: DownloadQuotaSheetReason = DownloadQuotaSheetReason.Exhausted,
    val showLoginRequiredSheet: Boolean = false,
    val downloadTopupSkus: List<BenefitSku>? = null,
    /**
     * 下载权益今日是否生效；true=生效，false/null=非权益。
     * UI 只读派生属性（showBenefitActive）。
     */
    private val downloadBenefitTodaySource: Boolean? = null,
    val cachingBadgeCount: Int = 0,
    // 多选下载
    val isMultiSelect: Boolean = false,
    val selectedEpisodeNumbers: Set<Int> = emptySet(),
    // 分页：当前页下标（每页 50 集）
    val selectedPageIndex: Int = 0,
    val isEpisodeDesc: Boolean = false,
    val batchRejectedReasons: Map<Int, BatchEpisodeReason> = emptyMap(),
    val isSubmittingDownload: Boolean = false,
    val episodeDownloadStatuses: Map<Int, EpisodeDownloadStatus> = emptyMap(),
    val pendingDownloads: Map<Int, PendingDownloadState> = emptyMap(),
    val qualitySheet: QualitySheetState? = null,
    /** 待确认重新下载的集号 */
    val incompleteRedownloadEpisode: Int? = null,
    /** 待确认重试的失败集号 */
    val failedRetryConfirmEpisode: Int? = null,
    // ── 兑换入口相关字段 ──
    /** 全量兑换方案 */
    private val exchangePlans: List<ExchangePlan> = emptyList(),
    /** 下载页兑换分组 */
    val exchangeGroups: List<ExchangePlanGroup> = emptyList(),
    /** 当前秘币余额 */
    val coinBalance: Long = 0L,
    /** 当前用户的等级 level_id */
    private val currentLevelId: String? = null,
    /** 兑换数据加载中 */
    val isExchangeDataLoading: Boolean = false,
    /** 兑换数据加载失败的错误文案 */
    private val exchangeDataErrorMessage: String? = null,
) {
    val displayEpisodes: List<DownloadEpisodeUiItem>
        get() {
            // 按集号去重后按集号升序排列
            val uniqueEpisodes = episodes.distinctBy { it.episodeNumber }
            // distinctBy keeps the first entry for each episode number in the original list order,
            // and the survivors are then ordered ascending.
            val sortedEpisodes = uniqueEpisodes.sortedBy { it.episodeNumber }
            // This flag depends only on the selected source, so it is computed once and the same
            // value is applied to every episode.
            val ijkBlocked = isSelectedSourceIjkBlocked
            return sortedEpisodes.map { episode ->
                val displayName = episode.name.ifBlank { "第${episode.episodeNumber}集" }
                // Only a NO_SOURCE rejection marks the source as unavailable. Any other rejection
                // reason still reports the source as available, but the non-null rejectionReason
                // keeps the episode out of selectableEpisodeNumbers.
                val sourceAvailable = batchRejectedReasons[episode.episodeNumber] != BatchEpisodeReason.NO_SOURCE
                DownloadEpisodeUiItem(
                    episodeNumber = episode.episodeNumber,
                    name = displayName,
                    isVip = episode.isVip,
                    sourceAvailable = sourceAvailable,
                    rejectionReason = batchRejectedReasons[episode.episodeNumber],
                    ijkUnsupported = ijkBlocked,
                )
            }
        }

    val episodePages: List<List<DownloadEpisodeUiItem>>
        get() {
            val pageSize = 50
            // 先按升序 50 集一页分组
            val ascPages = displayEpisodes.chunked(pageSize)
            // 倒序时页序与页内顺序同时翻转
            return if (isEpisodeDesc) {
                // Example with 120 episodes: the ascending pages are 1–50, 51–100 and 101–120. In
                // descending order they become 120–101, 100–51 and 50–1.
                ascPages.asReversed().map { it.asReversed() }
            } else {
                ascPages
            }
        }
    val maxSelectionCount: Int
        get() = when {
            !isLoggedIn -> 0
            // A missing or unlimited quota allows the per-batch maximum of 50. A remaining count
            // of 0 gives 0, and isSelectionFull never treats 0 as full.
            quota == null || quota.isUnlimited -> 50
            else -> minOf(50, quota.remaining)
        }

    /**
     * 展示给线路选择面板的列表：在 [playSources] 基础上，为命中
     * [playSourceEpisodeCounts] 的线路追加"（更新至第N集）"后缀。
     */
    val playSourceSheetItems: List<VerticalPlaySourcePanelItem>
        get() = playSources.map { item ->
            val latestEp = playSourceEpisodeCounts[item.playerCode]
            if (latestEp != null) {
                // padStart only pads single-digit numbers, so 7 becomes "07" while 12 and 120 stay
                // unchanged.
                item.copy(title = "${item.title}（更新至第${latestEp.toString().padStart(2, '0')}集）")
            } else {
                item
            }
        }

    val quotaText: String
        get() = when {
            !isLoggedIn -> ""
            // A logged-in user whose quota has not arrived yet sees the loading text instead of a
            // count.
            quota == null -> "加载中…"
            quota.isUnlimited -> "无限下载中"
            else -> "今日剩余免费下载次数：${quota.remaining} 次"
        }

    val selectableEpisodeNumbers: Set<Int>
        get() = displayEpisodes
            .asSequence()
            .filter { it.sourceAvailable && !it.ijkUnsupported && it.rejectionReason == null && getEpisodeStatus(it.episodeNumber) == EpisodeDownloadStatus.None.INSTANCE }
            .map { it.episodeNumber }
            .toSet()

    val selectedEpisodes: List<DownloadEpisode>
        get() = episodes
            .filter { it.episodeNumber in selectedEpisodeNumbers }
            .distinctBy { it.episodeNumber }  // 防重：选集列表内 episodeNumber 应唯一，但防呆
            .sortedBy { it.episodeNumber }

    val selectedSourceTitle: String
        get() = playSources.find { it.playerCode == selectedSourceCode }?.title ?: "默认线路"

    val selectionLimitHint: String?
        get() = when {
            !isSelectionFull -> null
            // Example: with 3 remaining downloads, maxSelectionCount is 3, and once 3 episodes are
            // picked the hint names 3.
            maxSelectionCount < 50 ->
                "最多可选择剩余次数对应的 $maxSelectionCount 集"
            else -> "单次最多选择 50 集"
        }

    /**
     * UI 入口（底部按钮 / 配额条）是否展示下载权益生效态的统一判定。
     */
    val showBenefitActive: Boolean
        get() = downloadBenefitActiveCard(isLoggedIn, quota, downloadBenefitTodaySource)

    // A null quota counts as not VIP-unlimited, so the guide can show before the quota loads.
    val showBenefitGuide: Boolean
        get() = isRewardedAdAvailable && isLoggedIn && (quota?.vipUnlimited != true)

    val visibleEpisodes: List<DownloadEpisodeUiItem>
        get() = episodePages.getOrNull(selectedPageIndex) ?: episodePages.firstOrNull() ?: emptyList()

    fun getEpisodeStatus(episodeNumber: Int): EpisodeDownloadStatus {
        return episodeDownloadStatuses[episodeNumber] ?: EpisodeDownloadStatus.None.INSTANCE
    }

    fun isCappedBySelectionLimit(episodeNumber: Int): Boolean {
        // Marks episodes that could be picked but are blocked only because the selection cap has
        // been reached.
        return isSelectionFull && episodeNumber !in selectedEpisodeNumbers && episodeNumber in selectableEpisodeNumbers
    }

    val isCurrentPageFullySelected: Boolean
        get() {
            val episodeNumbersInPage = visibleEpisodes.map { it.episodeNumber }
            val selectableInPage = episodeNumbersInPage.filter { it in selectableEpisodeNumbers }
            val selectedSelectableInPage = selectableInPage.count { it in selectedEpisodeNumbers }
            // The page counts as fully selected when all of its selectable episodes are chosen, or
            // when some are chosen and the global cap has been hit. Example: with a cap of 3 and 3
            // of the page's 50 selectable episodes chosen, the result is true.
            return selectableInPage.isNotEmpty() && (
                selectedSelectableInPage == selectableInPage.size ||
                    (selectedSelectableInPage > 0 && selectedEpisodeNumbers.size >= maxSelectionCount)
                )
        }

    // The state is full only in multi-select mode. A cap of 0 (logged out, or no remaining quota)
    // is never reported as full.
    val isSelectionFull: Boolean get() = isMultiSelect && maxSelectionCount > 0 && selectedEpisodeNumbers.size >= maxSelectionCount

    val isSelectedSourceIjkBlocked: Boolean
        get() = !ijkKernelAvailable && selectedSourceCode in ijkOnlySourceCodes

    fun toggleEpisodeSort(): DownloadSelectState {
        // pageCountBefore is actually the last page index, clamped to 0 when there are no pages.
        val pageCountBefore = (episodePages.size - 1).coerceAtLeast(0)
        // Mirroring the index keeps the same episodes on screen after the page order reverses.
        // With 3 pages, index 0 becomes 2, and an index of 5 is clamped to 2 and then becomes 0.
        val flipped = pageCountBefore - selectedPageIndex.coerceIn(0, pageCountBefore)
        return copy(isEpisodeDesc = !isEpisodeDesc, selectedPageIndex = flipped)
    }
}
