package com.yy.myuko.shared.presentation.screen.device

import com.yy.myuko.shared.data.cache.mergeById
import com.yy.myuko.shared.domain.device.error.DeviceError
import com.yy.myuko.shared.domain.device.model.DeviceManageInfo

/**
 * NetworkFailed always gets the fixed network text; other errors use their message, or that text
 * when it is null or blank.
 */
internal fun DeviceError.toLoadErrorText(): String {
    if (this is DeviceError.NetworkFailed) return "网络异常，请检查网络后重试"
    return message?.takeIf { it.isNotBlank() } ?: "网络异常，请检查网络后重试"
}

/**
 * Devices are combined via mergeById keyed on id; limits and online count are taken from info as
 * given.
 */
internal fun DeviceManageState.withInfo(info: DeviceManageInfo): DeviceManageState =
    copy(
        devices = devices.mergeById(info.devices) { it.id },
        maxDevices = info.maxDevices,
        maxConcurrent = info.maxConcurrent,
        onlineCount = info.onlineCount,
    )
