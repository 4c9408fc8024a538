/*
 * Builds the change-password screen: a stateful entry point reads UI state from a
 * ResetPasswordViewModel and sends user actions back to it, a stateless content layer draws that
 * state, and a slot-based scaffold fixes the layout. State flows down into three password fields,
 * a requirement text, a submit button and a confirmation dialog. Every edit or click flows back up
 * as a ResetPasswordAction through dispatchAction. One-off events such as navigation and toasts
 * arrive separately on sideEffects and go to a collector started inside a LaunchedEffect keyed on
 * the model.
 */
package com.yy.myuko.shared.presentation.screen.reset

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.yy.myuko.core.ui.foundation.extension.TextFieldSyncEffect
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.widgets.toast.LocalToaster
import com.yy.myuko.shared.presentation.screen.auth.mapper.toRequirementDescription
import com.yy.myuko.shared.presentation.widget.ConfirmDialog
import com.yy.myuko.shared.presentation.widget.NavBar
import com.yy.myuko.shared.presentation.widget.PasswordTextField
import com.yy.myuko.shared.presentation.widget.SingleText
import com.yy.myuko.shared.presentation.widget.UniversalButton

/**
 * 内容区最大宽度 480 dp
 */
private val ResetPasswordContentMaxWidth = 480.dp

/**
 * The default model comes from viewModel with a factory lambda, so it is scoped to the current
 * ViewModelStoreOwner and is not rebuilt on recomposition. Callers can pass their own instance
 * instead.
 */
@Composable
fun ResetPassWordScreen(
    onBack: () -> Unit,
    onNavigateToLoginScreen: () -> Unit,
    onNavigateToForgetPassword: () -> Unit,
    model: ResetPasswordViewModel = viewModel { ResetPasswordViewModel() },
) {
    // With collectAsStateWithLifecycle, collection pauses while the lifecycle is below STARTED,
    // and the last collected value stays as the state.
    val state by model.state.collectAsStateWithLifecycle()
    val toaster = LocalToaster.current
    // Every UI event reaches the view model through this lambda and nothing else.
    val onAction = { action: ResetPasswordAction -> model.dispatchAction(action) }

    // The effect is keyed on the model only. It restarts just when the model instance changes, and
    // it keeps the callbacks and toaster it captured when it started.
    LaunchedEffect(model) {
        // collect suspends for as long as the effect runs, passing each side effect to the
        // collector built from the navigation callbacks and the toaster.
        model.sideEffects.collect(
            ResetPassWordScreenSideEffectCollector(
                onBack = onBack,
                onNavigateToForgetPassword = onNavigateToForgetPassword,
                toaster = toaster,
                onNavigateToLoginScreen = onNavigateToLoginScreen,
            ),
        )
    }

    ResetPassWordScreenContent(
        state = state,
        onAction = onAction,
    )
}

/**
 * Takes only state and a callback, so it can be composed with a hand-built ResetPasswordUiState
 * and no view model.
 */
