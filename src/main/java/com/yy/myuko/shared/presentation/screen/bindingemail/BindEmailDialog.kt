/*
 * Renders a dialog for binding an email address to the account, backed by BindingEmailViewModel.
 * BindEmailDialog owns the view model, maps its state onto AppDialog buttons, and turns one-off
 * side effects into toasts or the caller's callbacks. BindEmailDialogContent holds local text
 * field states and reports every edit, suffix pick or captcha request back as a
 * BindingEmailAction. The view model then emits new state, which drives the confirm button, the
 * captcha button label and its enabled flag.
 */
package com.yy.myuko.shared.presentation.screen.bindingemail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.yy.myuko.core.ui.foundation.extension.TextFieldSyncEffect
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.widgets.toast.LocalToaster
import com.yy.myuko.shared.presentation.widget.AppDialog
import com.yy.myuko.shared.presentation.widget.CaptchaTextField
import com.yy.myuko.shared.presentation.widget.DialogMessageText
import com.yy.myuko.shared.presentation.widget.EmailTextField

@Composable
fun BindEmailDialog(
    visible: Boolean,
    onDismiss: () -> Unit,
    onDismissPermanently: () -> Unit,
    onSuccess: () -> Unit,
    model: BindingEmailViewModel = viewModel {
        BindingEmailViewModel()
    },
) {
    // Long-lived effects and remembered lambdas read these wrappers, so they always call the
    // caller's latest callbacks without restarting.
    val currentOnDismiss by rememberUpdatedState(onDismiss)
    val currentOnDismissPermanently by rememberUpdatedState(onDismissPermanently)
    val currentOnSuccess by rememberUpdatedState(onSuccess)

    // Collection pauses while the lifecycle is below STARTED.
    val uiState by model.state.collectAsStateWithLifecycle()
    val toaster = LocalToaster.current

    // While the dialog is shown, reset the form once it leaves the composition
    if (visible) {
        // Because the effect sits inside the if, setting visible to false removes it and runs
        // onDispose. Reopening the dialog therefore starts with a cleared form.
        DisposableEffect(model) {
            onDispose {
                model.clearForm()
            }
        }
    }

    // Keyed only on model, so one collector runs for the whole composition, even while the dialog
    // is hidden. A new callback from the caller does not restart it.
    LaunchedEffect(model) {
        model.sideEffects.collect { effect ->
            when (effect) {
                is BindingEmailEffect.ShowToast -> {
                    toaster.show(effect.message)
                }

                BindingEmailEffect.BindSuccess -> {
                    currentOnSuccess()
                }

                BindingEmailEffect.NavigateBack -> {
                    currentOnDismiss()
                }

                BindingEmailEffect.DismissPermanently -> {
                    currentOnDismissPermanently()
                }
            }
        }
    }

    // Remembered per model so AppDialog gets the same lambda instance on each recomposition.
    val onConfirm = remember(model) {
        {
            model.dispatchAction(BindingEmailAction.Submit)
        }
    }
    // Shadows the onDismiss parameter. No key is needed because it reads currentOnDismiss at call
    // time.
    val onDismiss = remember { { currentOnDismiss() } }
    val onDismissPermanently = remember(model) {
        {
            // The caller is not told directly. Its callback only runs when the view model emits
            // DismissPermanently.
            model.dispatchAction(BindingEmailAction.DismissPermanently)
        }
    }

    AppDialog(
        visible = visible,
        title = "绑定邮箱",
        confirmText = "确认绑定",
        onConfirm = onConfirm,
        onDismiss = onDismiss,
        neutralText = "不再显示",
        neutralOnClick = onDismissPermanently,
        confirmEnabled = uiState.canSubmit && !uiState.isLoading,
    ) {
        BindEmailDialogContent(
            state = uiState,
            onAction = { action -> model.dispatchAction(action) }
        )
    }
}

@Composable
fun BindEmailDialogContent(
    state: BindingEmailUiState,
    onAction: (BindingEmailAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    val currentOnAction by rememberUpdatedState(onAction)

    // initialText is read only on first composition. Later state values reach the field through
    // TextFieldSyncEffect.
    val emailPrefixState = rememberTextFieldState(initialText = state.emailPrefix)
    val captchaState = rememberTextFieldState(initialText = state.captcha)

    // Edits reported by the sync effect go to the view model as EmailPrefixChanged. The captcha
    // field below works the same way with CaptchaChanged.
    com.yy.myuko.core.ui.foundation.extension.TextFieldSyncEffect(emailPrefixState, state.emailPrefix) { text ->
        currentOnAction(BindingEmailAction.EmailPrefixChanged(text))
    }
    com.yy.myuko.core.ui.foundation.extension.TextFieldSyncEffect(captchaState, state.captcha) { text ->
        currentOnAction(BindingEmailAction.CaptchaChanged(text))
    }

    // Sending is checked first, so it wins over a running countdown. With a countdown of 42 the
    // label reads "42s"; at 0 it falls back to the default text.
    val captchaButtonText = when {
        state.isCaptchaSending -> "发送中..."
        state.captchaCountdown > 0 -> "${state.captchaCountdown}s"
        else -> "发送验证码"
    }

    Column(
        modifier = modifier
            .fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {

        DialogMessageText(text = "为保障您的账号安全，避免手机号登录/找回受限，建议绑定常用邮箱")

        EmailTextField(
            state = emailPrefixState,
            currentEmailSuffix = state.currentSuffix,
            suggestedDomains = state.emailSuffixes,
            onEdit = {
                currentOnAction(BindingEmailAction.SuffixSelected(it))
            },
        )
        // Whether the send button is enabled depends only on canSendCaptcha from the view model.
        CaptchaTextField(
            state = captchaState,
            buttonText = captchaButtonText,
            buttonEnabled = state.canSendCaptcha,
            onSendClick = {
                currentOnAction(BindingEmailAction.SendCaptcha)
            },
        )

    }
}
