/*
 * Closes the primary-device verification dialog and clears the candidate and the typed code, so
 * the next dialog starts empty.
 */
package com.yy.myuko.shared.presentation.screen.device

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

internal class DismissPrimaryVerifyDialogHandler {

  suspend operator fun invoke(
    state: ChangeableState<DeviceManageState>,
    args: DeviceManageAction.DismissPrimaryVerifyDialog
  ): ChangedState<DeviceManageState> {
    // This runs even while busy and leaves isOperating unchanged.
    return state.mutate {
      copy(
        showPrimaryVerifyDialog = false,
        primaryCandidate = null,
        primaryVerifyCode = ""
      )
    }
  }
}
