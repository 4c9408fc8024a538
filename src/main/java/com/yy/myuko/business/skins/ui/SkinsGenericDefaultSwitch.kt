package com.yy.myuko.business.skins.ui

import com.yy.myuko.business.skins.data.models.SkinsConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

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

/**
 * Remote switch `skins.generic_default.enabled` ("1"/"0"): when on, a platform template skin the
 * user did not pick gives way to the generic default look.
 */
object SkinsGenericDefaultSwitch {
    private val _enabled = MutableStateFlow(false)
    val enabled: StateFlow<Boolean> = _enabled.asStateFlow()

    /** A null map (no remote configs) keeps the current value. */
    fun applyConfigs(configs: Map<String, String>?) {
        when (configs?.get("skins.generic_default.enabled")?.trim()) {
            "1" -> _enabled.value = true
            "0" -> _enabled.value = false
        }
    }
}
