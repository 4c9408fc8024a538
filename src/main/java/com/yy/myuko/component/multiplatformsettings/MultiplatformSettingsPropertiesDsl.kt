/*
 * Entry point of the properties DSL: multiplatformSettings runs its block on a scope over these
 * KoinProperties, with the key prefix multiplatform-settings.
 */
package com.yy.myuko.component.multiplatformsettings

import com.yy.myuko.component.koin.KoinProperties

private val _deskTopDefaults: MultiplatformSettingsProperties.DeskTop by lazy {
    MultiplatformSettingsProperties.DeskTop()
}

inline fun KoinProperties.multiplatformSettings(block: MultiplatformSettingsPropertiesScope.() -> Unit) {
    val scope = MultiplatformSettingsPropertiesScope(
        props = this,
        prefix = "multiplatform-settings",
    )

    scope.block()
}
