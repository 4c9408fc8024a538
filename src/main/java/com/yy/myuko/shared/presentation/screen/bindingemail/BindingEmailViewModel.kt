/*
 * Runs the email-binding form as a FlowRedux state machine. Each action updates one
 * BindingEmailUiState, and one-off toasts and navigation go out through poseEffect. Sending a code
 * has two steps: SendCaptcha changes sendCodeUiState away from Ready, and that turns on the shared
 * send-code block. Submit works the same way: it sets isSubmitting, which runs the binding call
 * once on entry.
 */
package com.yy.myuko.shared.presentation.screen.bindingemail

import com.freeletics.flowredux2.ExecutionPolicy
import com.freeletics.flowredux2.FlowReduxBuilder
import com.freeletics.flowredux2.FlowReduxStateMachineFactory
import com.freeletics.flowredux2.initializeWith
import com.yy.myuko.business.base.error.toGenericError
import com.yy.myuko.core.ui.foundation.viewmodel.StateMachineMviViewModel
import com.yy.myuko.shared.domain.auth.model.CodeType
import com.yy.myuko.shared.domain.auth.usecase.BindingEmailUseCase
import com.yy.myuko.shared.domain.auth.usecase.SendVerifyCodeUseCase
import com.yy.myuko.shared.domain.challenge.CaptchaUiState
import com.yy.myuko.shared.presentation.screen.auth.SendCodeUiState
import com.yy.myuko.shared.presentation.screen.auth.mapper.toAuthFailureText
import com.yy.myuko.shared.presentation.screen.auth.startSendCodeStateMachine
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * 绑定邮箱 ViewModel
 */
class BindingEmailViewModel :
    StateMachineMviViewModel<BindingEmailUiState, BindingEmailAction, BindingEmailEffect>(),
    KoinComponent {

    /**
     * Both use cases are resolved lazily through Koin on first use.
     */
    private val sendCaptchaUseCase: SendVerifyCodeUseCase by inject()
    private val bindingEmailUseCase: BindingEmailUseCase by inject()

    override val initialize: FlowReduxStateMachineFactory<BindingEmailUiState, BindingEmailAction>.() -> Unit = {
        initializeWith { BindingEmailUiState() }
    }

    override val spec: FlowReduxBuilder<BindingEmailUiState, BindingEmailAction>.() -> Unit = {
        inState<BindingEmailUiState> {
            // CancelPrevious cancels a still-running handler of the same action type when a newer
            // one arrives.
            on<BindingEmailAction.EmailPrefixChanged>(ExecutionPolicy.CancelPrevious) { action ->
                mutate { copy(emailPrefix = action.prefix) }
            }

            on<BindingEmailAction.SuffixSelected>(ExecutionPolicy.CancelPrevious) { action ->
                mutate { copy(emailSuffixIndex = action.index) }
            }

            on<BindingEmailAction.CaptchaChanged>(ExecutionPolicy.CancelPrevious) { action ->
                mutate { copy(captcha = action.captcha) }
            }

            on<BindingEmailAction.CloseCaptcha>(ExecutionPolicy.CancelPrevious) {
                // Only the captcha dialog state resets; the typed prefix, suffix and code stay.
                mutate { copy(captchaUiState = CaptchaUiState.Idle) }
            }

            on<BindingEmailAction.Reset>(ExecutionPolicy.CancelPrevious) {
                // Replaces the whole state with defaults rather than copying, so every field is
                // discarded.
                mutate { BindingEmailUiState() }
            }

            // Gates SendCaptcha to the Ready state, so taps while a send is in progress are
            // ignored.
            condition({ it.sendCodeUiState is SendCodeUiState.Ready }) {
                on<BindingEmailAction.SendCaptcha>(ExecutionPolicy.CancelPrevious) {
                    // Leaving Ready makes the condition below true, which starts the send-code
                    // machine.
                    mutate { copy(sendCodeUiState = SendCodeUiState.Sending) }
                }
            }

            condition({ it.sendCodeUiState !is SendCodeUiState.Ready }) {
                // The shared machine sends to fullEmail and keeps its own state in sendCodeUiState
                // through the getter and setter lambdas. It reports each result as a toast and
                // ignores the middle callback argument.
                startSendCodeStateMachine(
                    targetSelector = { fullEmail },
                    codeType = CodeType.BindEmail,
                    sendVerifyCodeUseCase = sendCaptchaUseCase,
                    onSendResult = { message, _, verbatim ->
                        poseEffect(BindingEmailEffect.ShowToast(message, verbatim))
                    },
                    getUiState = { sendCodeUiState },
                    setUiState = { s -> copy(sendCodeUiState = s) },
                )
            }

            on<BindingEmailAction.Submit>(ExecutionPolicy.CancelPrevious) {
                // Becoming true triggers the onEnter below; a repeated Submit while already true
                // does not re-enter it.
                mutate { copy(isSubmitting = true) }
            }

            on<BindingEmailAction.DismissPermanently>(ExecutionPolicy.CancelPrevious) {
                // Only emits an effect; noChange leaves the state as it is.
                poseEffect(BindingEmailEffect.DismissPermanently)
                noChange()
            }

            on<BindingEmailAction.Back>(ExecutionPolicy.CancelPrevious) {
                poseEffect(BindingEmailEffect.NavigateBack)
                noChange()
            }

            condition({ it.isSubmitting }) {
                onEnter {
                    // snapshot is the state at entry, so edits made during the call are not sent.
                    bindingEmailUseCase(snapshot.fullEmail, snapshot.captcha)
                        .onRight {
                            poseEffect(BindingEmailEffect.ShowToast("邮箱绑定成功"))
                            poseEffect(BindingEmailEffect.BindSuccess)
                        }
                        .onLeft { error ->
                            val ui = error.toGenericError().toAuthFailureText()
                            poseEffect(BindingEmailEffect.ShowToast(ui.message, verbatim = ui.verbatim))
                        }
                    // Runs after either outcome, which ends the condition so a later Submit can
                    // enter it again.
                    mutate { copy(isSubmitting = false) }
                }
            }
        }
    }

    /** Clears the form, as [BindingEmailAction.Reset] does. */
    fun clearForm() = dispatchAction(BindingEmailAction.Reset)
}
