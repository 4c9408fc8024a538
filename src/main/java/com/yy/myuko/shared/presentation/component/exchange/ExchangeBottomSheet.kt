/*
 * Lays out the coin-to-membership exchange sheet and connects it to an ExchangeViewModel. The
 * composable feeds data into the view model, either supplied by the host or loaded by the view
 * model itself. When the sheet becomes visible it opens the view model on the preferred level. It
 * also turns the view model's effects into toasts and callbacks. ExchangeSheetContent renders the
 * state and sends every tap back as an ExchangeAction. The confirm dialog sits beside the sheet
 * and sends its buttons to the same view model.
 */
package com.yy.myuko.shared.presentation.component.exchange

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.theme.top
import com.yy.myuko.core.ui.foundation.viewmodel.collectSideEffects
import com.yy.myuko.core.ui.foundation.viewmodel.stateCollectAsStateWithLifecycle
import com.yy.myuko.core.ui.foundation.widgets.MyukoModalBottomSheet
import com.yy.myuko.core.ui.foundation.widgets.toast.localToaster
import com.yy.myuko.shared.domain.welfare.model.ExchangePlanGroup
import com.yy.myuko.shared.presentation.widget.ConfirmDialog
import com.yy.myuko.shared.presentation.widget.SingleText
import com.yy.myuko.shared.presentation.widget.SmallButton

/**
 * 金币兑换会员的底部弹层：分组（会员档位）、套餐、余额与兑换确认，背后是 [ExchangeViewModel]。
 *
 * [groups] 为 null 时弹层自己加载套餐与余额；给出时由宿主供数（[coinBalance] 同来）。
 * 兑换成功后依次回调 [onMembershipExchanged]、[onAfterCoinExchange]、[onAfterPay]；
 * 关闭时回调 [onDismiss]、[onVipDismiss] 与 [onClose]。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExchangeBottomSheet(
    visible: Boolean,
    preferredLevelId: String? = null,
    groups: List<ExchangePlanGroup>? = null,
    coinBalance: Long = 0L,
    activeLevelId: String? = null,
    onDismiss: () -> Unit = {},
    onVipDismiss: () -> Unit = {},
    onClose: () -> Unit = {},
    onMembershipExchanged: () -> Unit = {},
    onAfterPay: () -> Unit = {},
    onAfterCoinExchange: () -> Unit = {},
    fromMemberCenter: Boolean = false,
    skipPartiallyExpanded: Boolean = true,
) {
    // The key includes fromMemberCenter, so the member-center sheet and other sheets in the same
    // view model store keep separate state.
    val viewModel = viewModel(key = "exchange-sheet-$fromMemberCenter") { ExchangeViewModel() }
    val state by viewModel.stateCollectAsStateWithLifecycle()
    val toaster = localToaster.current
    // Every close path calls the three dismiss callbacks in this order.
    val dismiss = {
        onDismiss()
        onVipDismiss()
        onClose()
    }

    // On a successful exchange, the server message is shown first, then the three success
    // callbacks run in this order.
    viewModel.collectSideEffects { effect ->
        when (effect) {
            is ExchangeEffect.ShowMessage -> toaster.show(effect.message)
            is ExchangeEffect.ExchangeSuccess -> {
                toaster.show(effect.message)
                onMembershipExchanged()
                onAfterCoinExchange()
                onAfterPay()
            }
        }
    }

    // Host-supplied data wins; without it the sheet loads its own plans and balance once.
    LaunchedEffect(groups, coinBalance, activeLevelId) {
        if (groups != null) {
            // preferredLevelId is passed with the data but is not a key of this effect, so a
            // change to it alone does not resend the data; the Open effect below picks it up.
            viewModel(ExchangeAction.UpdateData(groups, coinBalance, activeLevelId, preferredLevelId))
        } else {
            viewModel(ExchangeAction.LoadData)
        }
    }
    // Because visible is a key, each time the sheet becomes visible Open is sent again with the
    // current preferred level.
    LaunchedEffect(visible, preferredLevelId) {
        if (visible) viewModel(ExchangeAction.Open(preferredLevelId))
    }

    // The early return comes after the effects above, so data loading and effect handling still
    // run while the sheet is hidden.
    if (!visible) return
    MyukoModalBottomSheet(
        onDismissRequest = dismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = skipPartiallyExpanded),
        shape = MyukoTheme.shapes.medium.top(),
    ) {
        // The content only reads state and emits actions; all changes go through dispatchAction.
        ExchangeSheetContent(state = state, onAction = viewModel::dispatchAction)
    }
    // The dialog is drawn outside the sheet and shows whenever showConfirmDialog is set; with no
    // selected plan its message is an empty string.
    ConfirmDialog(
        visible = state.showConfirmDialog,
        message = state.selectedPlan?.let { "确定花费 ${it.cost} 金币兑换 ${it.durationText} 会员吗？" }.orEmpty(),
        onDismiss = { viewModel(ExchangeAction.DismissConfirmDialog) },
        onConfirm = { viewModel(ExchangeAction.ExecuteExchange) },
    )
}

/**
 * Renders one ExchangeState: the balance, the group tabs, the plans of the selected group, the
 * optional ad-reward entry and the action button.
 */
