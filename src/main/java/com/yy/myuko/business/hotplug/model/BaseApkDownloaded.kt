package com.yy.myuko.business.hotplug.model

/** 基础包已下载完成 */
data class BaseApkDownloaded(
    val taskId: String,
    private val updateDesc: String,
    val upgradePackage: UpdatePackage,
    val apkPath: String,
)
