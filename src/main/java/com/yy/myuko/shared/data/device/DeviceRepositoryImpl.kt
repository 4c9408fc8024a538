/*
 * Manages the account's logged-in devices. Every call that needs the local id gets it from
 * getDeviceId, which prefers the device provider's id and otherwise falls back to one kept in
 * AuthSettings. Delete, rename and set-primary all reduce the server's acknowledgement to Unit or
 * an error.
 */
package com.yy.myuko.shared.data.device

import arrow.core.Either
import arrow.core.flatMap
import arrow.core.left
import arrow.core.right
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.feature.deviceinfo.DeviceProvider
import com.yy.myuko.shared.data.auth.local.AuthSettings
import com.yy.myuko.shared.data.device.api.DeviceAckApiData
import com.yy.myuko.shared.data.device.api.DeviceApi
import com.yy.myuko.shared.data.device.mapper.toDomain
import com.yy.myuko.shared.domain.device.DeviceRepository
import com.yy.myuko.shared.domain.device.model.DeviceManageInfo
import java.util.UUID

/** 设备管理仓库；本机 id 取设备信息里的，取不到时用首次生成并保存的 id（与登录时上报的一致）。 */
class DeviceRepositoryImpl(
    private val api: DeviceApi,
    private val deviceProvider: DeviceProvider,
    private val authSettings: AuthSettings,
) : DeviceRepository {
    /**
     * A blank provider id triggers the fallback. The lambda supplies a random UUID for
     * readOrCreateDeviceId to use as the stored id.
     */
    override fun getDeviceId(): String =
        deviceProvider.deviceId.ifBlank { authSettings.readOrCreateDeviceId { UUID.randomUUID().toString() } }

    override suspend fun getDeviceList(): Either<DomainError, DeviceManageInfo> {
        // The same id is sent to the server and used in mapping, so both refer to the same device.
        val localId = getDeviceId()
        return api.getDeviceList(localId).map { it.toDomain(localId) }
    }

    override suspend fun deleteDevice(deviceId: String): Either<DomainError, Unit> =
        api.deleteDevice(deviceId).flatMap { it.toUnit() }

    override suspend fun setPrimaryDevice(deviceId: String, verifyCode: String): Either<DomainError, Unit> =
        api.setPrimaryDevice(deviceId, verifyCode).flatMap { it.toUnit() }

    override suspend fun renameDevice(deviceId: String, name: String): Either<DomainError, Unit> =
        api.renameDevice(deviceId, name).flatMap { it.toUnit() }

    /**
     * An acknowledgement with success false becomes an Http 400 error carrying the server's
     * message, even though the call itself succeeded. For example, success=false with message "x"
     * gives Http(400, "x").
     */
    private fun DeviceAckApiData.toUnit(): Either<DomainError, Unit> =
        if (success) Unit.right() else DomainError.Network.Http(400, message).left()
}
