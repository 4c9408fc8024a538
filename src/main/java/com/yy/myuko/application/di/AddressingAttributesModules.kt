/*
 * Registers a Koin singleton ClientAttributes built from the DeviceProvider's app version and
 * device id plus the app channel, and hands that module to the boot DSL. Every raw value passes
 * through presentOrNull, so blank, "Unknown" or failed reads end up null. The channel lookup and
 * the debug log sink are parameters of the module factory, so callers can replace them, and by
 * default the sink drops every line. The log line reveals only whether a device id exists, never
 * the id itself.
 */
package com.yy.myuko.application.di

import android.content.Context
import com.yy.myuko.business.hotplug.util.getAppChannel
import com.yy.myuko.component.koin.KoinBootDSL
import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.addressing.model.ClientAttributes
import com.yy.myuko.feature.deviceinfo.DeviceProvider
import org.koin.core.module.Module
import org.koin.core.scope.Scope
import org.koin.dsl.module

/**
 * 把 Addressing 接入层的 `ClientAttributes` 以单例注入 Koin。
 * 取值：version=getAppVersion / deviceId=getDeviceId / channel=getAppChannel，无有效值即 absent。
 */
public val AddressingAttributesModules: KoinBootDSL.() -> Unit = {
    modules(addressingClientAttributesModule())
}

private val AddressingAttributesLogger by lazy { logger("Addressing.Attributes") }

/** 生成调试日志行：version/channel 原样输出（缺失为 absent），device_id 只输出 present/absent。 */
internal fun addressingAttrsLogLine(attributes: ClientAttributes): String =
    "addressing_attrs version=${attributes.version ?: "absent"} " +
        "channel=${attributes.channel ?: "absent"} " +
        "device_id=${if (attributes.deviceId != null) "present" else "absent"}"

internal fun addressingClientAttributesModule(
    channelOf: Scope.() -> String = { getAppChannel(get<Context>()) },
    // 默认不输出日志
    debugLog: (String) -> Unit = { line -> },
): Module = module {
    single<ClientAttributes> {
        // A DeviceProvider must be resolvable in a loaded module before ClientAttributes is first
        // requested, or Koin fails the resolution.
        val provider = get<DeviceProvider>()
        // 取渠道失败时按空串处理，随后归为 absent
        val channel = runCatching { channelOf(this) }.getOrDefault("")
        buildAddressingClientAttributes(provider, channel).also {
            // Because single caches the instance, this log line is emitted once, on first
            // resolution, not on each get.
            debugLog(addressingAttrsLogLine(it))
        }
    }
}

/**
 * 用 provider 的版本号、设备 id 与传入的 channel 组装 ClientAttributes。
 * 任一取值失败或无有效值即为 null → absent；前两个字段固定为 null。
 */
internal fun buildAddressingClientAttributes(
    deviceProvider: DeviceProvider,
    channel: String,
): ClientAttributes =
    ClientAttributes(
        null,
        null,
        runCatching { deviceProvider.appVersion }.getOrNull().presentOrNull(),
        channel.presentOrNull(),
        runCatching { deviceProvider.deviceId }.getOrNull().presentOrNull(),
    )

/** 去除首尾空白后非空且不等于 "Unknown"（忽略大小写）时返回该值，否则返回 null。 */
private fun String?.presentOrNull(): String? =
    this?.trim()?.takeIf { it.isNotEmpty() && !it.equals("Unknown", ignoreCase = true) }
