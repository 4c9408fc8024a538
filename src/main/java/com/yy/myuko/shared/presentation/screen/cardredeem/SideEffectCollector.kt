/*
 * A FlowCollector for card-redeem effects. It shows each toast through showSucceedIfTrue with the
 * effect's succeed flag, and it handles NavigateBack by calling onBack.
 */
package com.yy.myuko.shared.presentation.screen.cardredeem

import com.yy.myuko.core.ui.foundation.widgets.toast.Toaster
import com.yy.myuko.core.ui.foundation.widgets.toast.showSucceedIfTrue
import kotlinx.coroutines.flow.FlowCollector

/** 卡密兑换屏效果：吐司按成败显示，NavigateBack 回到上一页。 */
class SideEffectCollector(
    private val onBack: () -> Unit,
    private val toaster: Toaster,
) : FlowCollector<CardRedeemEffect> {
    override suspend fun emit(value: CardRedeemEffect) {
        when (value) {
            is CardRedeemEffect.ShowToast -> toaster.showSucceedIfTrue(value.message, value.succeed)
            CardRedeemEffect.NavigateBack -> onBack()
        }
    }
}
