package com.yy.myuko.shared.presentation.screen.episode.diagnostic

/**
 * 本地网络摘要：非空字段按 `key=value` 以 `;` 拼接；全部为空时返回 null。
 */
internal fun playbackDiagnosticLocalNetwork(
    rssiDbm: Int?,
    linkSpeedMbps: Int?,
    downlinkKbps: Int?,
    cellGeneration: String?,
    isPowerSave: Boolean,
    isMetered: Boolean,
): String? = listOfNotNull(
    rssiDbm?.let { "rssi=$it" },
    linkSpeedMbps?.let { "link=$it" },
    downlinkKbps?.let { "dl=$it" },
    cellGeneration?.let { "cell=$it" },
    "ps=1".takeIf { isPowerSave },
    "meter=1".takeIf { isMetered },
).joinToString(";").takeIf(String::isNotEmpty)
