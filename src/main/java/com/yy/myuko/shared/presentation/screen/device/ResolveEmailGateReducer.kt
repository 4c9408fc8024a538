/*
 * Suspending reducer that chooses between the email gate and the bind-email dialog, depending on
 * whether the view model can resolve a current email.
 */
package com.yy.myuko.shared.presentation.screen.device

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

/**
 * [DeviceManageAction.ResolveEmailGate] 的 reducer。
 *
 * 解析当前邮箱：能拿到邮箱时记下邮箱及其掩码并展示 gate；
 * 否则直接打开绑定邮箱弹窗。两种情况都会复位 `pendingEmailGate`。
 */
internal suspend fun resolveEmailGateReducer(
    model: DeviceManageViewModel,
    state: ChangeableState<DeviceManageState>,
): ChangedState<DeviceManageState> {
    val email = model.resolveCurrentEmailForGate()
    // Null, empty and whitespace-only results all count as having no email. For example, "  "
    // opens the bind dialog rather than the gate.
    if (!email.isNullOrBlank()) {
        return state.mutate {
            copy(
                showPrimaryVerifyDialog = true,
                primaryEmail = email,
                primaryEmailMask = model.maskEmail(email),
                pendingEmailGate = false,
            )
        }
    }
    return state.mutate {
        copy(
            showBindEmailDialog = true,
            pendingEmailGate = false,
        )
    }
}