@Composable
internal fun ResetPassWordScreenContent(
    state: ResetPasswordUiState,
    onAction: (ResetPasswordAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // rememberTextFieldState uses the state string only as the initial text on first composition.
    // Later changes to state.oldPassword do not reach the field by themselves, which is why each
    // field is paired below with TextFieldSyncEffect.
    val oldPasswordInputTextFieldState = rememberTextFieldState(state.oldPassword)
    val newPasswordInputTextFieldState = rememberTextFieldState(state.newPassword)
    val ensureNewPasswordInputTextFieldState = rememberTextFieldState(state.ensurePassword)
    // Each sync effect takes a field, the matching state string and a callback that wraps the
    // reported text in that field's change action, for example NewPasswordChanged for the second
    // field.
    TextFieldSyncEffect(
        state = oldPasswordInputTextFieldState,
        text = state.oldPassword,
    ) { onAction(ResetPasswordAction.OldPasswordChanged(it)) }
    TextFieldSyncEffect(
        state = newPasswordInputTextFieldState,
        text = state.newPassword,
    ) { onAction(ResetPasswordAction.NewPasswordChanged(it)) }
    TextFieldSyncEffect(
        state = ensureNewPasswordInputTextFieldState,
        text = state.ensurePassword,
    ) { onAction(ResetPasswordAction.EnsurePasswordChanged(it)) }

    // Submit is enabled only when state.canSubmit is true, and its label switches to the
    // in-progress text while state.isSubmitting is true. The requirement text is derived from
    // state.passwordPolicy on each recomposition.
    ResetPassWordScaffold(
        titleBar = {
            NavBar(
                title = "修改密码",
                onBack = { onAction(ResetPasswordAction.Back) },
            )
        },
        oldPasswordInputTextField = {
            PasswordTextField(
                state = oldPasswordInputTextFieldState,
                placeholder = "请输入原密码",
            )
        },
        newPasswordInputTextField = {
            PasswordTextField(
                state = newPasswordInputTextFieldState,
                placeholder = "请输入新密码",
            )
        },
        ensureNewPasswordInputTextField = {
            PasswordTextField(
                state = ensureNewPasswordInputTextFieldState,
                placeholder = "再次确认新密码",
            )
        },
        resetPasswordDescription = {
            val resetPasswordDescriptionText = state.passwordPolicy.toRequirementDescription()
            Text(
                text = resetPasswordDescriptionText,
                color = MyukoTheme.colorScheme.textAndIconColorAverage,
                style = MyukoTheme.typography.labelLarge,
            )
        },
        submitButton = {
            UniversalButton(
                text = if (state.isSubmitting) "提交中..." else "确认修改",
                modifier = Modifier.fillMaxWidth(),
                enabled = state.canSubmit,
                onClick = { onAction(ResetPasswordAction.Submit) },
            )
        },
        forgotPasswordClickableText = {
            SingleText(
                text = "忘记密码",
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .clickable(
                        interactionSource = null,
                        indication = LocalFocusRingOnlyIndication.current,
                        onClick = { onAction(ResetPasswordAction.ForgotPassword) },
                    ),
                color = MyukoTheme.colorScheme.brandColor,
                style = MyukoTheme.typography.bodyMedium,
            )
        },
        modifier = Modifier
            .fillMaxSize()
            .background(MyukoTheme.colorScheme.bgColorSecondaryPage),
    )

    // The dialog's visibility depends only on state.isWaitingConfirmDialog. Dismissing sends
    // DismissConfirmDialog and confirming sends ConfirmSubmit, so the view model decides what
    // happens next.
    ConfirmDialog(
        visible = state.isWaitingConfirmDialog,
        message = "确认修改密码？修改成功后需要重新登录",
        onDismiss = { onAction(ResetPasswordAction.DismissConfirmDialog) },
        onConfirm = { onAction(ResetPasswordAction.ConfirmSubmit) },
    )
}

/**
 * Slots run in ColumnScope so they can use align, as the forgot-password text does. The footer
 * defaults to empty.
 */
@Composable
internal fun ResetPassWordScaffold(
    titleBar: @Composable ColumnScope.() -> Unit,
    oldPasswordInputTextField: @Composable ColumnScope.() -> Unit,
    newPasswordInputTextField: @Composable ColumnScope.() -> Unit,
    ensureNewPasswordInputTextField: @Composable ColumnScope.() -> Unit,
    resetPasswordDescription: @Composable ColumnScope.() -> Unit,
    submitButton: @Composable ColumnScope.() -> Unit,
    forgotPasswordClickableText: @Composable ColumnScope.() -> Unit,
    modifier: Modifier = Modifier,
    footer: @Composable ColumnScope.() -> Unit = {},
) {
    Column(modifier = modifier) {
        titleBar()
        // Modifier order matters here: the column first fills the width, is then centered, is then
        // capped and is padded last, so padding eats into the capped width. With an 800 dp window
        // the column is 480 dp wide with 160 dp on each side, while with a 360 dp window it takes
        // the full 360 dp.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentWidth(Alignment.CenterHorizontally)
                .widthIn(max = ResetPasswordContentMaxWidth)
                .padding(horizontal = MyukoTheme.paddings.huge),
        ) {
            // Fields are separated by large gaps, with huge gaps above the first field and below
            // the button.
            Spacer(modifier = Modifier.height(MyukoTheme.paddings.huge))
            oldPasswordInputTextField()
            Spacer(modifier = Modifier.height(MyukoTheme.paddings.large))
            newPasswordInputTextField()
            Spacer(modifier = Modifier.height(MyukoTheme.paddings.large))
            ensureNewPasswordInputTextField()
            Spacer(modifier = Modifier.height(MyukoTheme.paddings.large))
            resetPasswordDescription()
            // The widest gap, giant, sets the submit button apart from the requirement text.
            Spacer(modifier = Modifier.height(MyukoTheme.paddings.giant))
            submitButton()
            Spacer(modifier = Modifier.height(MyukoTheme.paddings.huge))
            forgotPasswordClickableText()
            // The footer is placed last, below the forgot-password text, inside the same
            // width-capped column.
            footer()
        }
    }
}
