/*
 * Exposes two JSON flags as Boolean properties stored in a KoinProperties map under "prefix.name"
 * keys. Reads cast the stored value to Boolean.
 */
package com.yy.myuko.component.ktor

import com.yy.myuko.component.koin.KoinProperties

class JsonConfigScope(
    private val props: KoinProperties,
    private val prefix: String,
) {
    var encodeDefaults: Boolean
        get() = props["$prefix.encodeDefaults"] as Boolean
        set(value) {
            props.properties["$prefix.encodeDefaults"] = value
        }

    var coerceInputValues: Boolean
        get() = props["$prefix.coerceInputValues"] as Boolean
        set(value) {
            props.properties["$prefix.coerceInputValues"] = value
        }
}
