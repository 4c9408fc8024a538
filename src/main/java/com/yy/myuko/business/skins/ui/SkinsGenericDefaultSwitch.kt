package com.yy.myuko.business.skins.ui

import com.yy.myuko.business.skins.data.models.SkinsConfig

private val PLATFORM_TEMPLATE_SOURCES = setOf("platform", "platform_template", "builtin", "template")

private val TENANT_SKIN_SOURCES = setOf("tenant", "custom", "app")

private val KNOWN_PLATFORM_TEMPLATE_SKIN_IDS = setOf(
    "4620000000000001011",
)

fun SkinsConfig.isPlatformTemplateSkin(): Boolean {
    val normalizedSource = source.trim().lowercase()
    if (normalizedSource in PLATFORM_TEMPLATE_SOURCES) return true
    // A recognized source always decides; only other sources fall through to the path and id
    // checks.
    if (normalizedSource in TENANT_SKIN_SOURCES) return false

    // The query string is dropped so its parameters cannot match the builtin path.
    val backgroundPath = home.background.substringBefore('?')
    return backgroundPath.contains("/ui-skin-slot/builtin/") ||
        skinsId in KNOWN_PLATFORM_TEMPLATE_SKIN_IDS
}
