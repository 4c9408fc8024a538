/*
 * Renders a card-code redemption screen driven by a view model. CardRedeemScreen collects the
 * model's state and side effects, then passes the state and a dispatch callback to
 * CardRedeemContent. CardRedeemContent keeps no state of its own apart from the text field. User
 * input flows back as CardRedeemAction values, and the view model answers with a new
 * CardRedeemState. CardRedeemScaffold fixes the vertical order of nav bar, password field,
 * optional info block and query button, while a ConfirmDialog overlays it when the state asks. The
 * preview block and the dialog message build the same benefit, status and expiry lines from a
 * CardRedeemInfoResponse through separate, parallel code.
 */
package com.yy.myuko.shared.presentation.screen.cardredeem

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.yy.myuko.core.ui.foundation.extension.TextFieldSyncEffect
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.widgets.toast.LocalToaster
import com.yy.myuko.shared.data.cardredeem.model.CardRedeemInfoResponse
import com.yy.myuko.shared.presentation.widget.ConfirmDialog
import com.yy.myuko.shared.presentation.widget.InputTextField
import com.yy.myuko.shared.presentation.widget.NavBar
import com.yy.myuko.shared.presentation.widget.UniversalButton

// =============== UI 层 ===============
@Composable
fun CardRedeemContent(state: CardRedeemState, onAction: (CardRedeemAction) -> Unit, modifier: Modifier = Modifier) {
    // rememberTextFieldState uses state.cardPassword only as the initial text, so later state
    // changes reach the field only through TextFieldSyncEffect below.
    val inputState = rememberTextFieldState(state.cardPassword)

    // Keeps the local text field and state.cardPassword in step and reports edits as
    // CardPasswordChanged actions, so the view model owns the password value.
    TextFieldSyncEffect(inputState, state.cardPassword) {
        onAction(CardRedeemAction.CardPasswordChanged(it))
    }

    // The query button shows a spinner during both QueryingInfo and Redeeming, while whether it
    // can be pressed comes separately from state.isActionEnabled.
    CardRedeemScaffold(
        modifier = modifier
            .background(MyukoTheme.colorScheme.bgColorPage)
            .fillMaxSize(),
        topBar = {
            NavBar(
                title = "卡密兑换",
                onBack = { onAction(CardRedeemAction.Back) }
            )
        },
        passwordInput = {
            InputTextField(
                state = inputState,
                placeholderText = "请输入卡密"
            )
        },
        infoBlock = {
            state.cardRedeemInfo?.let {
                // Shown only when cardRedeemInfo is non-null, and the spacer after it sits inside
                // the same let, so no gap appears when there is no info.
                CardRedeemInfoBlock(
                    state = state
                )
                Spacer(Modifier.height(MyukoTheme.paddings.large))
            }
        },
        queryButton = {
            UniversalButton(
                modifier = Modifier.fillMaxWidth(),
                text = "查询权益",
                enabled = state.isActionEnabled,
                isLoading = state.cardRedeemUiState == CardRedeemUiState.QueryingInfo || state.cardRedeemUiState == CardRedeemUiState.Redeeming,
                onClick = { onAction(CardRedeemAction.QueryInfo) }
            )
        }
    )

    // The dialog is outside the scaffold so it overlays the whole screen, and with no info loaded
    // its message falls back to an empty string.
    ConfirmDialog(
        visible = state.showConfirmDialog,
        message = state.cardRedeemInfo?.toRedeemConfirmMessage() ?: "",
        onDismiss = { onAction(CardRedeemAction.DismissConfirmDialog) },
        onConfirm = { onAction(CardRedeemAction.ConfirmRedeem) }
    )
}

@Composable
fun CardRedeemScreen(
    model: CardRedeemViewModel =
        viewModel(factory = viewModelFactory { initializer { CardRedeemViewModel() } }),
    onBack: () -> Unit = {  },
) {
    val uiState by model.state.collectAsStateWithLifecycle()
    val toaster = LocalToaster.current
    // Keyed on model, so collection restarts only if a different view model instance is supplied;
    // each side effect goes to a SideEffectCollector holding the back callback and the toaster.
    LaunchedEffect(model) {
        model.sideEffects.collect(SideEffectCollector(onBack, toaster))
    }

    // Every UI event goes through dispatchAction, and the content never changes state itself.
    CardRedeemContent(
        state = uiState,
        onAction = { model.dispatchAction(it) }
    )
}

