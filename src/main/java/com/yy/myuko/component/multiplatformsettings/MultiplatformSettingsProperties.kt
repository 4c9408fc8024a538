/*
 * Sealed root for settings properties; DeskTop holds an optional name and is tagged with the
 * prefix multiplatform-settings.desktop.
 */
package com.yy.myuko.component.multiplatformsettings

import com.yy.myuko.component.koin.KoinPropInstance

sealed class MultiplatformSettingsProperties {

    @KoinPropInstance(preKey = "multiplatform-settings.desktop")
    data class DeskTop(
        val name: String? = null,
    ) {
        companion object
    }

}
