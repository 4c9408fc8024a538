/*
 * Connects the unlock sheet to the benefit purchase flow. rememberVipUnlockTopupPurchase owns a
 * BenefitPurchaseViewModel and turns its effects into toasts and sheet callbacks. It shows a
 * confirm dialog while a purchase waits for confirmation. It returns a VipUnlockTopupPurchase
 * whose buy callback starts the purchase for one SKU.
 */
package com.yy.myuko.shared.presentation.component.exchange

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.viewmodel.compose.viewModel
import com.yy.myuko.core.ui.foundation.viewmodel.collectSideEffects
import com.yy.myuko.core.ui.foundation.viewmodel.stateCollectAsStateWithLifecycle
import com.yy.myuko.core.ui.foundation.widgets.toast.localToaster
import com.yy.myuko.shared.domain.benefit.BenefitSku
import com.yy.myuko.shared.presentation.screen.skinstore.BenefitPurchaseAction
import com.yy.myuko.shared.presentation.screen.skinstore.BenefitPurchaseEffect
import com.yy.myuko.shared.presentation.screen.skinstore.BenefitPurchaseTarget
import com.yy.myuko.shared.presentation.screen.skinstore.BenefitPurchaseViewModel
import com.yy.myuko.shared.presentation.widget.ConfirmDialog

/**
 * 解锁弹层里的「充值权益」购买入口：[onBuySku] 为 null 时不可购买。
 * 购买走权益购买流程（确认、扣币、结果复核）。
 */
class VipUnlockTopupPurchase(
    val skus: List<BenefitSku>,
    val onBuySku: ((BenefitSku) -> Unit)?,
)

/**
 * 记住一个购买入口：点 SKU 先弹确认，确认后扣币购买；购买成功时关闭弹层并回调 [onPrivilegeGranted]。
 * 没有可购买的 SKU 时入口不可用。
 */
@Composable
fun rememberVipUnlockTopupPurchase(
    skus: List<BenefitSku>,
    onDismissSheet: () -> Unit,
    onPrivilegeGranted: () -> Unit,
): VipUnlockTopupPurchase {
    /**
     * The key is fixed, so every call within the same view model store shares one purchase view
     * model.
     */
    val viewModel = viewModel(key = "vip-unlock-topup") { BenefitPurchaseViewModel() }
    val state by viewModel.stateCollectAsStateWithLifecycle()
    val toaster = localToaster.current
    /**
     * rememberUpdatedState lets the effect handler call the latest callbacks even after the caller
     * passes new lambdas.
     */
    val dismissSheet by rememberUpdatedState(onDismissSheet)
    val granted by rememberUpdatedState(onPrivilegeGranted)

    viewModel.collectSideEffects { effect ->
        when (effect) {
            is BenefitPurchaseEffect.ShowMessage -> toaster.show(effect.message)
            is BenefitPurchaseEffect.Confirming -> toaster.show(effect.message)
            is BenefitPurchaseEffect.Succeeded -> {
                toaster.show(effect.message)
                // On success the sheet is dismissed before onPrivilegeGranted runs.
                dismissSheet()
                granted()
            }
            is BenefitPurchaseEffect.CoinShort -> toaster.show("金币不足")
            is BenefitPurchaseEffect.BuyFailed -> toaster.show(effect.message)
        }
    }

    /**
     * Any confirming target makes the dialog visible, but only a Buy target gets a message; other
     * targets show an empty one.
     */
    val confirming = state.confirming
    ConfirmDialog(
        visible = confirming != null,
        message = (confirming as? BenefitPurchaseTarget.Buy)?.sku?.let { "确定购买「${it.displayName}」吗？" }.orEmpty(),
        onDismiss = { viewModel(BenefitPurchaseAction.Dismiss) },
        onConfirm = { viewModel(BenefitPurchaseAction.Confirm) },
    )

    /**
     * The entry is rebuilt only when skus or the view model change; an empty list gives a null
     * onBuySku, which marks the entry unusable.
     */
    return remember(skus, viewModel) {
        VipUnlockTopupPurchase(
            skus = skus,
            onBuySku = if (skus.isEmpty()) null else { sku -> viewModel(BenefitPurchaseAction.RequestBuy(sku)) },
        )
    }
}
