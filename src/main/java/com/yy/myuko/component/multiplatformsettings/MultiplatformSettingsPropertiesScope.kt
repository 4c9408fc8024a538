/*
 * Each nested call extends the key prefix: desktop runs its block on a DeskTopScope under
 * prefix.desktop.
 */
package com.yy.myuko.component.multiplatformsettings

import com.yy.myuko.component.koin.KoinProperties

class MultiplatformSettingsPropertiesScope(
    private val props: KoinProperties,
    private val prefix: String,
) {
    fun desktop(block: DeskTopScope.() -> Unit) {
        DeskTopScope(props, "$prefix.desktop").block()
    }
}
