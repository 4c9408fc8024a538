/*
 * Drives the verification-code send flow for one email and code type, starting from the supplied
 * initial state. Entering Sending calls the use case once: success moves to Cooldown with the
 * returned retry delay, and failure moves to a Ready state. Cooldown counts down through a flow
 * that is collected only while the machine stays in Cooldown, then switches to Ready.ReSend. An
 * already-registered email keeps its message in state, while every other failure is passed to
 * onMessage and leaves the machine in Ready.Idle.
 */
package com.yy.myuko.shared.presentation.screen.auth

import arrow.core.Either
import com.freeletics.flowredux2.FlowReduxStateMachineFactory
import com.freeletics.flowredux2.initializeWith
import com.yy.myuko.shared.domain.auth.error.SendVerifyCodeError
import com.yy.myuko.shared.domain.auth.model.CodeType
import com.yy.myuko.shared.domain.auth.usecase.SendVerifyCodeUseCase
import com.yy.myuko.shared.presentation.screen.auth.mapper.toAuthFailureText
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow

class SendCodeStateStateMachine(
    private val email: String,
    private val codeType: CodeType,
    private val sendVerifyCodeUseCase: SendVerifyCodeUseCase,
    private val onMessage: (message: String, isError: Boolean, verbatim: Boolean) -> Unit,
    private val initialSendCodeUiState: SendCodeUiState,
) : FlowReduxStateMachineFactory<SendCodeUiState, Unit>() {

    init {
        spec {
            initializeWith { initialSendCodeUiState }

            inState<SendCodeUiState.Sending> {
                // onEnter runs on every entry into Sending, so each entry makes a fresh send
                // request.
                onEnter {
                    when (
                        val either = sendVerifyCodeUseCase.invoke(
                            email,
                            codeType,
                        )
                    ) {
                        is Either.Right -> override {
                            SendCodeUiState.Cooldown(
                                remainingSeconds = either.value.retryAfterSeconds,
                            )
                        }

                        is Either.Left -> when (val error = either.value) {
                            is SendVerifyCodeError.EmailAlreadyRegistered -> override {
                                // This case is held in the state itself rather than passed through
                                // onMessage.
                                SendCodeUiState.Ready.EmailRegistered(error.error.toAuthFailureText().message)
                            }

                            else -> {
                                // Only Generic errors get mapped text. Any other error falls back
                                // to its own message, and verbatim becomes false.
                                val text = (error as? SendVerifyCodeError.Generic)?.error?.toAuthFailureText()
                                onMessage(
                                    text?.message ?: error.message,
                                    false,
                                    text?.verbatim == true,
                                )
                                override {
                                    SendCodeUiState.Ready.Idle
                                }
                            }
                        }
                    }
                }
            }

            inState<SendCodeUiState.Cooldown> {
                // Example: Cooldown(3) emits 2, 1 and 0, one second apart. Values 2 and 1 update
                // the count, and 0 switches to ReSend. Leaving Cooldown cancels the countdown.
                collectWhileInState({ cooldown ->
                    // Emits the remaining seconds once per second until zero
                    flow {
                        var remaining = cooldown.remainingSeconds
                        while (remaining > 0) {
                            delay(1_000)
                            remaining--
                            emit(remaining)
                        }
                    }
                }) { remainingSeconds ->
                    if (remainingSeconds <= 0) {
                        override { SendCodeUiState.Ready.ReSend }
                    } else {
                        // copy keeps the Cooldown state and changes only the seconds shown.
                        mutate { copy(remainingSeconds = remainingSeconds) }
                    }
                }
            }
        }
    }
}
