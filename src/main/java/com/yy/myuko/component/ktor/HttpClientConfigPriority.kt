package com.yy.myuko.component.ktor

/**
 * Order in which [PrioritizedHttpClientConfigDeclaration]s are applied to the client: Routing
 * (request rerouting such as addressing) first, then Standard.
 */
enum class HttpClientConfigPriority {
    Routing,
    Standard,
}
