/*
 * Creates the platform SSDP alive listener and decides which network interfaces may join the
 * multicast group; an exception during the check is logged by its type name and treated as
 * ineligible.
 */
package com.yy.myuko.feature.cast.ssdp

import com.yy.myuko.core.platform.logger
import java.net.Inet4Address
import java.net.NetworkInterface

internal val aliveListenerLogger = logger("SsdpAliveListener")

/**
 * 创建平台专属的 SSDP 主动监听实现。
 */
fun createPlatformSsdpAliveListener(
    multicastAddress: String,
    port: Int,
): SsdpMessageSource = JvmSsdpAliveListener(multicastAddress, port)

/** 网卡是否具备加入 SSDP 多播组的能力：已启用、非回环、支持多播且带有 IPv4 地址；检查出错时返回 false。 */
internal fun isEligibleForSsdp(ni: NetworkInterface): Boolean = runCatching {
    // The && chain stops early, so the IPv4 address scan runs only for interfaces that are up,
    // non-loopback and multicast-capable.
    ni.isUp && !ni.isLoopback && ni.supportsMulticast() &&
        ni.inetAddresses.iterator().asSequence().any { it is Inet4Address }
}.getOrElse { e ->
    aliveListenerLogger.w { "SSDP 网卡能力检查失败: reason=${safeTypeName(e)}" }
    false
}
