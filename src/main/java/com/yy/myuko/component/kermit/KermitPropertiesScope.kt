package com.yy.myuko.component.kermit

import co.touchlab.kermit.Severity

import com.yy.myuko.component.koin.KoinProperties

/**
 * 作用域：kermit 节点，severity 写入 "<prefix>.severity"。
 */
class KermitPropertiesScope(
    private val props: KoinProperties,
    private val prefix: String,
) {
    var severity: Severity
        get() = resolveKermitSeverity(props["$prefix.severity"])
        set(value) {
            props.properties["$prefix.severity"] = value
        }
}

/**
 * A [Severity] is taken as is, a name ("Info", as build properties give it) is matched ignoring
 * case; anything else, or nothing, gives the [KermitProperties] default.
 */
fun resolveKermitSeverity(value: Any?): Severity = when (value) {
    is Severity -> value
    is String -> Severity.entries.firstOrNull { it.name.equals(value.trim(), ignoreCase = true) }
    else -> null
} ?: KermitProperties().severity
