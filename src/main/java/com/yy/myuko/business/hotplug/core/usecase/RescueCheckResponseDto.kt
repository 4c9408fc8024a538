/*
 * Decoded rescue update check result; every field has a default, so absent keys yield no update
 * with null details.
 */
package com.yy.myuko.business.hotplug.core.usecase

import kotlinx.serialization.Serializable

@Serializable
data class RescueCheckResponseDto(
    val hasUpdate: Boolean = false,
    val taskId: String? = null,
    val fallbackDepth: Int? = null,
    val updateDesc: String? = null,
    val patch: RescuePatchPackageDto? = null
)
