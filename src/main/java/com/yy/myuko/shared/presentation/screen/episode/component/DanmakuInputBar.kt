/*
 * Shows an optional skin picker above a single-line text field with a send button, and reports
 * open, focus and close to the caller. One composition of the bar is one open input: entering
 * composition reports opened, and leaving, pressing back or a later change of resetVersion report
 * closed. The resetVersion captured on entry tells the first run, which requests focus, apart from
 * later changes, which close the input.
 */
package com.yy.myuko.shared.presentation.screen.episode.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

/**
 * 弹幕输入条：草稿由调用方持有（[value] / [onValueChange]），点发送或键盘发送把非空文本连同
 * 当前发送选择 [config] 交给 [onSend]。出现时报 [onInputOpened] 并请求焦点，获焦报 [onInputFocused]，
 * 按返回键和离开组合时报 [onInputClosed]；[resetVersion] 变化（发出的草稿已清空）时也报 [onInputClosed]。发送中时发送按钮不可点。
 * 有可选皮肤（[LocalDanmakuSendSkinPanel]）时在输入框上方列出。
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun DanmakuInputBar(
    onSend: (String, DanmakuSendConfig) -> Unit,
    config: DanmakuSendConfig,
    onConfigChange: (DanmakuSendConfig) -> Unit,
    value: String,
    resetVersion: Long,
    isSending: Boolean,
    onValueChange: (String) -> Unit,
    onInputOpened: () -> Unit,
    onInputClosed: () -> Unit,
    onInputFocused: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val focusRequester = remember { FocusRequester() }
    // Keyed on Unit, so opened fires once when the bar enters composition and closed fires once
    // when it leaves. Because back and a reset also report closed, onInputClosed can arrive more
    // than once for one open input.
    DisposableEffect(Unit) {
        onInputOpened()
        onDispose { onInputClosed() }
    }
    BackHandler(onBack = onInputClosed)
    // Captured once per entry into composition. For example, if the bar opens at version 3, the
    // first effect run requests focus; when the caller moves to 4 after a send, the effect reruns
    // and reports closed.
    val openedAtVersion = remember { resetVersion }
    LaunchedEffect(resetVersion) {
        // requestFocus can throw when the requester is not yet attached to a focusable node;
        // runCatching drops that failure instead of crashing.
        if (resetVersion == openedAtVersion) runCatching { focusRequester.requestFocus() } else onInputClosed()
    }
    // Text that is only whitespace, or a send still in progress, blocks both the button and the
    // keyboard's send action. The text is sent as typed, without trimming.
    val canSend = value.isNotBlank() && !isSending
    val send = { if (canSend) onSend(value, config) }
    val skinPanel = LocalDanmakuSendSkinPanel.current
    Column(modifier.fillMaxWidth().background(Color.Black.copy(alpha = 0.8f))) {
        // The skins to send with: an owned one is picked into [config], a locked one goes to the purchase flow.
        if (skinPanel != null) {
            DanmakuSkinPickerRow(
                skinPanel.options,
                config.skinId,
                onPick = { pick ->
                    when (pick) {
                        is DanmakuSkinPick.Select -> onConfigChange(config.copy(skinId = pick.skinId))
                        is DanmakuSkinPick.Locked -> skinPanel.onLockedPick(pick.option)
                    }
                },
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            )
        }
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Focus is reported each time the field gains it, not only the first time; losing
            // focus reports nothing.
            TextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(focusRequester)
                    .onFocusChanged { if (it.isFocused) onInputFocused() },
                placeholder = { Text("发个弹幕吧") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { send() }),
            )
            // Enabled follows canSend, and send() checks canSend again, so the button and the
            // keyboard action follow the same rule.
            TextButton(onClick = { send() }, enabled = canSend) {
                Text("发送")
            }
        }
    }
}
