/*
 * Page template record, built from DTOs and keyed by pageId.
 */
package com.yy.myuko.business.skins.data.models

data class PageTemplate(
    val pageId: String,
    val layout: String,
    val templateVersion: Int,
    val minCapability: Int,
    val requiredComponents: List<String>,
)
