/*
 * Builds a single-line password input on InputTextField that hides typed characters with bullets
 * and can reveal them through a trailing icon. Focus is tracked in local state from onFocusChanged
 * and also forwarded to the caller, and the mask reads that state. The icon flips passwordVisible,
 * which replaces the output transformation with null so the raw text shows. Visibility is kept
 * with rememberSaveable, so it survives state restoration, while the focus flag starts again as
 * false.
 */
package com.yy.myuko.shared.presentation.widget

import androidx.compose.foundation.clickable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.OutputTransformation
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.semantics.password
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.PasswordHind
import com.yy.myuko.shared.presentation.res.icon.PasswordShow

/**
 * 密码输入框：基于 [InputTextField] 的单行器件，提供显隐切换、遮字与密码语义。
 *
 * [onFocusChange] 在聚焦状态变化时回调；显隐状态用 [rememberSaveable] 保存。
 */
@Composable
public fun PasswordTextField(
    state: TextFieldState? = null,
    placeholder: String,
    modifier: Modifier = Modifier,
    showToggle: Boolean = true,
    supportingText: String? = null,
    isError: Boolean = false,
    requester: FocusRequester? = null,
    onFocusChange: (Boolean) -> Unit = {},
    onImeAction: (() -> Unit)? = null,
    password: TextFieldState? = null,
    shouldValidate: Boolean = true,
    error: String? = null,
    showError: Boolean = false,
    focusRequester: FocusRequester? = null,
    onVisibilityChange: (Boolean) -> Unit = {},
) {
    // [password] names the same field as [state]; [error] shows under the field while [showError].
    val fieldState = state ?: password ?: remember { TextFieldState() }
    val shownError = error?.takeIf { showError }
    var isFocused by remember { mutableStateOf(false) }
    var passwordVisible by rememberSaveable { mutableStateOf(false) }
    // Null means no output transformation, so the stored text is shown unchanged; masking only
    // alters what is displayed, never the TextFieldState content.
    val passwordOutput = if (passwordVisible) {
        null
    } else {
        OutputTransformation {
            // 聚焦时保留最后一位明文，失焦全量遮蔽。
            val masked = if (isFocused) length - 1 else length
            // Skips empty text, where focus would give -1, and a single focused character, which
            // stays visible.
            if (masked > 0) {
                replace(0, masked, "\u2022".repeat(masked)) // •
            }
        }
    }

    InputTextField(
        state = fieldState,
        placeholder = placeholder,
        modifier = modifier.onFocusChanged {
            // The local flag is updated before the caller's callback is notified.
            isFocused = it.isFocused
            onFocusChange(it.isFocused)
        },
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Password,
            autoCorrectEnabled = false,
        ),
        isError = isError || shownError != null,
        supportingText = supportingText ?: shownError,
        requester = requester ?: focusRequester,
        onImeAction = onImeAction,
        outputTransformation = passwordOutput,
        semanticsModifier = Modifier.semantics { password() },
        trailingIcon = if (showToggle) {
            {
                PasswordTail(
                    showPassword = passwordVisible,
                    onToggle = {
                        passwordVisible = !passwordVisible
                        onVisibilityChange(passwordVisible)
                    },
                )
            }
        } else {
            null
        },
    )
}

@Composable
private fun PasswordTail(
    showPassword: Boolean = false,
    onToggle: () -> Unit,
) {
    // Shows passwordShow while the text is visible and passwordHind while it is masked; a click
    // runs onToggle, which flips the visibility flag owned by PasswordTextField.
    Icon(
        imageVector = if (showPassword) AppIcons.PasswordShow else AppIcons.PasswordHind,
        contentDescription = "password-visibility",
        tint = MyukoTheme.colorScheme.textAndIconColorAverage,
        modifier = Modifier.clickable(
            interactionSource = null,
            indication = LocalFocusRingOnlyIndication.current,
            enabled = true,
            onClick = onToggle,
        ),
    )
}
