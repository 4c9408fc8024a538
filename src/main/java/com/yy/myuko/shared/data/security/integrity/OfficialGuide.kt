package com.yy.myuko.shared.data.security.integrity

/**
 * 一次性「建议去官方渠道」提示载荷。
 * 纯数据、无副作用；由 [toOfficialGuide] 从启动判定产出，
 * 经 [OfficialGuideNotifier] 推给 UI 一次性弹出。
 */
data class OfficialGuide(
    val officialUrl: String,
    val ttlSec: Int,
)
