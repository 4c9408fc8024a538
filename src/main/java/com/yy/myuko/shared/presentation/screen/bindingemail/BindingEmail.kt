/*
 * Builds the email-binding screen around a BindingEmailViewModel. BindingEmailScreen collects the
 * model's one-off side effects and turns toasts into toaster calls and back or bind success into
 * onBack. It also collects the model's UI state and hands it to BindingEmailScreenContent, which
 * sends every user action back through model.dispatchAction. The content keeps its own text field
 * states for the email prefix and the captcha and ties each one to the UI state with
 * TextFieldSyncEffect. It works out the captcha button label and fills the slots of
 * BindingEmailScaffold, which stacks them top to bottom.
 */
package com.yy.myuko.shared.presentation.screen.bindingemail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.yy.myuko.core.ui.foundation.extension.TextFieldSyncEffect
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.widgets.toast.LocalToaster
import com.yy.myuko.shared.presentation.widget.UniversalButton
import com.yy.myuko.shared.presentation.widget.CaptchaTextField
import com.yy.myuko.shared.presentation.widget.EmailTextField
import com.yy.myuko.shared.presentation.widget.NavBar

/**
 * Lays out the five slots in a fixed order, with large gaps between them and a giant gap above the
 * submit button.
 */
@Composable
fun BindingEmailScaffold(
    bindingEmailTitleBar: @Composable ColumnScope.() -> Unit,
    bindingEmailDescription: @Composable ColumnScope.() -> Unit,
    emailTextField: @Composable ColumnScope.() -> Unit,
    captchaTextField: @Composable ColumnScope.() -> Unit,
    submitButton: @Composable ColumnScope.() -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        bindingEmailTitleBar()
        Spacer(Modifier.height(MyukoTheme.paddings.large))

        bindingEmailDescription()
        Spacer(Modifier.height(MyukoTheme.paddings.large))

        emailTextField()
        Spacer(Modifier.height(MyukoTheme.paddings.large))

        captchaTextField()
        Spacer(Modifier.height(MyukoTheme.paddings.giant))

        submitButton()
    }
}

/**
 * The default model comes from the viewModel factory, so it is scoped to the current
 * ViewModelStoreOwner and is not recreated on recomposition.
 */
@Composable
fun BindingEmailScreen(
    onBack: () -> Unit,
    model: BindingEmailViewModel = viewModel { BindingEmailViewModel() },
) {
    // The effect below runs for a long time, so this makes it call the latest onBack without
    // restarting collection.
    val onBack by rememberUpdatedState(onBack)
    val toaster = LocalToaster.current

    // Keyed on model, so collection restarts only when a different model instance is passed in.
    LaunchedEffect(model) {
        model.sideEffects.collect { sideEffect ->
            when (sideEffect) {
                is BindingEmailEffect.ShowToast -> toaster.show(sideEffect.message)
                BindingEmailEffect.NavigateBack -> onBack()
                // A successful bind and an explicit back both leave the screen, while
                // DismissPermanently does nothing here.
                BindingEmailEffect.BindSuccess -> onBack()
                BindingEmailEffect.DismissPermanently -> Unit
            }
        }
    }

    // Collection pauses while the lifecycle is below STARTED, which is the library default.
    val state by model.state.collectAsStateWithLifecycle()

    BindingEmailScreenContent(
        state = state,
        onAction = { model.dispatchAction(it) }
    )
}

/**
 * Depends only on the state and the callback, not on the view model, so it can be shown with any
 * state value.
 */
@Composable
fun BindingEmailScreenContent(
    state: BindingEmailUiState,
    onAction: (BindingEmailAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The sync effects and click lambdas read this delegate, so they always call the newest
    // onAction.
    val onAction by rememberUpdatedState(onAction)
    // initialText is used only when the state is first created. Later changes to state.emailPrefix
    // reach the field through TextFieldSyncEffect.
    val emailPrefixState = rememberTextFieldState(initialText = state.emailPrefix)
    val captchaState = rememberTextFieldState(initialText = state.captcha)

    // Each edit in the field is dispatched as EmailPrefixChanged, and state.emailPrefix is passed
    // in as the model-side text.
    TextFieldSyncEffect(
        state = emailPrefixState,
        text = state.emailPrefix,
        onSyncToModel = { onAction(BindingEmailAction.EmailPrefixChanged(it)) }
    )
    TextFieldSyncEffect(
        state = captchaState,
        text = state.captcha,
        onSyncToModel = { onAction(BindingEmailAction.CaptchaChanged(it)) }
    )

    val currentSuffix = state.currentSuffix
    // The sending label wins over the countdown. For example, a countdown of 42 while not sending
    // shows "42s", and a countdown of 0 falls through to the default label.
    val captchaButtonText = when {
        state.isCaptchaSending -> "发送中..."
        state.captchaCountdown > 0 -> "${state.captchaCountdown}s"
        else -> "发送验证码"
    }
    val canSendCaptcha = state.canSendCaptcha
    val canSubmit = state.canSubmit

    // Background comes before padding, so the page color also fills the padded edges. The value
    // EmailTextField passes to onEdit is dispatched as SuffixSelected, and the submit button is
    // enabled only by canSubmit and shows state.isLoading.
    BindingEmailScaffold(
        bindingEmailTitleBar = {
            NavBar(
                title = "绑定邮箱",
                onBack = { onAction(BindingEmailAction.Back) }
            )
        },
        bindingEmailDescription = {
            BindingEmailDescription()
        },
        emailTextField = {
            EmailTextField(
                state = emailPrefixState,
                currentEmailSuffix = currentSuffix,
                suggestedDomains = state.emailSuffixes,
                onEdit = {
                    onAction(BindingEmailAction.SuffixSelected(it))
                }
            )
        },
        captchaTextField = {
            CaptchaTextField(
                captchaState = captchaState,
                captchaButtonText = captchaButtonText,
                canSendCaptcha = canSendCaptcha,
                onSendCaptchaClick = { onAction(BindingEmailAction.SendCaptcha) }
            )
        },
        submitButton = {
            UniversalButton(
                text = "确认绑定",
                modifier = Modifier.fillMaxWidth(),
                enabled = canSubmit,
                onClick = { onAction(BindingEmailAction.Submit) },
                isLoading = state.isLoading
            )
        },
        modifier = modifier
            .background(MyukoTheme.colorScheme.bgColorPage)
            .padding(horizontal = MyukoTheme.paddings.huge)
            .fillMaxSize()
    )
}
