/*
 * Serializable page template description; defaults let kotlinx.serialization decode input that
 * omits any field.
 */
package com.yy.myuko.business.skins.data.api

import kotlinx.serialization.Serializable

@Serializable
data class UiPageTemplateDto(
    val pageId: String = "",
    val layout: String = "",
    val templateVersion: Int = 0,
    val minCapability: Int = 0,
    val requiredComponents: List<String> = emptyList(),
)
