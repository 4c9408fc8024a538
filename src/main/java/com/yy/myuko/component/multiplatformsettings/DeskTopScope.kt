/*
 * Reads and writes the desktop name as a string property keyed under the given prefix.
 */
package com.yy.myuko.component.multiplatformsettings

import com.yy.myuko.component.koin.KoinProperties

/**
 * 作用域：multiplatform-settings.desktop 节点，name 写入 "<prefix>.name"。
 */
class DeskTopScope(
    private val props: KoinProperties,
    private val prefix: String,
) {
    /**
     * The getter casts with as, so a stored non-String value throws.
     */
    var name: String?
        get() = props["$prefix.name"] as String?
        set(value) {
            props.properties["$prefix.name"] = value
        }
}
