/*
 * Typed view over KoinProperties for the ApiSecurity settings, where each field maps to the key
 * "prefix.field". For example, with prefix "api.sec", appId maps to "api.sec.appId". Reads go
 * through the props get operator with a cast, and writes go straight into props.properties.
 */
package com.yy.myuko.api.secure

import com.yy.myuko.component.koin.KoinProperties

/**
 * [ApiSecurity] 插件配置的 Koin 属性作用域，key 为 `<prefix>.<字段>`。
 */
class ApiSecurityPropertiesScope(
    private val props: KoinProperties,
    private val prefix: String
) {
    var appId: String
        get() = props["$prefix.appId"] as String
        set(value) {
            props.properties["$prefix.appId"] = value
        }

    /**
     * The stored value must be a Long; an Int under this key fails the cast.
     */
    var bootstrapTimeoutMs: Long
        get() = props["$prefix.bootstrapTimeoutMs"] as Long
        set(timeoutMs) {
            props.properties["$prefix.bootstrapTimeoutMs"] = timeoutMs
        }

    var enabled: Boolean
        get() = props["$prefix.enabled"] as Boolean
        set(enabled) {
            props.properties["$prefix.enabled"] = enabled
        }

    var signatureEnabled: Boolean
        get() = props["$prefix.signatureEnabled"] as Boolean
        set(enabled) {
            props.properties["$prefix.signatureEnabled"] = enabled
        }
}
