/*
 * Drives the invite screen. The init block starts loading the invite info, then registers a
 * handler for each action class. Each handler either updates the state or posts a one-off effect.
 * Loading and binding both call use cases that return Either: Right updates the state, and Left
 * becomes a toast message effect. The isBinding flag drops bind actions that arrive while a bind
 * is running.
 */
package com.yy.myuko.shared.presentation.screen.welfare.invite

import arrow.core.Either

import com.yy.myuko.core.ui.foundation.viewmodel.AbsMviViewModel
import com.yy.myuko.shared.domain.welfare.usecase.BindInviteCodeUseCase
import com.yy.myuko.shared.domain.welfare.usecase.GetInviteInfoUseCase
import com.yy.myuko.shared.presentation.toast.toToastMessage

import kotlinx.coroutines.launch

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class InviteViewModel : AbsMviViewModel<InviteState, Any, InviteEffect>(), KoinComponent {

    private val getInviteInfoUseCase: GetInviteInfoUseCase by inject()
    private val bindInviteCodeUseCase: BindInviteCodeUseCase by inject()

    override val initialState: InviteState = InviteState()

    init {
        // Loading starts at construction, so data arrives without a Load action. Load re-runs the
        // same fetch.
        loadData()

        actionHandlers[InviteAction.Load::class] = {
            loadData()
        }

        actionHandlers[InviteAction.UpdateInviteCodeInput::class] = { action ->
            updateState {
                copy(inviteCodeInput = action.code)
            }
        }

        // This copies only when the invite info and its code are both present; otherwise the
        // action does nothing.
        actionHandlers[InviteAction.CopyInviteCode::class] = {
            state.value.inviteInfo?.myInviteCode?.let { code ->
                poseEffect(InviteEffect.CopyToClipboard(code))
            }
        }

        actionHandlers[InviteAction.BindInviteCode::class] = {
            val code = state.value.inviteCodeInput.trim()
            if (code.isEmpty()) {
                poseEffect(InviteEffect.ShowMessage("请输入邀请码"))
            } else if (!state.value.isBinding) {
                updateState { copy(isBinding = true) }
                when (val result = bindInviteCodeUseCase(code)) {
                    is Either.Right -> {
                        poseEffect(InviteEffect.BindSuccess(result.value.message))
                        // On success the input is cleared and the cached info is marked as bound
                        // locally, with no reload. If the info never loaded, it stays null.
                        updateState {
                            copy(
                                isBinding = false,
                                inviteCodeInput = "",
                                inviteInfo = inviteInfo?.copy(hasBoundInviteCode = true)
                            )
                        }
                    }
                    is Either.Left -> {
                        poseEffect(InviteEffect.ShowMessage(result.value.toToastMessage("Invite")))
                        updateState { copy(isBinding = false) }
                    }
                }
            }
        }
    }

    private fun loadData() {
        // The fetch runs on backgroundScope, so init returns before the result arrives. isLoading
        // is cleared on both outcomes.
        backgroundScope.launch {
            when (val result = getInviteInfoUseCase()) {
                is Either.Right -> updateState { copy(isLoading = false, inviteInfo = result.value) }
                is Either.Left -> {
                    poseEffect(InviteEffect.ShowMessage(result.value.toToastMessage("Invite")))
                    updateState { copy(isLoading = false) }
                }
            }
        }
    }
}
