/*
 * Lets KoinProperties take a kermit block, which runs in a scope bound to the kermit prefix.
 */
package com.yy.myuko.component.kermit

import com.yy.myuko.component.koin.KoinProperties

private val kermitPropertiesDefaults by lazy { KermitProperties() }

fun KoinProperties.kermit(block: KermitPropertiesScope.() -> Unit) {
    KermitPropertiesScope(this, "kermit").block()
}
