package com.yy.myuko.api.secure

import com.yy.myuko.component.koin.KoinProperties

/**
 * 签名重试配置的 Koin 属性作用域，key 为 `<prefix>.<字段>`。
 */
class ApiSignRetryPropertiesScope(private val props: KoinProperties, private val prefix: String) {
    /**
     * Writes "<prefix>.enabled", the same field name the security scope uses, so the two need
     * different prefixes.
     */
    fun setEnabled(enabled: Boolean) {
        props.properties["$prefix.enabled"] = enabled
    }

    fun setRetryTimeoutMs(retryTimeoutMs: Long) {
        props.properties["$prefix.retryTimeoutMs"] = retryTimeoutMs
    }
}
