/*
 * Declares the device operations used by the device use cases; each suspending call returns Either
 * with DomainError, which those use cases map to DeviceError.
 */
package com.yy.myuko.shared.domain.device

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.domain.device.model.DeviceManageInfo

/** 本机设备标识与账号登录设备管理。实现在 data 层。 */
interface DeviceRepository {
    /** 本机设备 id。 */
    fun getDeviceId(): String

    /**
     * Fetches the account's logged-in devices as one DeviceManageInfo.
     */
    suspend fun getDeviceList(): Either<DomainError, DeviceManageInfo>

    /** 移除（踢下线）一台设备。 */
    suspend fun deleteDevice(deviceId: String): Either<DomainError, Unit>

    /** 设为主设备，需邮箱验证码。 */
    suspend fun setPrimaryDevice(deviceId: String, verifyCode: String): Either<DomainError, Unit>

    /**
     * Sets the display name of the device with deviceId.
     */
    suspend fun renameDevice(deviceId: String, name: String): Either<DomainError, Unit>
}
