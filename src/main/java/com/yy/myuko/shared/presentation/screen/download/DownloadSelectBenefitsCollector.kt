/*
 * Feeds a flow of benefit plans, each paired with a loaded flag, into the download-select view
 * model's state.
 */
package com.yy.myuko.shared.presentation.screen.download

import com.yy.myuko.shared.domain.benefit.BenefitSku

import kotlinx.coroutines.flow.FlowCollector

/**
 * 收集权益套餐列表及其加载标志，每次 emit 替换状态中的对应字段。
 */
internal class DownloadSelectBenefitsCollector(
    private val viewModel: DownloadSelectViewModel,
) : FlowCollector<Pair<List<BenefitSku>, Boolean>> {
    override suspend fun emit(value: Pair<List<BenefitSku>, Boolean>) {
        val (livePlans, livePlansLoaded) = value
        // Only the two plan fields change, and the copy leaves every other state field as it is.
        viewModel.updateState {
            copy(
                benefitPlans = livePlans,
                benefitPlansLoaded = livePlansLoaded,
            )
        }
    }
}
