/*
 * Two pure checks for the home interstitial: whether a failed ad result counts as a not-ready
 * miss, and whether any of its placements is already preloaded.
 */
package com.yy.myuko.shared.presentation.screen.main.home

import arrow.core.Either
import com.yy.myuko.feature.ad.facade.AdClient
import com.yy.myuko.feature.ad.facade.AdType
import com.yy.myuko.shared.domain.ad.AdError
import com.yy.myuko.shared.domain.ad.AdSuccess
import com.yy.myuko.shared.domain.ad.AdvertisingState
import com.yy.myuko.shared.domain.ad.AdSlot.HomeInterstitial

/**
 * 判断广告结果是否为首页插屏「未就绪」类未命中：只认未填充/超时/加载失败；
 * 成功与其余错误均返回 false。
 */
internal fun isHomeInterstitialNotReadyMiss(result: Either<AdError, AdSuccess>): Boolean = result.fold(
    ifLeft = { error -> error is AdError.NoFill || error is AdError.Timeout || error is AdError.LoadFailed },
    ifRight = { false },
)

/**
 * 首页插屏是否已预载：取默认位与 portrait 位的 placement id（去空、去重），任一位已预载即为 true；
 * 查询抛异常视为未预载。
 */
internal fun isHomeInterstitialPreloaded(client: AdClient?, state: AdvertisingState?): Boolean {
    // A missing client or missing state means nothing can be reported as preloaded.
    if (client == null || state == null) return false
    val placementIds = listOfNotNull(
        state.placementId(HomeInterstitial),
        state.placementIdPortrait(HomeInterstitial),
    ).filter { it.isNotEmpty() }.distinct()
    // If both ids are null or empty, no query is made.
    if (placementIds.isEmpty()) return false
    // any stops at the first preloaded id. A query that throws counts as not preloaded, and the
    // next id is tried.
    return placementIds.any { placementId ->
        runCatching { client.isPreloaded(AdType.Reward, placementId) }.getOrDefault(false)
    }
}
