/*
 * Lists the device-management errors, each with a display message, and converts a DomainError into
 * one. No-connection and timeout failures become NetworkFailed, with the generic error's message
 * as the reason. Every other error becomes Generic, holding both that message and the generic
 * error itself.
 */
package com.yy.myuko.shared.domain.device.error

import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.business.base.error.toGenericError

sealed interface DeviceError {
    val message: String

    data object CannotKickSelf : DeviceError {
        override val message: String = "不能操作当前设备"
    }

    data object CannotKickPrimary : DeviceError {
        override val message: String = "主设备不可移除，请先转移主设备"
    }

    /**
     * The message prefixes the given reason with a fixed label, so callers pass only the bare
     * cause.
     */
    data class NetworkFailed(val reason: String) : DeviceError {
        override val message: String = "请求失败：$reason"
    }

    data class Generic(
        override val message: String,
        val error: GenericError?,
    ) : DeviceError
}

/** 网络类失败带原因，其余包装为通用错误。 */
fun DomainError.toDeviceError(): DeviceError = when (this) {
    is DomainError.Network.NoConnection, is DomainError.Network.Timeout -> DeviceError.NetworkFailed(toGenericError().message)
    else -> toGenericError().let { DeviceError.Generic(it.message, it) }
}
