package com.yy.myuko.business.hotplug.mandatory

/**
 * 当前进程已加载的补丁身份：补丁版本与 md5。
 */
data class LoadedPatchInfo(
    val patchVersion: String?,
    val md5: String?,
)
