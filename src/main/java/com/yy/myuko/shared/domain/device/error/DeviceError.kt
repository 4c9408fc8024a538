package com.yy.myuko.shared.domain.device.error

import com.yy.myuko.business.base.error.GenericError

sealed interface DeviceError {
    val message: String

    data object CannotKickSelf : DeviceError {
        override val message: String = "不能操作当前设备"
    }

    data object CannotKickPrimary : DeviceError {
        override val message: String = "主设备不可移除，请先转移主设备"
    }

    /**
     * message is derived from reason.
     */
    data class NetworkFailed(val reason: String) : DeviceError {
        override val message: String = "请求失败：$reason"
    }

    /**
     * error is nullable, so message must carry the description on its own.
     */
    data class Generic(
        override val message: String,
        val error: GenericError?,
    ) : DeviceError
}
