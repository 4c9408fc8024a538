/*
 * Hides the confirmed device from the list at once and records it, with its former index, as
 * pending deletion while marking the screen busy.
 */
package com.yy.myuko.shared.presentation.screen.device

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

internal class ConfirmDeleteHandler {

  suspend operator fun invoke(
    state: ChangeableState<DeviceManageState>,
    args: DeviceManageAction.ConfirmDelete
  ): ChangedState<DeviceManageState> {
    // A second confirm while busy is ignored, so it cannot overwrite the pending device.
    if (state.snapshot.isOperating) return state.noChange()
    return state.mutate {
      val previousList = devices
      // The index is -1 if the id is absent. Deleting the second of three devices stores 1 and
      // leaves two.
      copy(
        pendingDeleteDevice = args.device,
        pendingDeleteIndex = previousList.indexOfFirst { it.id == args.device.id },
        devices = previousList.filter { it.id != args.device.id },
        isOperating = true
      )
    }
  }
}
