package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.domain.welfare.model.AdTaskCode
import com.yy.myuko.shared.domain.welfare.usecase.GetTaskListUseCase
import com.yy.myuko.shared.presentation.ad.AdTaskOutcome
import com.yy.myuko.shared.presentation.ad.AdTaskRewardRunner

/** Reads the 看广告领会员 banner's quota (the task centre's watch-ad-for-VIP task) and hands the page the result. */
internal suspend fun EpisodeViewModel.loadVipAdQuota() {
    val getTaskList = getKoin().getOrNull<GetTaskListUseCase>() ?: return
    dispatchAction(loadVipAdQuotaAction(onError = { logger.w(it) { "event=vip_ad_quota_load_failed" } }) { getTaskList(forceRefresh = true) })
}

/** 看广告领会员: the watch-ad-for-VIP task's ad, as the exchange sheet runs it; a failure is told, and the quota is read again. */
internal suspend fun EpisodeViewModel.watchVipAd() {
    val runner = getKoin().getOrNull<AdTaskRewardRunner>() ?: return
    runner.run(AdTaskCode.WatchAdGetVip, withLoadingToast = true).collect { outcome ->
        (outcome as? AdTaskOutcome.Failed)?.let { showToast(it.message) }
    }
    loadVipAdQuota()
}
