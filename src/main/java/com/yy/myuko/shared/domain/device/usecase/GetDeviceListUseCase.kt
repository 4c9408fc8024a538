/*
 * Loads the account's device list from the repository, converting any DomainError with
 * toDeviceError and passing DeviceManageInfo through unchanged.
 */
package com.yy.myuko.shared.domain.device.usecase

import arrow.core.Either
import com.yy.myuko.shared.domain.device.DeviceRepository
import com.yy.myuko.shared.domain.device.error.DeviceError
import com.yy.myuko.shared.domain.device.error.toDeviceError
import com.yy.myuko.shared.domain.device.model.DeviceManageInfo

/** 账号下的登录设备列表。 */
class GetDeviceListUseCase(
    private val repository: DeviceRepository,
) {
    suspend operator fun invoke(): Either<DeviceError, DeviceManageInfo> =
        repository.getDeviceList().mapLeft { it.toDeviceError() }
}
