package com.yy.myuko.shared.data.popup

/** 弹窗行为打点条目：事件类型 + 时长 + 附加字段 + 版本。 */
internal data class PopupBehaviorRecord(
    val eventType: String,
    val durationMs: Int?,
    val extra: Map<String, String>,
    val appVersion: String,
)
