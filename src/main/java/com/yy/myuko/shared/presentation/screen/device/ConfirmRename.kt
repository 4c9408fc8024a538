/*
 * Finishes a rename recorded by RenameDevice. It takes pendingRename from state, runs the rename
 * through the view model's device loader with a local cache transform and the rename use case,
 * then clears pendingRename and isOperating. On success it writes the new name into the list; on
 * failure it posts the error as a message and restores the previous name.
 */
package com.yy.myuko.shared.presentation.screen.device

import arrow.core.Either
import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.domain.device.error.DeviceError
import com.yy.myuko.shared.presentation.toast.toToastMessage

/**
 * 确认重命名：走数据层 CacheFirstLoader 执行乐观更新 + 请求。
 * - onSuccess: 写入新名并清空 pendingRename
 * - onFailure: 回退到旧名并清空 pendingRename
 */
internal class ConfirmRename(
    private val viewModel: DeviceManageViewModel,
) {
    suspend operator fun invoke(
        state: ChangeableState<DeviceManageState>,
    ): ChangedState<DeviceManageState> {
        // No pending rename means no request is sent and state stays unchanged.
        val pending = state.snapshot.pendingRename ?: return state.noChange()
        val loader = viewModel.deviceLoader

        val result: Either<DeviceError, Unit> = loader.mutate(
            localTransform = { info -> info?.renamed(pending.deviceId, pending.newName) },
            request = { renameDeviceRequest(pending) },
            onReqTimeoutError = { DeviceError.NetworkFailed("请求超时") },
        )
        return when (result) {
            is Either.Right -> {
                state.mutate { current ->
                    current.copy(
                        devices = current.devices.map { device ->
                            if (device.deviceId == pending.deviceId) {
                                device.copy(deviceName = pending.newName)
                            } else {
                                device
                            }
                        },
                        isOperating = false,
                        pendingRename = null,
                    )
                }
            }
            is Either.Left -> {
                viewModel.poseEffect(
                    DeviceManageEffect.ShowMessage(result.value.toToastMessage("DeviceManage")),
                )
                state.mutate { current ->
                    current.copy(
                        devices = current.devices.map { device ->
                            if (device.deviceId == pending.deviceId &&
                                device.deviceName == pending.newName
                            ) {
                                device.copy(deviceName = pending.previousName)
                            } else {
                                device
                            }
                        },
                        isOperating = false,
                        pendingRename = null,
                    )
                }
            }
        }
    }

    private suspend fun renameDeviceRequest(pending: PendingRename): Either<DeviceError, Unit> =
        viewModel.renameDeviceUseCase(pending.deviceId, pending.newName)
}
