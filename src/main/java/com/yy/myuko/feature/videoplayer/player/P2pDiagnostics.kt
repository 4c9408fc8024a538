/*
 * Builds a comma-joined P2P diagnostic string. It gives an off: reason when P2P was not used;
 * otherwise it gives on followed by traffic counters in KB and an optional fb fallback reason.
 * Null fields are dropped before joining.
 */
package com.yy.myuko.feature.videoplayer.player

// 字节数向上取整为 KB。
private fun Long.kb(): Long = (this + 1023L) / 1024L

/**
 * 诊断值：没走 P2P 时给出原因，走了 P2P 就给出流量。
 */
internal fun p2pDiagValue(
    boot: P2pBootState,
    hasRoom: Boolean,
    room: String?,
    engine: String?,
    traffic: P2pTraffic,
    outer: Boolean?,
): String {
    val roomField = room?.let { "room=${roomLabel(it)}" }
    val offReason = when {
        boot != P2pBootState.READY -> boot.label
        !hasRoom -> "no_room"
        // A non-media3 engine with no gets counts as off. For example, engine "x" with gets=0
        // gives off:engine_x.
        traffic.gets == 0L && engine != null && engine != "media3" -> "engine_$engine"
        else -> null
    }
    if (offReason != null) {
        return listOfNotNull("off:$offReason", roomField).joinToString(",")
    }
    // Any peer bytes mean no fallback. With none, zero gets gives no_traffic, outer == false gives
    // offline, and anything else gives no_peer.
    val fallbackReason = when {
        traffic.peerBytes > 0L -> null
        traffic.gets == 0L -> "no_traffic"
        outer == false -> "offline"
        else -> "no_peer"
    }
    val detail = listOf(
        "on",
        roomField,
        "peer=${traffic.peerBytes.kb()}",
        "local=${traffic.localBytes.kb()}",
        "up=${traffic.upstreamBytes.kb()}",
        "miss=${traffic.misses}",
        outer?.let { "net=${if (it) 1 else 0}" },
        fallbackReason?.let { "fb=$it" },
    )
    return detail.filterNotNull().joinToString(",")
}

// 只保留 room 末尾 24 个字符，字母数字与 _-. 以外的字符替换为 _。
private fun roomLabel(room: String): String {
    val suffix = room.takeLast(24)
    return suffix.map { ch ->
        if (ch.isLetterOrDigit() || ch in "_-.") ch else '_'
    }.joinToString("")
}
