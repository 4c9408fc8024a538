/*
 * Drives the password-reset screen as a FlowRedux state machine over a single ForgetPasswordState,
 * with screen effects posted through poseEffect. Pressing SendCaptcha while the code state is
 * Ready switches it to Sending, which hands control to the shared send-code machine until it
 * returns to Ready. Submit raises isSubmitting, and that flag is what starts the reset request.
 * The request sends the form text to the reset use case, and then the flag is lowered again.
 */
package com.yy.myuko.shared.presentation.screen.auth.forget

import arrow.core.Either
import com.freeletics.flowredux2.ExecutionPolicy
import com.freeletics.flowredux2.FlowReduxBuilder
import com.freeletics.flowredux2.FlowReduxStateMachineFactory
import com.freeletics.flowredux2.initializeWith
import com.yy.myuko.core.ui.foundation.viewmodel.StateMachineMviViewModel
import com.yy.myuko.shared.domain.auth.model.CodeType
import com.yy.myuko.shared.domain.auth.model.ForgetPasswordInput
import com.yy.myuko.shared.domain.auth.usecase.ForgetPasswordUseCase
import com.yy.myuko.shared.domain.auth.usecase.GetPasswordPolicyUseCase
import com.yy.myuko.shared.domain.auth.usecase.SendVerifyCodeUseCase
import com.yy.myuko.shared.presentation.screen.auth.SendCodeUiState
import com.yy.myuko.shared.presentation.screen.auth.startSendCodeStateMachine
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ForgetPasswordViewModel : StateMachineMviViewModel<
    ForgetPasswordState,
    Any,
    ForgetPasswordEffect,
    >(),
    KoinComponent {

    /**
     * Koin resolves these use cases lazily, on first access inside the state machine.
     */
    private val sendVerifyCodeUseCase: SendVerifyCodeUseCase by inject()
    private val forgetPasswordUseCase: ForgetPasswordUseCase by inject()
    private val getPasswordPolicyUseCase: GetPasswordPolicyUseCase by inject()

    override val initialize: FlowReduxStateMachineFactory<ForgetPasswordState, Any>.() -> Unit = {
        initializeWith { ForgetPasswordState() }
    }

    override val spec: FlowReduxBuilder<ForgetPasswordState, Any>.() -> Unit = {
        inState<ForgetPasswordState> {
            onEnter {
                forgetPasswordOnEnter { getPasswordPolicyUseCase() }
            }

            // Moving to Sending makes this condition false and the one below true, so further
            // SendCaptcha actions are not handled until the code state is Ready again.
            condition({ it.sendCodeUiState is SendCodeUiState.Ready }) {
                on<ForgetPasswordAction.SendCaptcha>(ExecutionPolicy.CancelPrevious) {
                    mutate { copy(sendCodeUiState = SendCodeUiState.Sending) }
                }
            }

            condition({ it.sendCodeUiState !is SendCodeUiState.Ready }) {
                // The shared machine reads the email text when sending and reads and writes
                // sendCodeUiState through these lambdas; its messages become ShowMessage effects,
                // and the middle callback argument is ignored.
                startSendCodeStateMachine(
                    { email.text.toString() },
                    CodeType.ResetPassword,
                    sendVerifyCodeUseCase,
                    { message, _, isError ->
                        poseEffect(ForgetPasswordEffect.ShowMessage(message, isError))
                    },
                    { sendCodeUiState },
                    { sendCodeState -> copy(sendCodeUiState = sendCodeState) },
                )
            }

            on<ForgetPasswordAction.Submit>(ExecutionPolicy.CancelPrevious) {
                // While a request is in flight, a repeated Submit leaves the state unchanged, so
                // only one request runs at a time.
                if (snapshot.isSubmitting) {
                    noChange()
                } else {
                    mutate { copy(isSubmitting = true) }
                }
            }

            // The request runs on entering this condition; clearing the flag leaves it, so the
            // next Submit enters it again.
            condition({ it.isSubmitting }) {
                onEnter {
                    val snapshot = this.snapshot
                    val input = ForgetPasswordInput(
                        email = snapshot.email.text.toString(),
                        verifyCode = snapshot.verifyCode.text.toString(),
                        password = snapshot.password.text.toString(),
                        confirmPassword = snapshot.confirmPassword.text.toString(),
                    )
                    // A Right result posts a success message and then Succeeded; a Left result
                    // posts the effect mapped by toFailureEffect.
                    when (val result = forgetPasswordUseCase(input)) {
                        is Either.Right -> {
                            poseEffect(ForgetPasswordEffect.ShowMessage("密码重置成功，请使用新密码登录"))
                            poseEffect(ForgetPasswordEffect.Succeeded)
                        }

                        is Either.Left -> poseEffect(result.value.toFailureEffect())
                    }

                    // The flag is cleared after either outcome, so a failed attempt can be
                    // resubmitted.
                    mutate { copy(isSubmitting = false) }
                }
            }
        }
    }
}
