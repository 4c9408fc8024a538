package com.yy.myuko.business.hotplug.mandatory

import com.yy.myuko.business.hotplug.model.UpdatePackage

/**
 * 强制更新失败事件，由 [buildMandatoryReport] 组装成上报载荷。
 *
 * 上报中的 chunksDone/chunksTotal 由 [rawError] 的 `$done/$total chunks` 模式解析，不另传。
 */
data class MandatoryFailureEvent(
    val stage: FailStage,
    /** 失败次数。 */
    val attempt: Int,
    /** 是否已放行。 */
    val released: Boolean,
    /** 本次失败针对的补丁包。 */
    val patchPackage: UpdatePackage?,
    /** 失败原文。 */
    val rawError: String?,
    /** 已落盘字节；未知 → null（字段省略）。 */
    val bytesDone: Long?,
    /** 耗时（毫秒）。 */
    val elapsedMs: Long,
    val base: MandatoryReportBase?,
    /** true → 上报 release 事件（action=release），否则上报 failure。 */
    val release: Boolean = false,
)
