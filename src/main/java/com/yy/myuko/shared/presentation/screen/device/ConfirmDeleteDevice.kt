/*
 * Completes a pending device deletion. It reads the device and index stored in state and runs the
 * removal through the view model's device loader with a cache transform and the delete use case.
 * Either way it clears the pending fields and isOperating. On success it drops the device from the
 * list and posts a message; on failure it posts the error and puts the device back if it is
 * missing.
 */
package com.yy.myuko.shared.presentation.screen.device

import arrow.core.Either
import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.domain.device.error.DeviceError
import com.yy.myuko.shared.domain.device.model.LoginDevice
import com.yy.myuko.shared.presentation.toast.toToastMessage

/**
 * 确认删除设备：走数据层 CacheFirstLoader 执行设备移除。
 *
 * 失败时把设备按原位置放回 devices，并提示错误。
 */
internal class ConfirmDeleteDevice(
    private val viewModel: DeviceManageViewModel,
) {
    suspend operator fun invoke(
        state: ChangeableState<DeviceManageState>,
    ): ChangedState<DeviceManageState> {
        // Without a pending device there is nothing to delete, so state is returned unchanged.
        val device = state.snapshot.pendingDeleteDevice ?: return state.noChange()
        val originalIndex = state.snapshot.pendingDeleteIndex
        val loader = viewModel.deviceLoader

        val result: Either<DeviceError, Unit> = loader.mutate(
            localTransform = { info ->
                // 从本地缓存剔除设备；缓存为空时保持为空
                info?.without(device.id)
            },
            request = { deleteDeviceRequest(device) },
            onReqTimeoutError = { DeviceError.NetworkFailed("请求超时") },
        )
        return when (result) {
            is Either.Right -> {
                viewModel.poseEffect(DeviceManageEffect.ShowMessage("已移除设备"))
                // Filtering by id does no harm if the device is already absent from the list.
                state.mutate { current ->
                    current.copy(
                        devices = current.devices.filterNot { it.id == device.id },
                        isOperating = false,
                        pendingDeleteDevice = null,
                        pendingDeleteIndex = -1,
                    )
                }
            }
            is Either.Left -> {
                viewModel.poseEffect(
                    DeviceManageEffect.ShowMessage(result.value.toToastMessage("DeviceManage")),
                )
                // 设备不在列表中时按原位置插回
                state.mutate { current ->
                    val restored = if (current.devices.any { it.id == device.id }) {
                        current.devices
                    } else {
                        current.devices.toMutableList().also {
                            // coerceIn clamps a stale or -1 index into 0..size. For example, index
                            // 5 with three devices left inserts at 3, the end, and -1 inserts at
                            // 0.
                            it.add(originalIndex.coerceIn(0, it.size), device)
                        }
                    }
                    current.copy(
                        devices = restored,
                        isOperating = false,
                        pendingDeleteDevice = null,
                        pendingDeleteIndex = -1,
                    )
                }
            }
        }
    }

    private suspend fun deleteDeviceRequest(device: LoginDevice): Either<DeviceError, Unit> =
        viewModel.deleteDeviceUseCase(device.deviceId)
}
