/*
 * Immutable holder for one skins configuration result: the skin list, default skin ids, home
 * template and its params, themes, fonts, page templates keyed by string, version numbers and
 * not-modified flags.
 */
package com.yy.myuko.business.skins.data.api

import com.yy.myuko.business.skins.data.models.PageTemplate
import com.yy.myuko.business.skins.data.models.SkinsConfig
import com.yy.myuko.business.skins.data.models.ThemeConfig
import com.yy.myuko.business.skins.font.AppFontOption

/**
 * Only homeTemplateParams and paramsNotModified are nullable; every other field has no default and
 * must be supplied.
 */
data class SkinsConfigBundle(
    val skins: List<SkinsConfig>,
    val defaultSkinId: String,
    val uiVersion: Int,
    val defaultSkinIdLight: String,
    val defaultSkinIdDark: String,
    val homeTemplate: String,
    val templateVersion: Int,
    val themes: List<ThemeConfig>,
    val fonts: List<AppFontOption>,
    val notModified: Boolean,
    val pageTemplates: Map<String, PageTemplate>,
    val homeTemplateParams: Map<String, String>?,
    val paramsNotModified: Boolean?
)
