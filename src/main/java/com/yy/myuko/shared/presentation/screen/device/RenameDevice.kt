/*
 * Starts a rename. It shows the new name in the device list at once, sets isOperating, and stores
 * a PendingRename holding the old name so that ConfirmRename can send the request and revert the
 * name on failure.
 */
package com.yy.myuko.shared.presentation.screen.device

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

/**
 * 设备重命名：乐观更新设备名，并记录 pendingRename 供确认或回退。
 */
internal class RenameDevice {
    suspend operator fun invoke(
        state: ChangeableState<DeviceManageState>,
        rename: DeviceManageAction.Rename,
    ): ChangedState<DeviceManageState> {
        // While another operation runs, the rename is ignored, so only one pendingRename exists at
        // a time.
        if (state.snapshot.isOperating) return state.noChange()
        return state.mutate { current ->
            renameDevice(current, rename)
        }
    }

    private fun renameDevice(
        current: DeviceManageState,
        rename: DeviceManageAction.Rename,
    ): DeviceManageState {
        // An unknown deviceId gives an empty previousName, and the map below then changes no
        // device.
        val deviceName = current.devices.find { it.deviceId == rename.deviceId }
            ?.deviceName ?: ""
        val pendingRename = PendingRename(
            deviceId = rename.deviceId,
            newName = rename.newName,
            previousName = deviceName,
        )
        return current.copy(
            isOperating = true,
            devices = current.devices.map { device ->
                if (device.deviceId == rename.deviceId) {
                    device.copy(deviceName = rename.newName)
                } else {
                    device
                }
            },
            pendingRename = pendingRename,
        )
    }
}
