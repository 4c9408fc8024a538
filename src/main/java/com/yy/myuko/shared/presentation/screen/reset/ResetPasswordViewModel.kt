/*
 * Runs a password-change screen as a FlowRedux state machine. Actions edit three password fields
 * in ResetPasswordUiState, and the back and forgot-password actions only emit one-shot effects.
 * Submitting takes two steps: Submit opens a confirmation dialog, then ConfirmSubmit closes it and
 * sets isSubmitting. That flag activates the condition block, which calls the reset use case. The
 * result becomes a toast effect, plus a login-navigation effect on success, and isSubmitting is
 * then cleared.
 */
package com.yy.myuko.shared.presentation.screen.reset

import arrow.core.Either
import com.freeletics.flowredux2.FlowReduxBuilder
import com.freeletics.flowredux2.FlowReduxStateMachineFactory
import com.freeletics.flowredux2.initializeWith
import com.yy.myuko.core.ui.foundation.viewmodel.StateMachineMviViewModel
import com.yy.myuko.shared.domain.auth.error.ResetPasswordError
import com.yy.myuko.shared.domain.auth.usecase.GetPasswordPolicyUseCase
import com.yy.myuko.shared.domain.auth.usecase.ResetPasswordUseCase
import com.yy.myuko.shared.presentation.screen.auth.mapper.toAuthFailureText
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ResetPasswordViewModel :
    StateMachineMviViewModel<ResetPasswordUiState, ResetPasswordAction, ResetPasswordEffect>(), KoinComponent {
    /**
     * Koin resolves both use cases lazily on first access, through KoinComponent.
     */
    private val resetPasswordUseCase: ResetPasswordUseCase by inject()
    private val getPasswordPolicyUseCase: GetPasswordPolicyUseCase by inject()

    override val initialize: FlowReduxStateMachineFactory<ResetPasswordUiState, ResetPasswordAction>.() -> Unit = {
        initializeWith { ResetPasswordUiState() } // 初始化UI状态
    }

    override val spec: FlowReduxBuilder<ResetPasswordUiState, ResetPasswordAction>.() -> Unit = {

        // 处理修改密码界面的所有事件
        inState<ResetPasswordUiState> {

            // The state type never changes, so this runs once when the machine starts and fills in
            // passwordPolicy after the use case returns.
            onEnter {
                val policy = getPasswordPolicyUseCase(true)
                mutate {
                    copy(
                        passwordPolicy = policy
                    )
                }
            }

            on<ResetPasswordAction.ClearOldPassword> {
                // Only this field is blanked; the other two fields keep their values.
                mutate { copy(oldPassword = "") }
            }

            on<ResetPasswordAction.ClearNewPassword> {
                mutate { copy(newPassword = "") }
            }

            on<ResetPasswordAction.ClearEnsurePassword> {
                mutate { copy(ensurePassword = "") }
            }

            on<ResetPasswordAction.OldPasswordChanged> { action ->
                mutate { copy(oldPassword = action.oldPassword) }
            }

            on<ResetPasswordAction.NewPasswordChanged> { action ->
                mutate { copy(newPassword = action.newPassword) }
            }

            on<ResetPasswordAction.EnsurePasswordChanged> { action ->
                mutate { copy(ensurePassword = action.ensurePassword) }
            }

            on<ResetPasswordAction.Back> {
                // noChange leaves the state as it is, so only the effect is observed.
                poseEffect(ResetPasswordEffect.NavigateBack)
                noChange()
            }

            on<ResetPasswordAction.ForgotPassword> {
                poseEffect(ResetPasswordEffect.NavigateToForgotPassword)
                noChange()
            }

            on<ResetPasswordAction.Submit> {
                // No request is sent here; only a later ConfirmSubmit leads to the reset call.
                mutate {
                    copy(
                        isWaitingConfirmDialog = true
                    )
                }
            }

            on<ResetPasswordAction.DismissConfirmDialog> {
                mutate {
                    copy(isWaitingConfirmDialog = false)
                }
            }

            on<ResetPasswordAction.ConfirmSubmit> {
                // Both flags change in one mutation, so closing the dialog and starting the
                // request happen in the same state update.
                mutate {
                    copy(
                        isSubmitting = true,
                        isWaitingConfirmDialog = false
                    )
                }
            }

            // 当状态为 isSubmitting = true 时才会触发的副作用
            condition({ state -> state.isSubmitting }) {
                // This runs each time isSubmitting turns from false to true. A repeated
                // ConfirmSubmit while the flag is already true does not re-enter the block, so no
                // second request starts.
                onEnter {

                    // snapshot is the state at entry, so edits made during the request are not
                    // sent.
                    val resetPasswordResult = resetPasswordUseCase(
                        oldPassword = snapshot.oldPassword,
                        newPassword = snapshot.newPassword,
                        ensurePassword = snapshot.ensurePassword
                    )

                    when (resetPasswordResult) {
                        is Either.Left -> {
                            val error = resetPasswordResult.value
                            // Only a Generic error with a non-null inner error gets mapped text.
                            // For example, a Generic error whose inner error is null gives msg
                            // null, so text falls back to error.message and isVerbatim to false.
                            val msg = when (error) {
                                is ResetPasswordError.Generic -> error.error?.toAuthFailureText()
                                else -> null
                            }
                            val text = msg?.message ?: error.message
                            val isVerbatim = msg?.verbatim ?: false
                            poseEffect(ResetPasswordEffect.ShowToast(text, false, isVerbatim))
                        }

                        is Either.Right -> {

                            // The success toast is posted before the navigation effect, so effects
                            // arrive in that order.
                            poseEffect(ResetPasswordEffect.ShowToast("密码修改成功，请重新登录", true))

                            // 跳转重新登录
                            poseEffect(ResetPasswordEffect.TryNavigateToLoginScreen)
                        }
                    }

                    // This runs after either branch and ends the condition, which allows a later
                    // ConfirmSubmit to submit again.
                    mutate {
                        copy(isSubmitting = false)
                    }
                }
            }
        }
    }
}
