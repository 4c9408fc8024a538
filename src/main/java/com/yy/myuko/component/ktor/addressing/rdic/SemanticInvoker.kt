package com.yy.myuko.component.ktor.addressing.rdic

/**
 * Sends a semantic op (for example "risk.report") with its JSON [params] over the RDIC channel
 * and returns the core's reply.
 */
interface SemanticInvoker {
    suspend fun invoke(
        op: String,
        params: String?,
        adSignature: String?,
        authorization: String?,
        idempotent: Boolean,
    ): RdicResponse
}

/**
 * A [SemanticInvoker] that can also send a call along an explicit [route].
 */
interface RoutedSemanticInvoker : SemanticInvoker {
    suspend fun invokeRouted(
        op: String,
        params: String?,
        authorization: String?,
        route: String?,
    ): RdicResponse
}
