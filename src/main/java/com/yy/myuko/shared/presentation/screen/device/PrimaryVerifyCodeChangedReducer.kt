/*
 * Pure state step that cleans up the typed verification code before storing it.
 */
package com.yy.myuko.shared.presentation.screen.device

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

/**
 * [DeviceManageAction.PrimaryVerifyCodeChanged] 的 reducer。
 *
 * 输入的验证码只保留数字，最多 6 位。
 */
internal fun primaryVerifyCodeChangedReducer(
    state: ChangeableState<DeviceManageState>,
    action: DeviceManageAction.PrimaryVerifyCodeChanged,
): ChangedState<DeviceManageState> {
    // Filtering runs before truncation. For example, "12a3-4567" becomes "1234567" and then
    // "123456", so input with separators still yields up to six digits.
    return state.mutate {
        copy(
            primaryVerifyCode = action.code.filter { it.isDigit() }.take(6),
        )
    }
}
