/*
 * Checks that a candidate exists and that the code has exactly six characters, then marks the
 * screen busy and verifying. It calls no use case itself.
 */
package com.yy.myuko.shared.presentation.screen.device

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

internal class SubmitPrimaryVerifyCodeHandler(private val viewModel: DeviceManageViewModel) {

  suspend operator fun invoke(
    state: ChangeableState<DeviceManageState>,
    args: DeviceManageAction.SubmitPrimaryVerifyCode
  ): ChangedState<DeviceManageState> {
    val target = state.snapshot.primaryCandidate
    val code = state.snapshot.primaryVerifyCode
    if (target == null || code.length != 6) {
      // A code of the wrong length shows a prompt, but a missing candidate is ignored silently.
      if (target != null) viewModel.poseEffect(DeviceManageEffect.ShowMessage("请输入6位验证码"))
      return state.noChange()
    }
    return state.mutate { copy(isOperating = true, isVerifyingPrimary = true) }
  }
}
