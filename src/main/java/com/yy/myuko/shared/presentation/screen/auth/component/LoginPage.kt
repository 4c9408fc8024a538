/*
 * Renders the login form as a scrollable, keyboard-aware column: an account field and a password
 * field, an optional account error line, a submit button, and two text links. All input lives in
 * caller-owned TextFieldState objects. This page only reads them to decide whether submission is
 * allowed. Every action (submit, navigation, IME, visibility toggle) is forwarded to a caller
 * lambda. Focus is cleared both on background taps and before submit, so the keyboard closes
 * before the caller reacts.
 */
package com.yy.myuko.shared.presentation.screen.auth.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag

import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.widgets.Spacer
import com.yy.myuko.shared.presentation.screen.auth.AuthScreenWidgets
import com.yy.myuko.shared.presentation.widget.InlineHelperText
import com.yy.myuko.shared.presentation.widget.InputTextField
import com.yy.myuko.shared.presentation.widget.PasswordTextField
import com.yy.myuko.shared.presentation.widget.SingleText
import com.yy.myuko.shared.presentation.widget.UniversalButton

/**
 * Declared as an extension on AuthScreenWidgets so it is only callable through that receiver. The
 * caller owns the account and password states and should pass the same instances on every
 * recomposition so typed text survives.
 */
@Composable
fun AuthScreenWidgets.LoginPage(
    account: TextFieldState,
    password: TextFieldState,
    loading: Boolean = false,
    passwordOptional: Boolean = false,
    passwordError: String? = null,
    passwordFocusRequester: FocusRequester? = null,
    onPasswordVisibilityChange: (Boolean) -> Unit = {},
    onImeAction: () -> Unit = {},
    toRegister: () -> Unit,
    toForgetPassword: () -> Unit,
    onSubmit: () -> Unit,
    accountError: String? = null,
) {
    // Recomputed on every recomposition that reads the field text, so the button enables as the
    // user types. Whitespace-only text counts as empty. For example, account "a" with password " "
    // gives false, unless passwordOptional is true, in which case it gives true.
    val canSubmit = account.text.toString().isNotBlank() &&
        (password.text.toString().isNotBlank() || passwordOptional)
    val focusManager = LocalFocusManager.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            // Tapping outside the inputs dismisses the keyboard focus
            .pointerInput(focusManager) {
                // The key is focusManager, so the gesture detector restarts only if the focus
                // manager instance changes.
                detectTapGestures(onTap = { focusManager.clearFocus() })
            },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
            horizontalAlignment = Alignment.Start,
        ) {
            InputTextField(state = account, placeHolder = "请输入用户名/邮箱/手机号")
            // Passing a passwordError turns off the field's own validation and shows that error
            // instead. A null error restores validation and hides the error display.
            PasswordTextField(
                state = password,
                placeholder = "请输入密码",
                shouldValidate = passwordError == null,
                error = passwordError,
                showError = passwordError != null,
                focusRequester = passwordFocusRequester,
                onVisibilityChange = onPasswordVisibilityChange,
                onImeAction = onImeAction,
            )
        }

        // The account error is drawn below both fields, not directly under the account input. It
        // takes no space when null.
        if (accountError != null) {
            InlineHelperText(
                text = accountError,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = MyukoTheme.paddings.medium),
                isError = true,
            )
        }

        // The test tag gives UI tests a fixed blank target between the inputs and the button, for
        // example to tap outside the fields.
        Spacer(
            modifier = Modifier
                .fillMaxWidth()
                .height(MyukoTheme.paddings.giant)
                .testTag("login-page-empty-area"),
        )

        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
            horizontalAlignment = Alignment.Start,
        ) {
            // The button is disabled until canSubmit holds, and it also shows its updating state
            // while loading is true.
            UniversalButton(
                text = "登录",
                modifier = Modifier.fillMaxWidth(),
                enabled = canSubmit,
                isLoading = loading,
                onClick = {
                    focusManager.clearFocus()
                    onSubmit()
                }
            )
        }

        Spacer(MyukoTheme.paddings.huge)

        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // A null interactionSource with LocalFocusRingOnlyIndication means these links draw
            // indication only through that focus-ring indication.
            SingleText(
                text = "新用户注册",
                modifier = Modifier.clickable(
                    interactionSource = null,
                    indication = LocalFocusRingOnlyIndication.current,
                    enabled = true,
                    onClick = { toRegister() },
                ),
                color = MyukoTheme.colorScheme.brandColor,
                style = MyukoTheme.typography.bodyMedium,
            )
            SingleText(
                text = "忘记密码",
                modifier = Modifier.clickable(
                    interactionSource = null,
                    indication = LocalFocusRingOnlyIndication.current,
                    enabled = true,
                    onClick = { toForgetPassword() },
                ),
                color = MyukoTheme.colorScheme.brandColor,
                style = MyukoTheme.typography.bodyMedium,
            )
        }
    }
}