@Composable
private fun CardRedeemInfoBlock(state: CardRedeemState, modifier: Modifier = Modifier) {
    // Returns early and draws nothing when no info is loaded, even though the caller already
    // guards this.
    val info = state.cardRedeemInfo ?: return

    // Status codes 1 to 4 get fixed labels, and any other value shows the unknown label.
    val statusText = when (info.status) {
        1 -> "状态：可兑换"
        2 -> "状态：已被使用"
        3 -> "状态：已过期"
        4 -> "状态：已冻结"
        else -> "状态：未知"
    }

    // Type 1 shows faceValue followed by the unit label, so faceValue 30 with unit 0 gives "30天";
    // type 2 shows coinAmount; any other type falls back to unknown.
    val redeemText = when (info.redeemType) {
        1 -> "权益：VIP时长 ${info.faceValue}${info.unit.formatDurationUnit()}"
        2 -> "权益：金币 ${info.coinAmount}"
        else -> "权益：未知"
    }

    // An expiredAt of 0 means no expiry, and any other value is printed as the raw number rather
    // than formatted as a date.
    val expiredText = if (info.expiredAt == 0L) {
        "有效期：长期有效"
    } else {
        "有效期：${info.expiredAt}"
    }

    Column(
        modifier = modifier.fillMaxWidth()
            .background(MyukoTheme.colorScheme.bgColorSecondaryPage, MyukoTheme.shapes.mediumSmall)
            .padding(MyukoTheme.paddings.large),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "卡密权益预览",
            style = MyukoTheme.typography.titleSmall
                .copy(fontWeight = FontWeight.Bold),
            color = MyukoTheme.colorScheme.textAndIconColorPrimary
        )

        Spacer(Modifier.height(MyukoTheme.paddings.small))

        Text(
            text = redeemText,
            style = MyukoTheme.typography.bodyMedium,
            color = MyukoTheme.colorScheme.textAndIconColorPrimary
        )

        Text(
            text = statusText,
            style = MyukoTheme.typography.bodyMedium,
            color = MyukoTheme.colorScheme.textAndIconColorSecondary
        )

        Text(
            text = expiredText,
            style = MyukoTheme.typography.bodyMedium,
            color = MyukoTheme.colorScheme.textAndIconColorSecondary
        )
    }
}

@Composable
private fun CardRedeemScaffold(
    topBar: @Composable () -> Unit,
    passwordInput: @Composable () -> Unit,
    infoBlock: @Composable () -> Unit,
    queryButton: @Composable () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        topBar()

        // The inner column adds horizontal padding to everything below the nav bar, which stays
        // full width.
        Column(
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = MyukoTheme.paddings.huge),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Spacer(Modifier.height(MyukoTheme.paddings.huge))

            passwordInput()

            Spacer(Modifier.height(MyukoTheme.paddings.giant))

            infoBlock()

            queryButton()
        }
    }
}

/**
 * Maps unit codes 0, 1 and 2 to their labels, and any other code yields a generic fallback label
 * instead of failing.
 */
private fun Int.formatDurationUnit(): String {
    return when (this) {
        0 -> "天"
        1 -> "小时"
        2 -> "分钟"
        else -> "单位"
    }
}

/**
 * Repeats the text mappings of CardRedeemInfoBlock, so a change to one mapping must be made in
 * both places to keep the dialog and the preview consistent.
 */
private fun CardRedeemInfoResponse.toRedeemConfirmMessage(): String {
    val redeemText = when (redeemType) {
        1 -> "权益：VIP时长 $faceValue${unit.formatDurationUnit()}"
        2 -> "权益：金币 $coinAmount"
        else -> "权益：未知"
    }

    val statusText = when (status) {
        1 -> "状态：可兑换"
        2 -> "状态：已被使用"
        3 -> "状态：已过期"
        4 -> "状态：已冻结"
        else -> "状态：未知"
    }

    val expiredText = if (expiredAt == 0L) {
        "有效期：长期有效"
    } else {
        "有效期：$expiredAt"
    }

    // Joins a prompt line and the three detail lines with newlines, in benefit, status, expiry
    // order.
    return "请确认是否兑换\n$redeemText\n$statusText\n$expiredText"
}
