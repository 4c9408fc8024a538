/*
 * Outcome of a base-package update check: either already current, or an upgrade with its task,
 * description, package and internal request.
 */
package com.yy.myuko.business.hotplug.model

/** 基础包更新结果 */
// sealed 使用 data class 实现
sealed interface BaseUpdateResult {
    data object UpToDate : BaseUpdateResult
    data class UpdateAvailable(
        val taskId: String,
        val updateDesc: String,
        val upgradePackage: UpdatePackage,
        internal val request: PatchCheckRequest,
    ) : BaseUpdateResult
}
