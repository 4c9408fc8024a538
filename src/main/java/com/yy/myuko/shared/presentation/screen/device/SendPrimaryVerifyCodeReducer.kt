/*
 * Pure state step that only marks the code as sending; no request is made and no send result is
 * handled in this function.
 */
package com.yy.myuko.shared.presentation.screen.device

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.screen.auth.SendCodeUiState

/**
 * [DeviceManageAction.SendPrimaryVerifyCode] 的 reducer。
 *
 * 把 `primaryEmailCodeSendState` 立即翻成 [SendCodeUiState.Sending]。
 */
internal fun sendPrimaryVerifyCodeReducer(
    state: ChangeableState<DeviceManageState>,
    action: DeviceManageAction.SendPrimaryVerifyCode,
): ChangedState<DeviceManageState> {
    // The previous send state is replaced unconditionally, so repeating the action while it is
    // already Sending changes nothing.
    return state.mutate {
        copy(
            sendCodeUiState = SendCodeUiState.Sending,
        )
    }
}
