package com.yy.myuko.shared.domain.membership.model

/**
 * maxQuality and maxSpeed hold plain strings; maxSpeed is a list of allowed speeds rather than one
 * maximum.
 */
data class MemberCapabilities(
    /** true = 免广告。 */
    val adFree: Boolean,
    /** 最高可用画质。 */
    val maxQuality: String,
    /** 可用倍速列表。 */
    val maxSpeed: List<String>,
    /** 下载功能总开关。 */
    val downloadEnabled: Boolean,
    /** 每日下载配额。 */
    val dailyDownloadLimit: Int,
    /** 绑定设备上限。 */
    val maxDevices: Int,
    /** 同时在线设备上限。 */
    val maxConcurrent: Int,
    /** 能否看 VIP 限定内容。 */
    val canWatchVip: Boolean,
    /** 能否看 SVIP 限定内容。 */
    val canWatchSvip: Boolean,
)
