/*
 * Lets client DSL blocks address properties under a prefix held with the shared KoinProperties.
 */
package com.yy.myuko.component.ktor

import com.yy.myuko.component.koin.KoinProperties

class ClientScope(private val props: KoinProperties, private val prefix: String) {
    fun contentNegotiation(block: ContentNegotiationConfigScope.() -> Unit) {
        // For example, prefix "http" makes nested keys start with "http.contentNegotiation".
        ContentNegotiationConfigScope(props, "$prefix.contentNegotiation").block()
    }
}
