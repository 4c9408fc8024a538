/*
 * Makes a device primary using an email verification code, passing both values to the repository
 * unchecked and converting any DomainError with toDeviceError.
 */
package com.yy.myuko.shared.domain.device.usecase

import arrow.core.Either
import com.yy.myuko.shared.domain.device.DeviceRepository
import com.yy.myuko.shared.domain.device.error.DeviceError
import com.yy.myuko.shared.domain.device.error.toDeviceError

/** 用邮箱验证码把一台设备设为主设备。 */
class SetPrimaryDeviceUseCase(
    private val repository: DeviceRepository,
) {
    suspend operator fun invoke(deviceId: String, verifyCode: String): Either<DeviceError, Unit> =
        repository.setPrimaryDevice(deviceId, verifyCode).mapLeft { it.toDeviceError() }
}
