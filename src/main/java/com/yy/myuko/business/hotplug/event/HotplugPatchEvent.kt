package com.yy.myuko.business.hotplug.event

/**
 * Hotplug Patch补丁回调事件.
 */
sealed interface HotplugPatchEvent {

    /**
     * 服务启动事件.
     */
    data object PatchServiceStart : HotplugPatchEvent

    /**
     * 补丁应用.
     * @property patchFilePath 补丁文件路径.
     * @property success 补丁应用是否成功.
     * @property costMs 补丁应用耗费时间（毫秒).
     */
    data class PatchApplyPatch(val patchFilePath: String, val success: Boolean, val costMs: Long) : HotplugPatchEvent

    /**
     * 补丁优化失败.
     * @property patchFilePath 补丁文件路径.
     * @property dexCount dex 数量.
     * @property errorMessage 异常信息.
     */
    data class PatchDexOptFail(
        val patchFilePath: String,
        val dexCount: Int,
        val errorMessage: String?,
    ) : HotplugPatchEvent

    /**
     * 检查补丁文件信息失败.
     * 补丁无法应用，需要检查补丁文件是否损坏了.
     * @property patchFilePath 补丁文件路径.
     * @property oldVersion 旧 app 版本.
     * @property newVersion 补丁依赖的新app 版本.
     */
    data class PatchInfoCorrupted(val patchFilePath: String, val oldVersion: String, val newVersion: String) :
        HotplugPatchEvent

    /**
     * 补丁包校验失败.
     * @property patchFilePath 补丁文件路径.
     * @property errorCode 错误码.
     */
    data class PatchPackageCheckFail(val patchFilePath: String, val errorCode: Int) : HotplugPatchEvent

    /**
     * 补丁文件解压失败.
     * @property patchFilePath 补丁文件路径.
     * @property extractToPath 补丁解压目录.
     * @property filename 文件名.
     * @property fileType 文件类型.
     * @property fileTypeName 文件类型名字.
     */
    data class PatchTypeExtractFail(
        val patchFilePath: String,
        val extractToPath: String,
        val filename: String,
        val fileType: Int,
        val fileTypeName: String,
    ) : HotplugPatchEvent

    /**
     * 补丁对应版本不一致.
     * @property patchFilePath 补丁文件路径.
     * @property patchFileVersion 补丁文件版本.
     * @property oldVersion 旧 app 版本.
     * @property newVersion 补丁依赖的新app 版本.
     */
    data class PatchVersionCheckFail(
        val patchFilePath: String,
        val patchFileVersion: String,
        val oldVersion: String,
        val newVersion: String,
    ) : HotplugPatchEvent

    /**
     * 补丁异常.
     * @property patchFilePath 补丁文件路径.
     * @property errorMessage 异常信息.
     */
    data class PatchException(val patchFilePath: String, val errorMessage: String?) : HotplugPatchEvent
}
