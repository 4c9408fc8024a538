/*
 * Turns received template DTOs into a map keyed by pageId, dropping invalid entries, and decides
 * whether a new map replaces the current one.
 */
@file:JvmName("PageTemplateKt")

package com.yy.myuko.business.skins.data.models

import com.yy.myuko.business.skins.data.api.UiPageTemplateDto

fun mergePageTemplates(
    current: Map<String, PageTemplate>,
    received: Map<String, PageTemplate>,
    keepCurrentIfEmpty: Boolean,
): Map<String, PageTemplate> {
    // When requested, an empty payload keeps the previously accepted templates;
    // otherwise the received templates replace the current ones.
    return if (keepCurrentIfEmpty && received.isEmpty()) current else received
}

/**
 * Filters and maps lazily; associateBy keeps the last template when two DTOs share a pageId.
 */
fun pageTemplatesOf(dtos: List<UiPageTemplateDto>): Map<String, PageTemplate> =
    dtos.asSequence()
        .filter {
            // Rejects ids that are not 1–64 letters, digits, underscores or hyphens, the reserved
            // "home" id, and blank layouts.
            PAGE_ID_PATTERN.matches(it.pageId) &&
                it.pageId != "home" &&
                it.layout.isNotBlank()
        }
        .map {
            PageTemplate(
                pageId = it.pageId,
                layout = it.layout,
                templateVersion = it.templateVersion,
                minCapability = it.minCapability,
                requiredComponents = it.requiredComponents,
            )
        }
        .associateBy { it.pageId }

private val PAGE_ID_PATTERN = Regex("^[A-Za-z0-9_-]{1,64}$")
