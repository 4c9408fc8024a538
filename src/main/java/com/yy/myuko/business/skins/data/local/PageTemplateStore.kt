/*
 * Persists non-home page templates as a JSON list of UiPageTemplateDto under a single settings
 * key. restore decodes that list into a map through pageTemplatesOf and yields an empty map when
 * nothing is stored or decoding fails. apply merges and then writes the merged map back, so the
 * stored list mirrors the last result.
 */
package com.yy.myuko.business.skins.data.local

import com.yy.myuko.business.skins.data.api.UiPageTemplateDto
import com.yy.myuko.business.skins.data.models.PageTemplate
import com.yy.myuko.business.skins.data.models.mergePageTemplates
import com.yy.myuko.business.skins.data.models.pageTemplatesOf
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** Page templates (other than home) the server sent, kept across starts. */
internal class PageTemplateStore(private val settings: SkinsSettings) {
    private val serializer = ListSerializer(UiPageTemplateDto.serializer())

    fun restore(): Map<String, PageTemplate> =
        settings.getString(PAGES)?.let { runCatching { pageTemplatesOf(Json.decodeFromString(serializer, it)) }.getOrNull() }.orEmpty()

    /** With [notModified] an empty payload keeps [current]; the result is stored. */
    fun apply(current: Map<String, PageTemplate>, received: Map<String, PageTemplate>, notModified: Boolean): Map<String, PageTemplate> {
        val next = mergePageTemplates(current, received, keepCurrentIfEmpty = notModified)
        // PageTemplate is turned back into the DTO field by field, so a field added to
        // PageTemplate but not passed here is lost after a restart.
        val dtos = next.values.map { UiPageTemplateDto(it.pageId, it.layout, it.templateVersion, it.minCapability, it.requiredComponents) }
        // Written on every apply, including a not-modified answer that keeps the current map.
        settings.putString(PAGES, Json.encodeToString(serializer, dtos))
        return next
    }

    private companion object {
        const val PAGES = "page_templates"
    }
}
