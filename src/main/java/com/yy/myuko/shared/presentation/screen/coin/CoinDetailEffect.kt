/*
 * Declares the coin detail screen's one-off effects, and a collector that shows each ShowMessage
 * as a failure toast through the given Toaster.
 */
package com.yy.myuko.shared.presentation.screen.coin

import com.yy.myuko.core.ui.foundation.widgets.toast.Toaster
import com.yy.myuko.core.ui.foundation.widgets.toast.failed
import kotlinx.coroutines.flow.FlowCollector

/** 金币明细页效果。 */
sealed interface CoinDetailEffect {
    data class ShowMessage(val message: String) : CoinDetailEffect
}

/** 加载失败的提示以失败吐司显示。 */
class CoinDetailSideEffectCollector(private val toaster: Toaster) : FlowCollector<CoinDetailEffect> {
    override suspend fun emit(value: CoinDetailEffect) {
        // The when must cover every subtype of the sealed interface, so adding an effect needs a
        // new branch here.
        when (value) {
            is CoinDetailEffect.ShowMessage -> toaster.failed(value.message)
        }
    }
}

