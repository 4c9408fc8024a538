/*
 * Declares the sentry settings with their defaults, plus a scoped builder that reads and writes
 * the debug flag in KoinProperties under a key prefix.
 */
package com.yy.myuko.component.sentry

import com.yy.myuko.component.koin.KoinPropInstance
import com.yy.myuko.component.koin.KoinProperties

import kotlinx.serialization.Serializable

/**
 * sentry.*：enable 总开关（默认关），dsn，debug。
 */
@Serializable
@KoinPropInstance(preKey = "sentry")
data class SentryProperties(
    val enable: Boolean = false,
    val dsn: String = "",
    val debug: Boolean = false,
)

/**
 * 作用域：sentry 节点，键为 "<prefix>.<字段>"。
 */
class SentryPropertiesScope(
    private val props: KoinProperties,
    private val prefix: String,
) {
    /**
     * A missing or non-Boolean value falls back to the default false, so a stored string "true"
     * also reads as false.
     */
    var debug: Boolean
        get() = props["$prefix.debug"] as? Boolean ?: SentryProperties().debug
        set(value) {
            props.properties["$prefix.debug"] = value
        }
}

/**
 * 顶层入口：键前缀 "sentry"。
 */
fun KoinProperties.sentry(block: SentryPropertiesScope.() -> Unit) {
    // Fixes the prefix to "sentry", so the flag lives under sentry.debug.
    SentryPropertiesScope(this, "sentry").block()
}