@Composable
private fun ExchangeSheetContent(
    state: ExchangeState,
    onAction: (ExchangeAction) -> Unit,
) {
    val colors = MyukoTheme.colorScheme
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
        SingleText("金币兑换会员", fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        SingleText("当前金币：${state.coinBalance}", color = colors.textAndIconColorSecondary)
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            state.exchangeGroups.forEach { group ->
                val selected = group.key == state.selectedGroupKey
                SingleText(
                    group.name,
                    color = if (selected) colors.brandColor else colors.textAndIconColorPrimary,
                    fontWeight = if (selected) FontWeight.Bold else null,
                    modifier = Modifier.clickable { onAction(ExchangeAction.SelectGroup(group.key)) },
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        // Only the selected group's plans are listed; a selectedGroupKey that matches no group
        // shows no plans.
        state.exchangePlans.forEach { plan ->
            val selected = plan.id == state.selectedPlanId && !state.isAdRewardSelected
            // Modifier order matters here: the border and tint cover the whole row, and the tap
            // area includes the inner 12 dp padding.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp)
                    .border(1.dp, if (selected) colors.brandColor else Color.Transparent, MyukoTheme.shapes.small)
                    .background(colors.bgColorContainer, MyukoTheme.shapes.small)
                    .clickable { onAction(ExchangeAction.SelectPlan(plan.id)) }
                    .padding(12.dp),
            ) {
                // A blank displayName falls back to durationText.
                SingleText(plan.displayName.ifBlank { plan.durationText }, modifier = Modifier.weight(1f))
                SingleText("${plan.cost} 金币")
            }
        }
        // The ad-reward entry appears only while the rewarded ad is available.
        state.visibleAdReward?.let {
            SingleText(
                "看广告领会员",
                color = if (state.isAdRewardSelected) colors.brandColor else colors.textAndIconColorPrimary,
                modifier = Modifier.padding(vertical = 8.dp).clickable { onAction(ExchangeAction.SelectAdReward) },
            )
        }
        Spacer(Modifier.height(12.dp))
        // When the ad reward is selected, the button runs it; otherwise it asks for an exchange
        // confirmation. It stays disabled while an exchange or a claim is running, or while
        // neither a plan nor the ad reward is selected.
        SmallButton(
            onClick = {
                onAction(if (state.isAdRewardSelected) ExchangeAction.WatchAdReward else ExchangeAction.ConfirmExchange)
            },
            modifier = Modifier.fillMaxWidth(),
            text = if (state.isExchanging || state.isClaimingAdReward) "处理中…" else "立即兑换",
            enabled = !state.isExchanging && !state.isClaimingAdReward &&
                (state.isAdRewardSelected || state.selectedPlan != null),
        )
    }
}
