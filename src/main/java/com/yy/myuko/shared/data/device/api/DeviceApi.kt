/*
 * Wraps the device management operations as semantic calls. Each method builds a small JSON body,
 * names an operation (device.list, device.remove, device.rename or device.setPrimary), passes the
 * session and decodes the reply; errors come back as Left. No call passes an incognito flag, and
 * both dependencies default to null.
 */
package com.yy.myuko.shared.data.device.api

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.rdic.RdicSessionAuthority
import com.yy.myuko.business.base.rdic.getRdicParamsJson
import com.yy.myuko.business.base.rdic.invokeSemantic
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.device.model.DeviceListApiData
import com.yy.myuko.shared.data.device.model.DeviceRenameRequest
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Acknowledgement for device changes: a missing success field decodes as true and a missing
 * message as an empty string.
 */
@Serializable
data class DeviceAckApiData(val success: Boolean = true, val message: String = "")

/** 账号登录设备管理 API（需登录）。 */
class DeviceApi(
    private val semanticInvoker: SemanticInvoker? = null,
    private val session: RdicSessionAuthority? = null,
) {
    /** [deviceId] 为本机 id，服务端据此标出当前设备。 */
    suspend fun getDeviceList(deviceId: String): Either<DomainError, DeviceListApiData> =
        semanticInvoker.invokeSemantic(
            "device.list",
            buildJsonObject { put("deviceId", deviceId) }.toString(),
            DeviceListApiData.serializer(),
            session,
        )

    /**
     * Removes the device with this id from the account; the reply is only an acknowledgement.
     */
    suspend fun deleteDevice(deviceId: String): Either<DomainError, DeviceAckApiData> =
        semanticInvoker.invokeSemantic(
            "device.remove",
            buildJsonObject { put("deviceId", deviceId) }.toString(),
            DeviceAckApiData.serializer(),
            session,
        )

    /**
     * Rename encodes a DeviceRenameRequest with getRdicParamsJson, while the other calls here
     * build their JSON by hand.
     */
    suspend fun renameDevice(deviceId: String, name: String): Either<DomainError, DeviceAckApiData> =
        semanticInvoker.invokeSemantic(
            "device.rename",
            getRdicParamsJson().encodeToString(DeviceRenameRequest.serializer(), DeviceRenameRequest(deviceId, name)),
            DeviceAckApiData.serializer(),
            session,
        )

    suspend fun setPrimaryDevice(deviceId: String, verifyCode: String): Either<DomainError, DeviceAckApiData> =
        semanticInvoker.invokeSemantic(
            "device.setPrimary",
            buildJsonObject {
                put("deviceId", deviceId)
                // The verification code is sent under the key "code".
                put("code", verifyCode)
            }.toString(),
            DeviceAckApiData.serializer(),
            session,
        )
}
