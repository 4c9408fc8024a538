/*
 * Pairs a client configuration block with a priority; applyTo runs that block on a config.
 */
package com.yy.myuko.component.ktor

import io.ktor.client.HttpClientConfig

data class PrioritizedHttpClientConfigDeclaration(
    val priority: HttpClientConfigPriority,
    private val declaration: HttpClientConfig<*>.() -> Unit,
) {
    fun applyTo(config: HttpClientConfig<*>) {
        config.declaration()
    }
}
