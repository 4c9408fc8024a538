/*
 * Stores per-device cast facts and one-shot flags; the consume methods read a flag and clear it.
 */
package com.yy.myuko.shared.domain.cast

import com.yy.myuko.feature.cast.ssdp.DeviceInfo

/** 记住投屏设备：是否需要代理、入口提示、首次成功引导与设备列表。 */
interface CastDeviceMemory {
    /**
     * The time is passed in by the caller rather than read here.
     */
    fun needsProxy(deviceId: String, now: Long): Boolean

    fun rememberNeedsProxy(deviceId: String, now: Long)

    /** 读取并清除该设备的入口提示。 */
    fun consumeEntryHint(deviceId: String): Boolean

    fun rememberedDevices(): List<RememberedCastDevice>

    fun remember(device: DeviceInfo)

    /** 首次投屏成功引导只返回一次 true。 */
    fun consumeFirstSuccessGuide(): Boolean
}
