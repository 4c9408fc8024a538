/*
 * Shows the forgot-password form. Text fields are bound straight to TextFieldState objects held in
 * the view-model state, so typing never passes through actions. Only the send-code and submit
 * buttons send ForgetPasswordAction values to the model. A LaunchedEffect collects the model's
 * side effects for the life of the screen. Messages go to the toaster, and Succeeded calls the
 * newest onPasswordChanged.
 */
package com.yy.myuko.shared.presentation.screen.auth.forget

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.viewmodel.stateCollectAsStateWithLifecycle
import com.yy.myuko.core.ui.foundation.widgets.toast.LocalToaster
import com.yy.myuko.shared.presentation.screen.auth.SendCodeUiState
import com.yy.myuko.shared.presentation.screen.auth.mapper.toRequirementDescription
import com.yy.myuko.shared.presentation.widget.CaptchaTextField
import com.yy.myuko.shared.presentation.widget.InputTextField
import com.yy.myuko.shared.presentation.widget.NavBar
import com.yy.myuko.shared.presentation.widget.PasswordTextField
import com.yy.myuko.shared.presentation.widget.SingleText
import com.yy.myuko.shared.presentation.widget.UniversalButton

/**
 * Forgot password: the account email, the code sent to it, and the new password twice. A reset
 * that succeeds leaves through [onPasswordChanged], back to log in with the new password.
 */
@Composable
fun ForgetPasswordScreen(
    onBack: () -> Unit,
    onPasswordChanged: () -> Unit,
    model: ForgetPasswordViewModel = viewModel { ForgetPasswordViewModel() },
) {
    val state by model.stateCollectAsStateWithLifecycle()
    val toaster = LocalToaster.current
    // The collector below runs for as long as the model stays the same. Wrapping the callback lets
    // it call the caller's latest lambda without restarting collection.
    val currentOnPasswordChanged by rememberUpdatedState(onPasswordChanged)
    // Keyed by the model, so collection restarts only when a different view model is passed in.
    LaunchedEffect(model) {
        model.sideEffects.collect { effect ->
            when (effect) {
                is ForgetPasswordEffect.ShowMessage -> toaster.show(effect.message)
                ForgetPasswordEffect.Succeeded -> currentOnPasswordChanged()
            }
        }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MyukoTheme.colorScheme.bgColorPage),
    ) {
        // Back leaves straight through the callback, without telling the model.
        NavBar(title = "忘记密码", onBack = onBack)
        Column(
            modifier = Modifier.fillMaxWidth().padding(MyukoTheme.paddings.huge),
            verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
        ) {
            // Edits land in state.email directly. The model reads the field object instead of
            // receiving an action per keystroke.
            InputTextField(state = state.email, placeholder = "请输入注册邮箱")
            // The label follows sendCodeUiState. Sending shows the sending text. Cooldown shows
            // the seconds left, so 42 becomes "42s". Ready.ReSend shows the resend text. Every
            // other state, including the initial Ready.Idle, shows the get-code text. The button
            // is enabled only in Ready states, so no send can start while sending or cooling down.
            CaptchaTextField(
                state = state.verifyCode,
                buttonText = when (val send = state.sendCodeUiState) {
                    SendCodeUiState.Sending -> "发送中"
                    is SendCodeUiState.Cooldown -> "${send.remainingSeconds}s"
                    SendCodeUiState.Ready.ReSend -> "重新发送"
                    else -> "获取验证码"
                },
                buttonEnabled = state.sendCodeUiState is SendCodeUiState.Ready,
                onSendClick = { model.invoke(ForgetPasswordAction.SendCaptcha) },
                placeholder = "请输入邮箱验证码",
            )
            PasswordTextField(state = state.password, placeholder = "请输入新密码")
            PasswordTextField(state = state.confirmPassword, placeholder = "请再次输入新密码")
            // Describes state.passwordPolicy. That starts as PasswordPolicy.Default and is
            // replaced once forgetPasswordOnEnter loads the real policy, so the text can change
            // shortly after the screen opens.
            SingleText(
                text = state.passwordPolicy.toRequirementDescription(),
                color = MyukoTheme.colorScheme.textAndIconColorAverage,
            )
            // Its spinner follows isSubmitting. The click itself only sends Submit, and validation
            // is up to the model.
            UniversalButton(
                onClick = { model.invoke(ForgetPasswordAction.Submit) },
                modifier = Modifier.fillMaxWidth(),
                text = "确认修改",
                isLoading = state.isSubmitting,
            )
        }
    }
}
