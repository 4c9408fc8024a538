/*
 * Serializable patch package; decoding fails if any field other than the optional downloadMode is
 * missing.
 */
package com.yy.myuko.business.hotplug.core.usecase

import kotlinx.serialization.Serializable

@Serializable
data class RescuePatchPackageDto(
    val updatePackageId: String,
    val downloadUrl: String,
    val fileMd5: String,
    val resourceKey: String,
    val downloadMode: Int? = null
)
