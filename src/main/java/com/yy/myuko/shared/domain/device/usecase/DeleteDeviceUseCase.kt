/*
 * Removes a logged-in device by passing its id to the repository and converting any DomainError
 * with toDeviceError.
 */
package com.yy.myuko.shared.domain.device.usecase

import arrow.core.Either
import com.yy.myuko.shared.domain.device.DeviceRepository
import com.yy.myuko.shared.domain.device.error.DeviceError
import com.yy.myuko.shared.domain.device.error.toDeviceError

/** 移除一台登录设备。 */
class DeleteDeviceUseCase(
    private val repository: DeviceRepository,
) {
    suspend operator fun invoke(deviceId: String): Either<DeviceError, Unit> =
        repository.deleteDevice(deviceId).mapLeft { it.toDeviceError() }
}
