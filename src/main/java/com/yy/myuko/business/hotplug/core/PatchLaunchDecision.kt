package com.yy.myuko.business.hotplug.core

/** 冷启动决策：下一状态 + 可选回退原因 + 是否拦截补丁。 */
internal data class PatchLaunchDecision(
    val record: PatchLaunchRecord,
    val revertReason: String?,
    val blockPatch: Boolean = false
)
