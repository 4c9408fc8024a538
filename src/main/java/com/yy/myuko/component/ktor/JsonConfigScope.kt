package com.yy.myuko.component.ktor

import com.yy.myuko.component.koin.KoinProperties

class JsonConfigScope(
    private val props: KoinProperties,
    private val prefix: String,
) {
    fun setEncodeDefaults(value: Boolean) {
        // With prefix "json" the key is "json.encodeDefaults"; a later call overwrites it.
        props.properties["$prefix.encodeDefaults"] = value
    }

    fun setCoerceInputValues(value: Boolean) {
        props.properties["$prefix.coerceInputValues"] = value
    }
}
