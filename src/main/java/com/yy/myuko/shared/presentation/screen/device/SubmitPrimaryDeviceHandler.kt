/*
 * Sends the stored candidate's id and verification code to set the primary device. On failure it
 * shows the error as a message and clears the busy flags. On success it updates the owner's cached
 * list and the screen so that this device alone is marked primary.
 */
package com.yy.myuko.shared.presentation.screen.device

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.toast.toToastMessage

internal class SubmitPrimaryDeviceHandler(private val viewModel: DeviceManageViewModel) {

  suspend operator fun invoke(
    state: ChangeableState<DeviceManageState>
  ): ChangedState<DeviceManageState> {
    val device = state.snapshot.primaryCandidate
    // Without a candidate there is nothing to submit.
    if (device == null) return state.noChange()
    val code = state.snapshot.primaryVerifyCode
    // The owner is read before the suspending call, so the cache update after success uses the
    // owner seen at submit time.
    val owner = viewModel.deviceLoader.currentOwner()
    return viewModel.setPrimaryDeviceUseCase(device.deviceId, code).fold(
      { error ->
        viewModel.poseEffect(DeviceManageEffect.ShowMessage(error.toToastMessage("DeviceManage")))
        // The dialog, candidate and code are kept on failure.
        state.mutate { copy(isOperating = false, isVerifyingPrimary = false) }
      },
      {
        if (owner != null) {
          viewModel.deviceLoader.updateLocalIfOwner(owner) { it?.withPrimary(device.deviceId) }
        }

        state.mutate {
          // Every entry's flag is recomputed. For example, ids A, B and C with B chosen become
          // false, true, false.
          copy(
            isOperating = false,
            showPrimaryVerifyDialog = false,
            primaryCandidate = null,
            primaryVerifyCode = "",
            isVerifyingPrimary = false,
            devices = devices.map { it.copy(isPrimary = it.deviceId == device.deviceId) }
          )
        }
      }
    )
  }
}
