/*
 * Renames a device through the repository, converting any DomainError with toDeviceError; the name
 * is passed on without checks.
 */
package com.yy.myuko.shared.domain.device.usecase

import arrow.core.Either
import com.yy.myuko.shared.domain.device.DeviceRepository
import com.yy.myuko.shared.domain.device.error.DeviceError
import com.yy.myuko.shared.domain.device.error.toDeviceError

/** 修改设备名称。 */
class RenameDeviceUseCase(
    private val repository: DeviceRepository,
) {
    suspend operator fun invoke(deviceId: String, name: String): Either<DeviceError, Unit> =
        repository.renameDevice(deviceId, name).mapLeft { it.toDeviceError() }
}
