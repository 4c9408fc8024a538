/*
 * Scopes property declarations under a key prefix; client() descends into the prefix plus
 * ".client".
 */
package com.yy.myuko.component.ktor

import com.yy.myuko.component.koin.KoinProperties

class KtorPropertiesScope(
    private val props: KoinProperties,
    private val prefix: String,
) {
    fun client(block: ClientScope.() -> Unit) {
        ClientScope(props, "$prefix.client").block()
    }
}
