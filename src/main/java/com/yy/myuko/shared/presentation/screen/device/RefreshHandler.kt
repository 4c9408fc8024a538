/*
 * On refresh this only raises the loading flag. The device list is left untouched here.
 */
package com.yy.myuko.shared.presentation.screen.device

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

internal class RefreshHandler {

  suspend operator fun invoke(
    state: ChangeableState<DeviceManageState>,
    args: DeviceManageAction.Refresh
  ): ChangedState<DeviceManageState> {
    return state.mutate { copy(isLoading = true) }
  }
}
