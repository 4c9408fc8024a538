/*
 * Reads and writes the five appconfig strings in a shared KoinProperties store. Getters go through
 * props' get operator and cast with as String, so a null or non-String value throws. Setters write
 * into props.properties directly.
 */
package com.yy.myuko.api.secure

import com.yy.myuko.component.koin.KoinProperties

/**
 * appconfig 节的 Koin 属性作用域，key 为 `<prefix>.<字段>`。
 */
class ApiAppConfigPropertiesScope(
    private val props: KoinProperties,
    private val prefix: String,
) {
    /**
     * The other four properties follow the same get and set pattern, each with its own key suffix.
     */
    var payload0: String
        get() = props["$prefix.payload0"] as String
        set(value) {
            props.properties["$prefix.payload0"] = value
        }

    var payload1: String
        get() = props["$prefix.payload1"] as String
        set(value) {
            props.properties["$prefix.payload1"] = value
        }

    var payload2: String
        get() = props["$prefix.payload2"] as String
        set(value) {
            props.properties["$prefix.payload2"] = value
        }

    var payload3: String
        get() = props["$prefix.payload3"] as String
        set(value) {
            props.properties["$prefix.payload3"] = value
        }

    var payloadV: String
        get() = props["$prefix.payloadV"] as String
        set(value) {
            props.properties["$prefix.payloadV"] = value
        }
}
