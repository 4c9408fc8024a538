/*
 * Invite screen. InviteScreen reads the view model's state, handles its side effects by showing
 * toasts or writing the clipboard, and hands the state and dispatchAction to InviteContent.
 * InviteContent chooses between a loading indicator, a retry button and the body. InviteBody shows
 * the user's own code and how many people they have invited. Until a code is bound, it also shows
 * a field whose text is sent back to the view model on every edit, plus a submit button driven by
 * isBinding.
 */
package com.yy.myuko.shared.presentation.screen.welfare.invite

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.viewmodel.stateCollectAsStateWithLifecycle
import com.yy.myuko.core.ui.foundation.widgets.toast.LocalToaster
import com.yy.myuko.shared.domain.welfare.model.InviteInfo
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.Return
import com.yy.myuko.shared.presentation.widget.InputTextField
import com.yy.myuko.shared.presentation.widget.PageLoadingIndicator
import com.yy.myuko.shared.presentation.widget.SingleText
import com.yy.myuko.shared.presentation.widget.SmallButton
import com.yy.myuko.shared.presentation.widget.TitleBar
import com.yy.myuko.shared.presentation.widget.UniversalButton
import com.yy.myuko.shared.presentation.widget.rememberPageLoadingShown

/** 邀请好友：我的邀请码（可复制）、已邀请人数，以及填写邀请人的邀请码。 */
@Composable
fun InviteScreen(
    onBack: () -> Unit,
    model: InviteViewModel = viewModel { InviteViewModel() },
) {
    val state by model.stateCollectAsStateWithLifecycle()
    val toaster = LocalToaster.current
    val clipboard = LocalClipboardManager.current
    // Keyed on the model, so side effects are collected once per view model instance and the
    // collection is cancelled when the screen leaves composition.
    LaunchedEffect(model) {
        model.sideEffects.collect { effect ->
            when (effect) {
                is InviteEffect.ShowMessage -> toaster.show(effect.message)
                is InviteEffect.BindSuccess -> toaster.show(effect.message)
                is InviteEffect.CopyToClipboard -> {
                    // The view model only emits the code, so the clipboard write is done here in
                    // the UI, and a fixed toast is shown after it.
                    clipboard.setText(AnnotatedString(effect.code))
                    toaster.show("邀请码已复制")
                }
            }
        }
    }
    // A method reference, so every UI event goes through the single dispatchAction entry point.
    InviteContent(state = state, onAction = model::dispatchAction, onBack = onBack)
}

@Composable
fun InviteContent(
    state: InviteState,
    onAction: (InviteAction) -> Unit,
    onBack: () -> Unit,
) {
    Column(Modifier.fillMaxSize().background(MyukoTheme.colorScheme.bgColorPage)) {
        // ifBlank turns a blank title into null so the elvis falls back to the default, for
        // example "" or "  " gives the default title.
        TitleBar(title = state.inviteInfo?.activityTitle?.ifBlank { null } ?: "邀请好友", leftIcon = AppIcons.Return, onLeftClick = onBack)
        val info = state.inviteInfo
        when {
            // Loading is tested first, so while rememberPageLoadingShown returns true the
            // indicator replaces even an already loaded body.
            rememberPageLoadingShown(state.isLoading) -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                PageLoadingIndicator()
            }
            // Not loading and no info means the load failed or has not produced data; the button
            // dispatches Load again.
            info == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                SmallButton(onClick = { onAction(InviteAction.Load) }, text = "加载失败，点击重试")
            }
            else -> InviteBody(info, state, onAction)
        }
    }
}

@Composable
private fun InviteBody(info: InviteInfo, state: InviteState, onAction: (InviteAction) -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        if (info.activitySubtitle.isNotBlank()) SingleText(info.activitySubtitle, color = MyukoTheme.colorScheme.textAndIconColorSecondary)
        Column(
            Modifier.fillMaxWidth().background(MyukoTheme.colorScheme.bgColorContainer, RoundedCornerShape(12.dp)).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            SingleText("我的邀请码", color = MyukoTheme.colorScheme.textAndIconColorSecondary)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the code take the remaining width and pushes the copy button to
                // the end of the row.
                SingleText(info.myInviteCode, fontSize = 24.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                SmallButton(onClick = { onAction(InviteAction.CopyInviteCode) }, text = "复制")
            }
            SingleText("已邀请 ${info.totalInvited} 人", color = MyukoTheme.colorScheme.textAndIconColorSecondary)
        }
        // The field and submit button appear only while no code is bound; once hasBoundInviteCode
        // is true, a plain notice replaces them.
        if (!info.hasBoundInviteCode) {
            // The state's input is used only as the field's starting text; later changes to
            // inviteCodeInput do not rewrite what the user has typed.
            val input = rememberTextFieldState(state.inviteCodeInput)
            LaunchedEffect(input) {
                // snapshotFlow emits the current text at once and then on each change, so the view
                // model also gets the starting text back on first composition.
                snapshotFlow { input.text.toString() }.collect { onAction(InviteAction.UpdateInviteCodeInput(it)) }
            }
            InputTextField(state = input, placeholder = "填写邀请人的邀请码", modifier = Modifier.fillMaxWidth())
            // While isBinding, the button is disabled and shows a spinner, so a second submit
            // cannot be sent during a bind.
            UniversalButton(
                onClick = { onAction(InviteAction.BindInviteCode) },
                text = "提交",
                isLoading = state.isBinding,
                enabled = !state.isBinding,
                modifier = Modifier.fillMaxWidth(),
            )
        } else {
            SingleText("已填写邀请码", color = MyukoTheme.colorScheme.textAndIconColorSecondary)
        }
    }
}
