/*
 * Shows a modal bottom sheet for buying an effect product with coins. EffectExchangeSheet holds
 * all the state: the loaded balance, the balance reported after an exchange, whether the confirm
 * dialog is open, and whether an exchange is running. It passes plain values and callbacks down to
 * the stateless EffectExchangeSheetContent. Tapping exchange opens the confirm dialog, and
 * confirming runs onExecute, which checks the in-flight flag and the balance before launching
 * exchangeProduct. exchangeProduct reports in-flight changes and the new balance back through
 * callbacks. ExchangeProductCard draws the preview, the name and the cost.
 */
package com.yy.myuko.shared.presentation.component.exchange

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.theme.top
import com.yy.myuko.core.ui.foundation.widgets.MyukoModalBottomSheet
import com.yy.myuko.core.ui.foundation.widgets.toast.localToaster
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.GoldCoin
import com.yy.myuko.shared.presentation.toast.ToastMessage
import com.yy.myuko.shared.presentation.widget.ConfirmDialog
import com.yy.myuko.shared.presentation.widget.SingleText

import kotlinx.coroutines.launch

/**
 * A static local whose default gateway is built from Koin only when no provider supplies one, so a
 * screen or test can provide a different gateway. Replacing the provided value recomposes the
 * whole subtree beneath the provider.
 */
val LocalDanmakuEffectExchangeGateway: ProvidableCompositionLocal<DanmakuEffectExchangeGateway> = staticCompositionLocalOf {
    BenefitDanmakuEffectExchangeGateway.fromKoin()
}

@Composable
fun EffectExchangeSheet(
    skuId: String,
    product: ExchangeProduct,
    onDismiss: () -> Unit,
    onExchanged: () -> Unit,
    onGoToTaskCenter: () -> Unit = {},
) {
    val gateway = LocalDanmakuEffectExchangeGateway.current
    val toaster = localToaster.current
    val scope = rememberCoroutineScope()
    // Set only through the onBalanceChange callback given to exchangeProduct, and used in
    // preference to the loaded balance once it is non-null.
    var recordedBalance by remember { mutableStateOf<Long?>(null) }
    // Starts as null and fetches the balance once per gateway. A different gateway instance
    // restarts the fetch.
    val loadedBalance by produceState<Long?>(initialValue = null, gateway) {
        value = gateway.balance()
    }
    // Toggled by the exchange button, the dialog's cancel action and onExecute, and never by the
    // sheet itself.
    var showConfirm by remember { mutableStateOf(false) }
    // Guards against starting a second exchange while one is running, for example after a repeated
    // confirm.
    var exchanging by remember { mutableStateOf(false) }

    MyukoModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        backgroundColor = MyukoTheme.colorScheme.bgColorContainer
            .compositeOver(MyukoTheme.colorScheme.bgColorPage),
        shape = MyukoTheme.shapes.medium.top(),
        dragHandle = null,
    ) {
        // A recorded balance wins over the loaded one. If 500 was loaded and an exchange then
        // reports 300, the sheet shows 300. The value stays null until either source has one.
        val balance = recordedBalance ?: loadedBalance
        // onExecute closes the dialog before any check, so the dialog closes even when the
        // exchange is rejected or already running.
        EffectExchangeSheetContent(
            product = product,
            balance = balance,
            showConfirm = showConfirm,
            onExchangeClick = { showConfirm = true },
            onCancelConfirm = { showConfirm = false },
            onExecute = {
                showConfirm = false
                if (exchanging) return@EffectExchangeSheetContent
                if (balance != null && balance < product.cost) {
                    // Reached only when the balance is known and below the cost. With a balance of
                    // 50 and a cost of 100, this shows the toast and the gateway is never called.
                    // A null balance skips this check and goes on to the exchange.
                    toaster.show(ToastMessage.map("金币不足", tag = "EffectExchangeSheet"))
                    return@EffectExchangeSheetContent
                }
                exchanging = true
                scope.launch {
                    // exchanging is set to true before launch, so a second onExecute in the same
                    // frame already sees it. exchangeProduct receives a callback to change the
                    // flag and another to record the balance it reports.
                    exchangeProduct(gateway, skuId, product, toaster, onExchanged, onExchangeInFlightChange = { exchanging = it },
                        onBalanceChange = { recordedBalance = it }
                    )
                }
            },
            onDismiss = onDismiss,
            onGoToTaskCenter = onGoToTaskCenter,
        )
    }
}

