/*
 * Serializable task-page skin: required background, optional decorative images defaulting to null.
 */
package com.yy.myuko.business.skins.data.models

import kotlinx.serialization.Serializable

@Serializable
data class TaskSkins(
    val background: String,
    val decorativeImages: String? = null,
)
