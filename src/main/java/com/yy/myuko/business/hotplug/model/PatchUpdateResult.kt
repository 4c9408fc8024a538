package com.yy.myuko.business.hotplug.model

/**
 * 补丁更新处理结果
 */
sealed interface PatchUpdateResult {

    /** 本地更新 */
    data object LocalUpdate : PatchUpdateResult

    /** 无更新 */
    data object NoUpdate : PatchUpdateResult

    /** 补丁已应用 */
    data class PatchApplied(
        val taskId: String,
        val fallbackDepth: Int,
        val updateDesc: String,
        val installTimeout: Long,
        val patchPackage: UpdatePackage,
        val patchFilePath: String,
    ) : PatchUpdateResult

    /** 撤销补丁 */
    data class PatchRevoked(
        val taskId: String,
        val fallbackDepth: Int,
        val updateDesc: String,
    ) : PatchUpdateResult

    /** 宿主APK已就绪 */
    data class BaseApkReady(
        val taskId: String,
        val updateDesc: String,
        val upgradePackage: UpdatePackage,
        val apkPath: String,
    ) : PatchUpdateResult

}
