package com.yy.myuko.business.hotplug.model

/**
 * 补丁更新包
 */
data class UpdatePackage(
    /** 补丁包Id */
    val updatePackageId: String,
    /** 补丁类型 */
    val updatePackageType: UpdatePackageType,
    /** 资源版本号 */
    val version: String,
    /** 文件大小 byte*/
    val fileSize: Long,
    /** 文件MD5 */
    val fileMd5: String,
    /** 下载地址 */
    val downloadUrl: String,
    /** 补丁的资源key */
    val resourceKey: String,
    /** 下载方式 */
    val downloadMode: DownloadMode,
)
