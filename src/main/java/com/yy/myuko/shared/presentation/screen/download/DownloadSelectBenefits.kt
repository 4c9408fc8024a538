/*
 * Extension functions that tie DownloadSelectViewModel to BenefitRepository. One keeps the state's
 * download top-up SKUs and today-active flag in step with the catalog and the user's benefits. The
 * other asks the repository to refresh.
 */
package com.yy.myuko.shared.presentation.screen.download

import com.yy.myuko.shared.domain.benefit.BenefitRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/** 权益目录里"下载与缓存"卡组的分组 id。 */
private const val DOWNLOAD_CARD_GROUP = "download"

/**
 * 跟随权益目录与我的权益：下载卡组的套餐作为充值入口，其中任一权益今日生效即为下载权益生效。
 */
internal fun DownloadSelectViewModel.observeBenefitUpdates(repository: BenefitRepository, scope: CoroutineScope) {
    // combine emits only after both flows have emitted once, and then recomputes on each emission
    // of either flow.
    combine(repository.catalog, repository.mine) { catalog, mine ->
        val skus = catalog?.skus?.filter { it.groupId == DOWNLOAD_CARD_GROUP }
        // A null catalog gives an empty key set. activeToday is then false when the user's items
        // exist, and null when any part of mine is null.
        val keys = skus.orEmpty().map { it.benefitKey }.toSet()
        val activeToday = mine?.mine?.items?.values?.any { it.benefitKey in keys && it.active }
        skus to activeToday
    }.onEach { (skus, activeToday) ->
        updateState { copy(downloadTopupSkus = skus, downloadBenefitTodaySource = activeToday) }
    }.launchIn(scope)
}

/** 拉取权益目录；失败只记日志，弹窗里不显示充值套餐。 */
internal suspend fun DownloadSelectViewModel.loadBenefitCatalog(repository: BenefitRepository) {
    // A failure is only logged; this function puts nothing into state itself.
    repository.refresh().onLeft { error -> log.w { "下载充值套餐加载失败: $error" } }
}
