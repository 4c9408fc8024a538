/*
 * Rescue check details with a non-null patch, visible only within this file.
 */
package com.yy.myuko.business.hotplug.core.usecase

private data class RescuePatchData(
    val taskId: String?,
    val fallbackDepth: Int?,
    val updateDesc: String?,
    val patch: RescuePatchPackageDto
)
