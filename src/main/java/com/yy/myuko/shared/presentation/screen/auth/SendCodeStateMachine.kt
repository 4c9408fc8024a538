package com.yy.myuko.shared.presentation.screen.auth

import com.freeletics.flowredux2.ConditionBuilder
import com.yy.myuko.shared.domain.auth.model.CodeType
import com.yy.myuko.shared.domain.auth.usecase.SendVerifyCodeUseCase

internal fun <State : Any, Action : Any> ConditionBuilder<State, State, Action>.startSendCodeStateMachine(
    getEmail: (State) -> String,
    codeType: CodeType,
    sendVerifyCodeUseCase: SendVerifyCodeUseCase,
    poseMessage: (text: String, success: Boolean, isGlobal: Boolean) -> Unit,
    getSendCodeUiState: (State) -> SendCodeUiState,
    updateState: (State, SendCodeUiState) -> State,
) {
    onEnterStartStateMachine(
        {
            // The email and initial UI state come from the snapshot taken on entry. Later parent
            // edits do not reach the child.
            SendCodeStateStateMachine(
                getEmail(snapshot),
                codeType,
                sendVerifyCodeUseCase,
                { message, success, isGlobal -> poseMessage(message, success, isGlobal) },
                getSendCodeUiState(snapshot),
            )
        },
        // 父状态机的 action 不转发给子状态机。
        { Unit },
    ) { sendState ->
        mutate { updateState(this, sendState) }
    }
}
