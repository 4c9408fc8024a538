package com.yy.myuko.api.secure

import com.yy.myuko.component.koin.KoinProperties

/**
 * [ApiSecurity] 插件配置的 Koin 属性作用域，key 为 `<prefix>.<字段>`。
 */
class ApiSecurityPropertiesScope(
    private val props: KoinProperties,
    private val prefix: String
) {
    /**
     * Writes "<prefix>.appId"; with prefix "api.sec" the key is "api.sec.appId". Repeat calls
     * overwrite.
     */
    fun setAppId(value: String) {
        props.properties["$prefix.appId"] = value
    }

    fun setBootstrapTimeoutMs(timeoutMs: Long) {
        // Stored as a Long.
        props.properties["$prefix.bootstrapTimeoutMs"] = timeoutMs
    }

    fun setEnabled(enabled: Boolean) {
        props.properties["$prefix.enabled"] = enabled
    }

    fun setSignatureEnabled(enabled: Boolean) {
        props.properties["$prefix.signatureEnabled"] = enabled
    }
}
