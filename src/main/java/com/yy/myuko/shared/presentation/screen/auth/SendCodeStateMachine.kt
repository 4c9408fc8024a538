/*
 * Starts a child send-code state machine from the parent state, seeding it with the parent's
 * target and current SendCodeUiState. Each child state is then written back into the parent
 * through setUiState.
 */
package com.yy.myuko.shared.presentation.screen.auth

import com.freeletics.flowredux2.ConditionBuilder
import com.yy.myuko.shared.domain.auth.model.CodeType
import com.yy.myuko.shared.domain.auth.usecase.SendVerifyCodeUseCase

internal fun <State : Any, Action : Any> ConditionBuilder<State, State, Action>.startSendCodeStateMachine(
    targetSelector: State.() -> String,
    codeType: CodeType,
    sendVerifyCodeUseCase: SendVerifyCodeUseCase,
    onSendResult: (text: String, success: Boolean, isGlobal: Boolean) -> Unit,
    getUiState: State.() -> SendCodeUiState,
    setUiState: State.(SendCodeUiState) -> State,
) {
    onEnterStartStateMachine(
        {
            // Both the target and the initial UI state are read from snapshot, so the child starts
            // from the parent state at that moment.
            SendCodeStateStateMachine(
                targetSelector(snapshot),
                codeType,
                sendVerifyCodeUseCase,
                { message, success, isGlobal -> onSendResult(message, success, isGlobal) },
                getUiState(snapshot),
            )
        },
        // 父状态机的 action 不转发给子状态机。
        { Unit },
    ) { sendState ->
        mutate { setUiState(this, sendState) }
    }
}
