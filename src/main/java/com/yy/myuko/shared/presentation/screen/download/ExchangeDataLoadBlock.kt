/*
 * Loads the coin-exchange section. VIP plans and, for logged-in users, VIP center info are fetched
 * concurrently and then merged into one UpdateExchangeData action. A plan failure puts the whole
 * section into an error state. A center failure is only logged and falls back to a zero balance.
 */
package com.yy.myuko.shared.presentation.screen.download

import com.yy.myuko.shared.domain.welfare.model.toExchangePlanGroup

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

// 加载币兑换方案(VIP 方案组 + 余额)
internal suspend fun CoroutineScope.loadExchangeData(viewModel: DownloadSelectViewModel) {
    val plansDeferred = async { viewModel.getVipPlansUseCase() }
    // Login is read once at the start. Guests skip the center call, so their balance is 0 and the
    // level id can only come from the plans.
    val centerDeferred = if (viewModel.state.value.isLoggedIn) {
        async { viewModel.getVipCenterInfoUseCase() }
    } else {
        null
    }
    val plansResult = plansDeferred.await()
    val centerResult = centerDeferred?.await()

    // 方案加载失败:整块兑换区走错误态
    val error = plansResult.leftOrNull()
    if (error != null) {
        viewModel.updateState { copy(isExchangeDataLoading = false, exchangeDataErrorMessage = error.message) }
        return
    }
    // A failed center result is logged and mapped to 0. Otherwise the balance is coinBalance, and
    // an absent result or null balance also gives 0.
    val balance = centerResult?.leftOrNull()?.also { warnError ->
        viewModel.log.w { "LoadExchangeData: getVipCenterInfo 失败: ${warnError.message}" }
    }?.let { 0L } ?: centerResult?.getOrNull()?.coinBalance ?: 0L
    // 平铺具体套餐
    val groups = plansResult.getOrNull()?.groups.orEmpty()
    val plans = groups.flatMap { it.plans }
    val groupedPlans = groups.map { it.toExchangePlanGroup() }
    // The level id prefers a non-blank id from the plans. Failing that, it uses the center's id,
    // but only if isVip is true and the id is non-blank. For example, a blank plan id with center
    // isVip=true and id "3" gives "3", while isVip=false gives null.
    val currentLevelId = plansResult.getOrNull()?.currentVipLevelId?.takeIf { it.isNotBlank() }
        ?: centerResult?.getOrNull()?.takeIf { it.isVip }?.currentLevelId?.takeIf { it.isNotBlank() }

    viewModel.dispatchAction(
        DownloadSelectAction.UpdateExchangeData(
            plans = plans,
            coinBalance = balance,
            currentLevelId = currentLevelId,
            exchangeGroups = groupedPlans
        )
    )
}