/**
 * Stateless rendering of the sheet. Every state change goes out through the callbacks, which makes
 * it usable on its own with fixed inputs.
 */
@Composable
fun EffectExchangeSheetContent(
    product: ExchangeProduct,
    balance: Long?,
    showConfirm: Boolean,
    onExchangeClick: () -> Unit,
    onCancelConfirm: () -> Unit,
    onExecute: () -> Unit,
    onDismiss: () -> Unit,
    onGoToTaskCenter: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val memberColors = rememberExchangeMemberColors(null)
    // Always composed. Its visibility follows showConfirm, and a tap outside it counts as a
    // dismissal.
    ConfirmDialog(
        visible = showConfirm,
        message = exchangeConfirmMessage(product.cost, product.name),
        onDismiss = onCancelConfirm,
        onConfirm = onExecute,
        dismissOnClickOutside = true,
    )
    Column(
        modifier.fillMaxWidth().testTag("effect_exchange_sheet"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        ExchangeHeader(
            onDismiss = onDismiss,
            title = product.title,
        )
        Column(
            Modifier.padding(top = MyukoTheme.paddings.huge),
            verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.huge),
            horizontalAlignment = Alignment.Start
        ) {
            ExchangeProductCard(product = product)
            Column(
                modifier = Modifier.padding(horizontal = MyukoTheme.paddings.huge),
                verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.huge),
                horizontalAlignment = Alignment.Start
            ) {
                Box(
                    modifier = Modifier.testTag("effect_exchange_balance"),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // While the balance is loading, an invisible row with no semantics and a no-op
                    // click keeps the same height as the real row, so the content below does not
                    // shift when the balance arrives.
                    if (balance == null) {
                        ExchangeBalanceRow(
                            count = 0,
                            colors = memberColors,
                            prompt = ExchangeTaskCenterPrompt.InsufficientCoins,
                            onClick = {},
                            modifier = Modifier
                                .testTag("effect_exchange_balance_placeholder")
                                .alpha(0f)
                                .clearAndSetSemantics { },
                        )
                    } else {
                        ExchangeBalanceRow(
                            count = balance,
                            colors = memberColors,
                            prompt = ExchangeTaskCenterPrompt.InsufficientCoins,
                            onClick = onGoToTaskCenter,
                        )
                    }
                }
                // Only a known balance below the cost produces a message. With a cost of 100 and a
                // balance of 30, it names a shortfall of 70. With an unknown balance or enough
                // coins, the value is null.
                val insufficientSummaryMessage =
                    if (balance != null && product.cost > balance) {
                        "金币不足，还差 ${product.cost - balance} 金币"
                    } else {
                        null
                    }
                // Both show flags are false and the task-center callback is empty. The shortfall
                // reaches this area only through insufficientSummaryMessage, and the exchange
                // button always calls onExchangeClick.
                ExchangeCtaArea(
                    colors = memberColors,
                    showInsufficientBalance = false,
                    showInsufficientSummary = false,
                    onExchange = onExchangeClick,
                    onGoToTaskCenter = {},
                    insufficientSummaryMessage = insufficientSummaryMessage,
                )
            }
        }
    }
}

@Composable
private fun ExchangeProductCard(product: ExchangeProduct) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = MyukoTheme.paddings.huge).testTag("effect_exchange_product"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.huge)
    ) {
        // A fixed 120 by 68 dp preview, clipped to the small shape over a fixed background colour.
        // product.image() is drawn centred inside it.
        Box(
            Modifier.testTag("effect_exchange_preview").size(width = 120.dp, height = 68.dp)
                .clip(MyukoTheme.shapes.small).background(Color(0xFF1E1E24)),
            contentAlignment = Alignment.Center
        ) {
            product.image()
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
            horizontalAlignment = Alignment.Start
        ) {
            SingleText(
                product.name,
                color = MyukoTheme.colorScheme.textAndIconColorPrimary,
                style = MyukoTheme.typography.titleSmall
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall)
            ) {
                // Decorative icon, so it has no content description.
                Image(AppIcons.GoldCoin, null, Modifier.size(16.dp))
                // The cost appears as its plain number, and the test tag lets tests read it.
                SingleText(
                    product.cost.toString(), Modifier.testTag("effect_exchange_cost"),
                    color = MyukoTheme.colorScheme.textAndIconColorPrimary,
                    style = MyukoTheme.typography.bodySmall.copy(fontWeight = FontWeight.Medium)
                )
            }
        }
    }
}
