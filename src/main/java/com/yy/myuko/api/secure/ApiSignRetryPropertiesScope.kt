/*
 * Typed view over KoinProperties for the signature-retry settings, using "prefix.field" keys.
 * Reads cast the stored value through the get operator, and writes go into props.properties.
 */
package com.yy.myuko.api.secure

import com.yy.myuko.component.koin.KoinProperties

/**
 * 签名重试配置的 Koin 属性作用域，key 为 `<prefix>.<字段>`。
 */
class ApiSignRetryPropertiesScope(private val props: KoinProperties, private val prefix: String) {
    var enabled: Boolean
        get() = props["$prefix.enabled"] as Boolean
        set(enabled) {
            props.properties["$prefix.enabled"] = enabled
        }

    var retryTimeoutMs: Long
        get() = props["$prefix.retryTimeoutMs"] as Long
        set(retryTimeoutMs) {
            props.properties["$prefix.retryTimeoutMs"] = retryTimeoutMs
        }
}
