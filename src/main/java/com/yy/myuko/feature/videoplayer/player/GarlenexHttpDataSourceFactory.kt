/*
 * Builds the diagnostic log text for slow-IP-avoiding DNS resolution and connection reuse. One
 * note lists the resolved, slow and reordered IPs. The other reports the peer IP and whether it
 * fell back into the slow set.
 */
@file:OptIn(markerClass = [UnstableApi::class])

package com.yy.myuko.feature.videoplayer.player

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import co.touchlab.kermit.Logger
import com.yy.myuko.core.platform.logger

internal val slowPeerLog: Logger = logger("SlowPeerDns")

/** 避慢IP解析的诊断日志：解析出的 IP、慢名单与排序后的首选 IP。 */
internal fun slowPeerDnsNote(host: String, resolved: List<String>, slow: Set<String>, ordered: List<String>): String {
    // With fewer than two addresses there is nothing to reorder, so only that fact is noted.
    val detail = if (resolved.size < 2) {
        "只有一个IP无可换"
    } else {
        "排序后=$ordered 首选=${ordered.firstOrNull() ?: "-"}"
    }
    // The slow set is sorted so equal sets always print identically.
    return "避慢IP解析 host=$host 解析${resolved.size}个=$resolved 慢=${slow.sorted()} $detail"
}

/**
 * 避慢IP续连的诊断日志：带 peer_ip、连接是否 reused、协议、是否落回慢名单中的 IP 以及连接池信息。
 */
internal fun slowPeerConnectionNote(host: String, peerIp: String?, reused: Boolean, protocol: String, slow: Set<String>, pool: String): String =
    "避慢IP续连 host=$host peer_ip=${peerIp ?: "-"} reused=$reused protocol=$protocol 落回慢IP=${peerIp != null && peerIp in slow} pool=$pool"
