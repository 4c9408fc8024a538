package com.yy.myuko.business.hotplug.model

import kotlinx.serialization.Serializable

/**
 * 更新包的传输数据，downloadMode 可缺省
 */
@Serializable
data class UpdatePackageDto(
    val updatePackageId: String,
    val updatePackageType: Int,
    val version: String,
    val fileSize: Long,
    val fileMd5: String,
    val downloadUrl: String,
    val resourceKey: String,
    val downloadMode: Int? = null,
)
